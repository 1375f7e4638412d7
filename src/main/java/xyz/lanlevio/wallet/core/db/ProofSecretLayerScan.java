/*
 * Collects every unspent proof row into a census, passing each row's unit, amount and the
 * classifier's verdict on its encrypted secret to a builder. The builder is seeded with what the
 * classifier expects, and the census is built only after all rows have been read. SQL failures are
 * logged and rethrown as a wallet storage exception.
 */
package xyz.lanlevio.wallet.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xyz.lanlevio.wallet.core.WalletStorageException;
import xyz.lanlevio.wallet.core.security.ProofSecretLayerCensus;
import xyz.lanlevio.wallet.core.security.SecretLayerClassifier;

/** Storage adapter that scans wallet proofs and delegates layer identity to the core classifier. */
public class ProofSecretLayerScan {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProofSecretLayerScan.class);

    private final DataSource dataSource;
    private final SecretLayerClassifier classifier;

    public ProofSecretLayerScan(DataSource dataSource, SecretLayerClassifier classifier) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        this.classifier = Objects.requireNonNull(classifier, "classifier");
    }

    public ProofSecretLayerCensus census() {
        ProofSecretLayerCensus.Builder census = new ProofSecretLayerCensus.Builder(classifier.expected());
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT unit, amount, secret_enc FROM proofs WHERE spent = FALSE");
             ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                // Column indexes follow the SELECT order (1 unit, 2 amount, 3 secret_enc); getLong
                // yields 0 for a NULL amount.
                census.add(rows.getString(1), classifier.classify(rows.getBytes(3)), rows.getLong(2));
            }
        } catch (SQLException e) {
            // Passing the exception last lets SLF4J log its stack trace.
            LOGGER.error("proof_secret_layer_scan failed sql_state={} message={}", e.getSQLState(), e.getMessage(), e);
            throw new WalletStorageException("Proof secret layer scan failed: " + e.getMessage(), e);
        }
        // With no unspent proofs, the census still reflects the expected layers.
        return census.build();
    }
}
