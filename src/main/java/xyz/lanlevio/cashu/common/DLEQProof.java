package xyz.lanlevio.cashu.common;

/**
 * The NUT-12 DLEQ proof, available from this package; every constructor forwards to the nut12
 * type.
 */
public class DLEQProof extends xyz.lanlevio.cashu.common.nut12.DLEQProof {
    /**
     * Adds no state; the fields and JSON mapping all come from the nut12 type.
     */
    public DLEQProof() {
        super();
    }

    public DLEQProof(String e, String s) {
        super(e, s);
    }

    public DLEQProof(String e, String s, String r) {
        super(e, s, r);
    }
}
