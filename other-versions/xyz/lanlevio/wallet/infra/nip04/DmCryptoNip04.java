/*
 * Adapts the nostr-java NIP-04 cipher to the DmCrypto interface: each call decodes the hex private
 * and public keys, builds a fresh cipher for that key pair and encrypts or decrypts the text, so
 * no key state is kept between calls.
 */
package xyz.lanlevio.wallet.infra.nip04;

import nostr.encryption.MessageCipher04;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto;

/**
 * NIP-04 implementation of DM crypto using nostr-java MessageCipher04.
 */
public class DmCryptoNip04 implements DmCrypto {

    @Override
    public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
        MessageCipher04 messageCipher04 = new MessageCipher04(Hex.decode(senderPrivHex),
                Hex.decode(recipientPubHex));
        return messageCipher04.encrypt(plaintext);
    }

    @Override
    public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
        MessageCipher04 messageCipher04 = new MessageCipher04(Hex.decode(selfPrivHex),
                Hex.decode(otherPubHex));
        return messageCipher04.decrypt(payload);
    }
}
