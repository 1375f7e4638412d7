/*
 * Declares blinding, unblinding and hash-to-curve operations behind one interface, implemented by
 * BDHKECryptoAdapter.
 */
package xyz.lanlevio.wallet.core.crypto;

import xyz.lanlevio.cashu.common.BaseKey;

public interface CryptoAdapter {
    byte[][] blindMessage(byte[] secret);
    byte[] unblindSignature(byte[] blindedSignature, byte[] r, byte[] mintPublicKey);
    BaseKey hashToCurveBaseKey(byte[] secret);
}
