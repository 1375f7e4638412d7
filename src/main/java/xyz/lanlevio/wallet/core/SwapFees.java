package xyz.lanlevio.wallet.core;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import xyz.lanlevio.wallet.core.api.InputFees;
import xyz.lanlevio.wallet.core.domain.WalletAggregate;
import xyz.lanlevio.wallet.core.proof.NewProof;
import xyz.lanlevio.wallet.core.proof.ProofRecord;

/**
 * Applies the mint's swap fee schedule to proof records, held proofs and
 * incoming proofs.
 */
final class SwapFees {

    private final InputFees schedule;

    SwapFees(InputFees schedule) {
        this.schedule = Objects.requireNonNull(schedule, "schedule");
    }

    /** The fee for presenting {@code inputs} in a swap. */
    long forProofs(List<ProofRecord> inputs) {
        return feeFor(inputs, ProofRecord::keysetId, WalletAggregate::isVoucherProof);
    }

    /** The fee for presenting {@code inputs} in a swap. */
    long forHeld(List<WalletAggregate.ProofValueObject> inputs) {
        return feeFor(inputs, WalletAggregate.ProofValueObject::keysetId, WalletAggregate::isVoucherProof);
    }

    /** The fee for claiming {@code inputs} in. */
    long forIncoming(List<NewProof> inputs) {
        return feeFor(inputs, NewProof::keysetId, WalletAggregate::isVoucherProof);
    }

    /**
     * Whether a proof is worth more than the fee to spend it.
     */
    boolean isWorthSwapping(ProofRecord proof) {
        return schedule.isWorthMoreThanItsFee(proof.keysetId(), proof.amount());
    }

    // Inputs that are all vouchers cost no fee.
    private <P> long feeFor(List<P> inputs, Function<P, String> keysetOf, Predicate<P> isVoucher) {
        // allMatch on an empty list is true, so an empty input list costs 0 and never reaches the
        // schedule.
        if (inputs.stream().allMatch(isVoucher)) {
            return 0;
        }
        // A mix of vouchers and non-vouchers is charged for every input, vouchers included.
        return schedule.feeFor(inputs.stream().map(keysetOf).toList());
    }
}
