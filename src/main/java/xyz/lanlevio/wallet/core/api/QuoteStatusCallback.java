package xyz.lanlevio.wallet.core.api;

/**
 * Callback interface for receiving quote payment status updates.
 * 
 * <p>This interface allows components to be notified when a mint quote's
 * payment status changes.
 */
@FunctionalInterface
public interface QuoteStatusCallback {
    
    /**
     * Called when a quote's payment status changes.
     * 
     * @param quoteId the quote identifier
     * @param isPaid true if the quote has been paid
     * @param preimage the Lightning payment preimage, if any
     */
    void onStatusChange(String quoteId, boolean isPaid, String preimage);
    
    /**
     * Creates a no-op callback that ignores all status changes.
     * 
     * @return a callback that does nothing
     */
    static QuoteStatusCallback noOp() {
        // Returns a fresh lambda that ignores every argument, including a null preimage.
        return (quoteId, isPaid, preimage) -> {};
    }
}
