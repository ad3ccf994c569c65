/*
 * Finds the configured card terminal provider and manages its transactions in the local database.
 * The current provider is resolved from two preferences, the provider type id and the booth id,
 * via PrincipalRepository; getPaymentserviceproviderImpl then hands out one cached terminal object
 * per provider id, created with this repository. Transactions are written with replace on conflict
 * and read back as the lowest-id match of a query.
 */
package com.tormetra.android.pos.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.android.pos.payment.DefaultPaymentServiceProvider;
import com.tormetra.android.pos.payment.IPaymentServiceProvider;
import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.Principal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The payment service providers (card terminals) of the principals and their transactions.
 */
@Singleton
public class PaymentServiceProviderRepository {

    private static final String LOGTAG = PaymentServiceProviderRepository.class.getName();

    private final DatabaseHelper databaseHelper;
    private final WicashPreferencesRepository preferencesRepository;
    private final PrincipalRepository principalRepository;
    // One terminal per provider id, so its state outlives a single lookup.
    private final Map<Long, IPaymentServiceProvider> terminals = new ConcurrentHashMap<>();

    @Inject
    public PaymentServiceProviderRepository(DatabaseHelper databaseHelper,
                                            WicashPreferencesRepository preferencesRepository,
                                            PrincipalRepository principalRepository) {
        this.databaseHelper = databaseHelper;
        this.preferencesRepository = preferencesRepository;
        this.principalRepository = principalRepository;
    }

    public Paymentserviceprovider getCurrentPSPByTypeId(long typeId, long principalId) {
        // All columns are selected; ordering by id with limit 1 picks the lowest-id provider when
        // a principal has several of one type.
        try (Cursor c = databaseHelper.getReadableDatabase().query("paymentserviceprovider", null,
                "type_id = ? AND principal_id = ?", new String[]{String.valueOf(typeId), String.valueOf(principalId)},
                null, null, "id", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            Paymentserviceprovider psp = new Paymentserviceprovider();
            psp.setId(c.getLong(c.getColumnIndexOrThrow("id")));
            // Type and principal come from the arguments, which equal the row's values by the
            // selection.
            psp.setType_id(typeId);
            psp.setPrincipal_id(principalId);
            psp.setName(c.getString(c.getColumnIndexOrThrow("name")));
            psp.setTerminalid(c.getString(c.getColumnIndexOrThrow("terminalid")));
            // Flags are stored as integers, and only 1 counts as true.
            psp.setNeedscardforrefund(c.getInt(c.getColumnIndexOrThrow("needscardforrefund")) == 1);
            psp.setSupportsrecovery(c.getInt(c.getColumnIndexOrThrow("supportsrecovery")) == 1);
            return psp;
        }
    }

    /**
     * The provider of the type chosen in the preferences for the principal of this booth; null when
     * either is not configured.
     */
    public Paymentserviceprovider getCurrentPaymentserviceprovider() {
        // A missing type preference ends the lookup before the booth is resolved.
        String typeId = preferencesRepository.getPaymentServiceProvider();
        if (typeId == null) {
            return null;
        }
        Principal principal = principalRepository.getPrincipalByBoothId(preferencesRepository.getBoothId());
        // The preference holds the type id as text; Long.parseLong throws NumberFormatException
        // when it is not a number.
        return principal == null ? null : getCurrentPSPByTypeId(Long.parseLong(typeId), principal.getId());
    }

    public IPaymentServiceProvider getCurrentPaymentserviceproviderImpl() {
        // Null when no provider is configured, since getPaymentserviceproviderImpl passes null
        // through.
        return getPaymentserviceproviderImpl(getCurrentPaymentserviceprovider());
    }

    public IPaymentServiceProvider getPaymentserviceproviderImpl(Paymentserviceprovider psp) {
        if (psp == null) {
            return null;
        }
        // The first psp object seen for an id builds the terminal; later calls with the same id
        // get that terminal even if the row has changed since.
        return terminals.computeIfAbsent(psp.getId(), id -> new DefaultPaymentServiceProvider(psp, this));
    }

    public Paymentservicetransaction getTransactionByCodeinternal(String codeinternal) {
        return queryTransaction("codeinternal = ?", codeinternal);
    }

    /**
     * The first transaction of the provider in the given state, or null.
     */
    public Paymentservicetransaction getTransactionByState(long paymentserviceproviderId, String state) {
        // The provider id is bound as text next to the state string, since selection arguments are
        // strings.
        return queryTransaction("paymentserviceprovider_id = ? AND state = ?", String.valueOf(paymentserviceproviderId), state);
    }

    /**
     * Writes the transaction: a new one (id 0) gets its id, an existing one is replaced.
     */
    public void saveTransaction(Paymentservicetransaction transaction) {
        ContentValues values = new ContentValues();
        // Leaving out id 0 lets SQLite assign a new row id; a set id makes CONFLICT_REPLACE
        // replace the existing row with that id.
        if (transaction.getId() != 0) {
            values.put("id", transaction.getId());
        }
        values.put("codeinternal", transaction.getCodeinternal());
        values.put("transactioncode", transaction.getTransactioncode());
        values.put("productorder_id", transaction.getProductorder_id());
        values.put("amount", transaction.getAmount());
        values.put("state", transaction.getState());
        values.put("paymentserviceprovider_id", transaction.getPaymentserviceprovider_id());
        long id = databaseHelper.getWritableDatabase().insertWithOnConflict("paymentservicetransaction", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // insertWithOnConflict returns -1 on failure; the transaction then keeps its old id and
        // only a warning is logged, so callers see no error.
        if (id == -1) {
            WiLog.w(LOGTAG, "saveTransaction failed: " + transaction.getCodeinternal());
        } else {
            transaction.setId(id);
        }
    }

    private Paymentservicetransaction queryTransaction(String selection, String... args) {
        try (Cursor c = databaseHelper.getReadableDatabase().query("paymentservicetransaction", null, selection, args,
                null, null, "id", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            Paymentservicetransaction transaction = new Paymentservicetransaction();
            transaction.setId(c.getLong(c.getColumnIndexOrThrow("id")));
            transaction.setCodeinternal(c.getString(c.getColumnIndexOrThrow("codeinternal")));
            transaction.setTransactioncode(c.getString(c.getColumnIndexOrThrow("transactioncode")));
            int orderIndex = c.getColumnIndexOrThrow("productorder_id");
            // productorder_id is the only column read with a NULL check, so it alone can come back
            // as null.
            transaction.setProductorder_id(c.isNull(orderIndex) ? null : c.getLong(orderIndex));
            transaction.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
            transaction.setState(c.getString(c.getColumnIndexOrThrow("state")));
            transaction.setPaymentserviceprovider_id(c.getLong(c.getColumnIndexOrThrow("paymentserviceprovider_id")));
            return transaction;
        }
    }
}
