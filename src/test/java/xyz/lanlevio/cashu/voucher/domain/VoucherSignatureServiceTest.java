package xyz.lanlevio.cashu.voucher.domain;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xyz.lanlevio.cashu.common.VoucherSecret;
import xyz.lanlevio.wallet.core.security.IdentityKey;
import xyz.lanlevio.wallet.core.security.IdentityKeyService;
import xyz.lanlevio.wallet.core.voucher.SignedVoucherCodec;

class VoucherSignatureServiceTest {

    /**
     * Only the id and face value vary, so two calls with the same arguments give secrets with
     * identical signed content.
     */
    private static VoucherSecret secret(UUID id, long faceValue) {
        return VoucherSecret.builder().voucherId(id).issuerId("issuer").unit("sat")
                .faceValue(faceValue).memo("gift").backingStrategy("MINIMAL")
                .issuanceRatio(1.0).faceDecimals(0).build();
    }

    @Test
    void issuedVoucherVerifiesAndTamperedOneIsRejected(@TempDir Path home) {
        // The issuer key comes from the wallet identity, as in VoucherServiceImpl.
        IdentityKey issuer = new IdentityKeyService(home).loadOrCreate();
        UUID id = UUID.randomUUID();

        SignedVoucher signed = VoucherSignatureService.createSigned(secret(id, 500),
                HexFormat.of().formatHex(issuer.privateKeyEncoded()), issuer.publicKeyHex());

        assertThat(signed.getIssuerSignature()).hasSize(64);
        assertThat(VoucherSignatureService.verify(signed)).isTrue();
        // The signature still holds after the CBOR codec used for voucher token secrets.
        SignedVoucherCodec codec = new SignedVoucherCodec();
        // The voucher goes through serialize and deserialize first, so a field the codec drops or
        // changes shows up as a failed verification.
        assertThat(VoucherSignatureService.verify(codec.deserialize(codec.serialize(signed)))).isTrue();

        // Raising the face value keeps the issuer's signature but no longer matches it.
        SignedVoucher tampered = new SignedVoucher(secret(id, 5000),
                signed.getIssuerSignature(), signed.getIssuerPublicKey());
        // This voucher has the same id, signature and key as the signed one and only the face
        // value differs (500 against 5000). Its rejection shows that the face value is covered by
        // the signature.
        assertThat(VoucherSignatureService.verify(tampered)).isFalse();
    }
}
