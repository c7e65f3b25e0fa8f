package txn;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import app.util.AppHelper;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;

/**
 * Hands out the global and per-individual transaction numbers of saved rows. The numbers come
 * from AppHelper's counters in tablet_txn_mgmt and individual_txn_mgmt, so they persist in the
 * database and rise across saves.
 * <p>
 * A form first tells how many rows per table a save will write for an individual
 * (updateTxnCounts). Those numbers are taken at once, in table order, and nextTxnNumbers then
 * hands them out for that individual and table. A table with none left gets fresh numbers.
 */
public class TxnManager {
    private static TxnManager instance;

    /** Numbers taken by updateTxnCounts, keyed by individual id and then table name. */
    private final Map<String, Map<String, ArrayDeque<TxnNumbers>>> reserved = new HashMap<>();

    public static synchronized TxnManager getInstance() {
        if (instance == null)
            instance = new TxnManager();
        return instance;
    }

    /**
     * The next numbers for a row of tableName for this individual. txnType is passed by every
     * caller as 0; the numbering does not depend on it.
     */
    public synchronized TxnNumbers nextTxnNumbers(String tableName, int txnType, String individualId) {
        Map<String, ArrayDeque<TxnNumbers>> tables = reserved.get(individualId);
        ArrayDeque<TxnNumbers> numbers = tables != null ? tables.get(tableName) : null;
        if (numbers != null && !numbers.isEmpty())
            return numbers.poll();
        return takeNumbers(tableName, individualId);
    }

    /**
     * Takes, for each table, as many numbers as the save will write rows. Numbers still left from
     * an earlier call for the same individual are dropped.
     */
    public synchronized void updateTxnCounts(String individualId, Map<String, Integer> txnCounts) {
        Map<String, ArrayDeque<TxnNumbers>> tables = new HashMap<>();
        for (Map.Entry<String, Integer> count : txnCounts.entrySet()) {
            ArrayDeque<TxnNumbers> numbers = new ArrayDeque<>();
            for (int i = 0; count.getValue() != null && i < count.getValue(); i++)
                numbers.add(takeNumbers(count.getKey(), individualId));
            tables.put(count.getKey(), numbers);
        }
        reserved.put(individualId, tables);
    }

    /**
     * Drops every number taken but not handed out.
     */
    public synchronized void reset() {
        reserved.clear();
    }

    private static TxnNumbers takeNumbers(String tableName, String individualId) {
        DatabaseHelper db = MainActivity.getInstance2().getDatabaseHelper();
        // nextIndvTxnNum takes the global number again and gets this one, because the maximum in
        // individual_txn_mgmt only moves when it writes its row.
        int global = AppHelper.nextGlobalTxnNum();
        int indv = AppHelper.nextIndvTxnNum(tableName, individualId, AppHelper.getCurrentUser().getId(),
                AppHelper.getSubcenter(), db.getIndTxnTableRuntimeExcetionDao(), db.getTxnRuntimeExceptionDao());
        return new TxnNumbers(global, indv);
    }
}
