package xyz.lanlevio.wallet.core.recovery;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

import xyz.lanlevio.cashu.common.BlindSignature;
import xyz.lanlevio.cashu.common.PublicKey;
import xyz.lanlevio.cashu.common.nut12.DLEQProof;
import xyz.lanlevio.cashu.crypto.DLEQUtils;

/** NUT-12 verification of signatures restored by a recovery path. */
final class RestoredSignatureCheck {

    private RestoredSignatureCheck() {
    }

    /**
     * Verify a restored signature's DLEQ proof against the blinded message this
     * wallet sent and the mint's key for the amount. Fail-shut once a proof is
     * present: an unverifiable or malformed proof throws. A signature without a
     * DLEQ proof, or one whose proof carries no (e, s) pair, is accepted.
     */
    static void verify(BlindSignature signature, String blindedMessage, byte[] mintKey) {
        // No DLEQ proof means there is nothing to check, so the signature is accepted as is.
        if (!signature.hasDLEQProof()) {
            return;
        }
        DLEQProof dleq = signature.getDleq();
        // A proof object without both e and s cannot be checked and is treated like a missing
        // proof rather than a failed one.
        if (dleq.getE() == null || dleq.getS() == null) {
            return;
        }
        final boolean valid;
        try {
            // The blinded message, the blinded signature and the mint key are all decoded as
            // secp256k1 points; a bad encoding throws inside this try.
            valid = DLEQUtils.verifyProof(
                    dleq.getE(),
                    dleq.getS(),
                    point(PublicKey.fromString(blindedMessage).toBytes()),
                    point(signature.getBlindedSignature().getBytes()),
                    point(mintKey));
        } catch (RuntimeException malformed) {
            // A proof that cannot be checked is not accepted, so verification fails shut.
            throw new IllegalStateException(
                    "the DLEQ proof of a restored signature could not be checked", malformed);
        }
        // A proof that decodes but does not verify also fails shut, so a restored signature never
        // passes with an invalid proof.
        if (!valid) {
            throw new IllegalStateException("the DLEQ proof of a restored signature for amount "
                    + signature.getAmount() + " does not verify");
        }
    }

    /**
     * A null hex string maps to null rather than throwing; any other invalid hex still throws from
     * the decoder.
     */
    static byte[] hexOrNull(String hex) {
        return hex == null ? null : Hex.decode(hex);
    }

    private static ECPoint point(byte[] encoded) {
        // normalize() puts the point in affine form before it goes to the DLEQ check.
        return ECNamedCurveTable.getParameterSpec("secp256k1").getCurve().decodePoint(encoded).normalize();
    }
}
