package xyz.lanlevio.wallet.core.nostr.relay;

/**
 * Enumeration of available relay selection policy implementations.
 *
 * <p><strong>Policies:</strong></p>
 * <ul>
 *   <li><strong>STICKY:</strong> Uses StickyRelayPolicy</li>
 *   <li><strong>RANDOM:</strong> Uses RandomRelayPolicy</li>
 * </ul>
 */
public enum RelaySelectionPolicyType {

    /**
     * Sticky relay selection.
     *
     * <p>Creates {@link StickyRelayPolicy} instances.</p>
     *
     * @see StickyRelayPolicy
     */
    STICKY,

    /**
     * Random relay selection.
     *
     * <p>Creates {@link RandomRelayPolicy} instances.</p>
     *
     * @see RandomRelayPolicy
     */
    RANDOM;

    /**
     * Creates a relay selection policy instance of the specified type.
     *
     * @return a new {@link RelaySelectionPolicy} instance
     * @see StickyRelayPolicy for STICKY behavior details
     * @see RandomRelayPolicy for RANDOM behavior details
     */
    public RelaySelectionPolicy createPolicy() {
        // The switch is exhaustive without a default, so adding a constant without a case here
        // fails to compile.
        return switch (this) {
            case STICKY -> new StickyRelayPolicy();
            case RANDOM -> new RandomRelayPolicy();
        };
    }
}
