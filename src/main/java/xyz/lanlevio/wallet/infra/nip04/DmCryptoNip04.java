/*
 * Adapts DmCrypto to the nostr library's MessageCipher04, building a new cipher from hex-decoded
 * keys on each call and delegating to it.
 */
package xyz.lanlevio.wallet.infra.nip04;

import nostr.encryption.MessageCipher04;

import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.wallet.core.nostr.dm.DmCrypto;

public class DmCryptoNip04 implements DmCrypto {
    @Override
    public String encrypt(String senderPrivHex, String recipientPubHex, String plaintext) {
        var cipher = new MessageCipher04(Hex.decode(senderPrivHex), Hex.decode(recipientPubHex));
        return cipher.encrypt(plaintext);
    }

    @Override
    public String decrypt(String selfPrivHex, String otherPubHex, String payload) {
        // Key order mirrors encrypt: own private key first, then the other party's public key.
        var cipher = new MessageCipher04(Hex.decode(selfPrivHex), Hex.decode(otherPubHex));
        return cipher.decrypt(payload);
    }
}
