// Stand-in for the nostr-java library type nostr.base.ISignable: something an Identity can sign; it
// supplies the 32-byte message to sign and receives the resulting signature.
package nostr.base;

public interface ISignable {

    /** The 32-byte message to sign (for an event: its id, recomputed first). */
    byte[] getSignableMessage();

    Signature getSignature();

    void setSignature(Signature signature);
}
