/*
 * Works like the NIP-04 adapter but uses MessageCipher44: every encrypt or decrypt call
 * hex-decodes the local private key and the peer public key and builds a new cipher for that pair,
 * holding no state between calls.
 */
package xyz.lanlevio.wallet.infra.nip44;

import nostr.encryption.MessageCipher44;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;

public class DmCryptoNip44 implements DmCrypto44 {

    @Override
    public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
        MessageCipher44 messageCipher44 = new MessageCipher44(Hex.decode(senderPrivHex),
                Hex.decode(recipientPubHex));
        return messageCipher44.encrypt(plaintext);
    }

    @Override
    public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
        MessageCipher44 messageCipher44 = new MessageCipher44(Hex.decode(selfPrivHex),
                Hex.decode(otherPubHex));
        return messageCipher44.decrypt(payload);
    }
}
