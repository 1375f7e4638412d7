/*
 * Implements CryptoAdapter by passing each call straight to BDHKEUtils. hashToCurveBaseKey also
 * wraps the hashed curve point in a PublicKey, so callers receive a BaseKey.
 */
package xyz.lanlevio.wallet.core.crypto;

import xyz.lanlevio.cashu.common.BaseKey;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.crypto.BDHKEUtils;

public class BDHKECryptoAdapter implements CryptoAdapter {
    @Override
    public byte[][] blindMessage(byte[] secret) {
        return BDHKEUtils.blindMessage(secret);
    }

    @Override
    public byte[] unblindSignature(byte[] blindedSignature, byte[] r, byte[] mintPublicKey) {
        return BDHKEUtils.unblindSignature(blindedSignature, r, mintPublicKey);
    }

    @Override
    public BaseKey hashToCurveBaseKey(byte[] secret) {
        return PublicKey.fromPoint(BDHKEUtils.hashToCurve(secret));
    }
}
