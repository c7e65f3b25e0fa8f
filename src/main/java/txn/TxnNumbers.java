package txn;

/**
 * The global and per-individual transaction numbers one saved row carries.
 */
public class TxnNumbers {
    private final int globalTxnNum;
    private final int indvTxnNum;

    public TxnNumbers(int globalTxnNum, int indvTxnNum) {
        this.globalTxnNum = globalTxnNum;
        this.indvTxnNum = indvTxnNum;
    }

    public int getGlobalTxnNum() {
        return globalTxnNum;
    }

    public int getIndvTxnNum() {
        return indvTxnNum;
    }
}
