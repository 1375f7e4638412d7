/*
 * Adapts the MessageCipher44 library to the DmCrypto44 interface by decoding hex keys into bytes
 * and building a new cipher on every call, so calls share no state.
 */
package xyz.lanlevio.wallet.infra.nip44;

import nostr.encryption.MessageCipher44;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto44;

public class DmCryptoNip44 implements DmCrypto44 {
    @Override
    public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
        // Hex.decode throws on odd-length or non-hex key strings.
        MessageCipher44 messageCipher44 = new MessageCipher44(Hex.decode(senderPrivHex), Hex.decode(recipientPubHex));
        return messageCipher44.encrypt(plaintext);
    }

    @Override
    public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
        // Pairs the reader's own private key with the other party's public key.
        MessageCipher44 messageCipher44 = new MessageCipher44(Hex.decode(selfPrivHex), Hex.decode(otherPubHex));
        return messageCipher44.decrypt(payload);
    }
}
