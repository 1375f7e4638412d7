package xyz.lanlevio.cashu.ledger.trace.core;

import java.util.Optional;

/**
 * Reference to one Cashu proof in a trace event.
 *
 * @param amount   proof amount
 * @param keysetId keyset id (lowercase hex)
 * @param y        Y = hash_to_curve(secret), compressed point hex; identifies the proof
 * @param secret   the proof secret, when disclosed
 * @param c        the signature C (hex), when disclosed
 * @param witness  the proof witness (NUT-11/14), when present
 * @param dleq     the DLEQ proof (NUT-12) as JSON, when present
 */
public record ProofRef(
        long amount,
        String keysetId,
        String y,
        Optional<String> secret,
        Optional<String> c,
        Optional<String> witness,
        Optional<String> dleq) {
}
