/*
 * Drives a sale from calculation to storage. calculate, recalculate, calculateDiscount and
 * calculateTotal price the lines in BigDecimal and store the results as doubles; validate checks
 * the calculated sale; saveOrderAndHandleFiscalisation optionally signs it through a TSE
 * connection and then writes order, lines, payments, loyalty record and coupons in one database
 * transaction. prepareProductorderToSave and calculate come first, since validate, sign and write
 * read the cash desk, delivery date and total they set.
 */
package com.tormetra.android.pos.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.helper.ProductorderHelper;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Productordercoupon;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productorderloyalty;
import com.tormetra.pos.calc.PosCalculationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Calculates orders and saves them, fiscalised by the TSE. A line's price is quantity x unit price;
 * its position sum is the price less its discount value and its rounding value (each step rounded
 * half up to cents); the order's total is the sum of the position sums of the lines that are
 * neither canceled nor canceling.
 */
@Singleton
public class ProductorderRepository {

    private static final String LOGTAG = ProductorderRepository.class.getName();
    /**
     * Process type passed with every finished TSE transaction.
     */
    private static final String TSE_PROCESS_TYPE = "Kassenbeleg-V1";
    /**
     * Divisor turning a percent number into a fraction in calculateDiscount.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final DatabaseHelper databaseHelper;
    private final WicashPreferencesRepository preferencesRepository;
    private final ProductorderHelper productorderHelper;

    @Inject
    public ProductorderRepository(DatabaseHelper databaseHelper, WicashPreferencesRepository preferencesRepository,
                                  ProductorderHelper productorderHelper) {
        this.databaseHelper = databaseHelper;
        this.preferencesRepository = preferencesRepository;
        this.productorderHelper = productorderHelper;
    }

    /** Sets the cash desk (when missing) and the delivery date (now). */
    public void prepareProductorderToSave(Productorder productorder) {
        if (productorder.getCashdesk_id() == null) {
            // The cash desk number from the preferences becomes the order's cash desk id, which
            // sign later passes to the TSE when starting a transaction.
            productorder.setCashdesk_id(preferencesRepository.getCashdesknumber());
        }
        // The delivery date is overwritten on every call, so repeated preparation moves it to the
        // latest time.
        productorder.setDeliverydate(DatetimeUtils.currentTimeMillisUTC());
    }

    /** Throws IllegalStateException, whose message the save pipeline reports, when the sale cannot be saved. */
    public void validate(Productorder productorder) {
        // Checks run in this order, so an empty basket is reported before a missing total.
        if (productorder.getOrderItems().isEmpty()) {
            throw new IllegalStateException("Der Warenkorb ist leer.");
        }
        if (productorder.getTotal() == null) {
            throw new IllegalStateException("Der Kauf wurde nicht berechnet.");
        }
        // Both amounts are compared at cents, rounded half up: a total of 10.005 becomes 10.01,
        // and a given 10.00 then fails the check.
        BigDecimal total = BigDecimal.valueOf(productorder.getTotal()).setScale(2, RoundingMode.HALF_UP);
        BigDecimal given = BigDecimal.valueOf(productorder.getGivenAmount()).setScale(2, RoundingMode.HALF_UP);
        // A total of exactly 0 skips the given-amount check, and a negative total needs at least
        // one payment instead.
        if (total.signum() > 0 && given.compareTo(total) < 0) {
            throw new IllegalStateException("Der gegebene Betrag deckt die Summe nicht.");
        }
        if (total.signum() < 0 && !productorder.hasPayments()) {
            throw new IllegalStateException("Für die Auszahlung fehlt die Zahlungsart.");
        }
    }

    /**
     * Prices the lines and sums the total. With calculateDiscounts the percentage discounts are
     * calculated and each single-purpose voucher line follows its product line: it takes the
     * product line's sum off, or is canceled with it.
     */
    public void calculate(Productorder productorder, boolean calculateDiscounts) throws PosCalculationException {
        for (Productorderitem item : productorder.getOrderItems()) {
            // A line without unit price stops the calculation before any later line is priced;
            // lines already handled keep their new values.
            if (item.getUnitprice() == null) {
                throw new PosCalculationException("Die Position " + item.getProductname() + " hat keinen Preis.");
            }
            // Example: quantity 3 at 1.335 gives 4.005, stored as 4.01.
            item.setPrice(BigDecimal.valueOf(item.getQuantity()).multiply(BigDecimal.valueOf(item.getUnitprice()))
                    .setScale(2, RoundingMode.HALF_UP).doubleValue());
            if (calculateDiscounts) {
                // The discount is based on the price just set, so it must follow setPrice.
                calculateDiscount(item);
            }
        }
        if (calculateDiscounts) {
            List<Productorderitem> items = productorder.getOrderItems();
            // A copy is iterated so the loop is unaffected if cancelLine changes the order's
            // lines.
            for (Productorderitem voucherLine : new ArrayList<>(items)) {
                // This pass runs after all lines are priced and discounted, so the product line's
                // sum reflects its current price and discount.
                Productorderitem productLine = ProductorderHelper.isActiveSinglePurposeVoucherLine(voucherLine)
                        ? productorderHelper.findVoucherProductLine(items, voucherLine) : null;
                if (productLine != null && productLine.is_canceled()) {
                    productorderHelper.cancelLine(productorder, voucherLine);
                } else if (productLine != null) {
                    // Example: a product line summing 25.00 gives its voucher line a discount
                    // value of 25.00.
                    voucherLine.setDiscountvalue(ProductorderHelper.productLineSum(productLine).doubleValue());
                }
            }
        }
        // The total is summed even without discount calculation, from whatever discount and
        // rounding values the lines already hold.
        calculateTotal(productorder);
    }

    /** The discount value of a line with a discount percentage (a percent number, 10 = 10 %). */
    public void calculateDiscount(Productorderitem item) throws PosCalculationException {
        Double percentage = item.getDiscountPercentage();
        if (percentage == null) {
            return;
        }
        // Bounds are inclusive: 0 and 100 pass, so a 100 % discount on a line without rounding
        // makes its position sum 0.00.
        if (percentage < 0 || percentage > 100) {
            throw new PosCalculationException("Ungültiger Rabatt von " + percentage + " % auf " + item.getProductname() + ".");
        }
        // Example: price 19.99 at 15 gives 299.85 / 100 = 2.9985, rounded half up to 3.00.
        item.setDiscountvalue(BigDecimal.valueOf(item.getPrice()).multiply(BigDecimal.valueOf(percentage))
                .divide(HUNDRED, 2, RoundingMode.HALF_UP).doubleValue());
    }

    /** Calculates the order after its lines changed, dropping the cash rounding of an earlier save attempt. */
    public void recalculate(Productorder productorder, boolean calculateDiscounts) throws PosCalculationException {
        // Rounding values are cleared first because getPositionSum subtracts any it finds, which
        // would otherwise carry into the new total.
        productorder.getOrderItems().forEach(item -> item.setRoundingvalue(null));
        productorder.setRoundingAmount(null);
        calculate(productorder, calculateDiscounts);
    }

    public void calculateTotal(Productorder productorder) {
        BigDecimal total = BigDecimal.ZERO;
        for (Productorderitem item : productorder.getOrderItems()) {
            // A canceled line and its canceling line are both left out, so together they add
            // nothing; an order without counted lines totals 0.00.
            if (!item.is_canceled() && !item.isIs_cancelingitem()) {
                total = total.add(getPositionSum(item));
            }
        }
        // Example: position sums 10.00 and 4.95 total 14.95.
        productorder.setTotal(total.setScale(2, RoundingMode.HALF_UP).doubleValue());
    }

    public static BigDecimal getPositionSum(Productorderitem item) {
        // Without discount or rounding the price is returned at its own scale; calculateTotal
        // rounds the sum at the end.
        BigDecimal sum = BigDecimal.valueOf(item.getPrice());
        if (item.getDiscountvalue() != null) {
            sum = sum.subtract(BigDecimal.valueOf(item.getDiscountvalue())).setScale(2, RoundingMode.HALF_UP);
        }
        if (item.getRoundingvalue() != null) {
            // Example: price 10.00 less discount 1.505 gives 8.495, rounded to 8.50; a rounding
            // value of 0.02 then leaves 8.48, and a negative one adds to the sum.
            sum = sum.subtract(BigDecimal.valueOf(item.getRoundingvalue())).setScale(2, RoundingMode.HALF_UP);
        }
        return sum;
    }

    /**
     * Signs the order when a TSE connection is passed (finishing its transaction, started first when
     * it has none), then writes it with the next receipt number and a receipt reference in one
     * database transaction. A failing TSE leaves it unsigned; a failing write fails the future.
     */
    public CompletableFuture<Productorder> saveOrderAndHandleFiscalisation(Productorder productorder,
                                                                          TSEServiceConnection tseConnection) {
        // Without a TSE connection the order goes to write unsigned.
        CompletableFuture<Productorder> signed = tseConnection != null
                ? sign(productorder, tseConnection) : CompletableFuture.completedFuture(productorder);
        // thenApplyAsync runs write on the default async executor, not on the thread that
        // completed signing; an exception from write completes the returned future exceptionally.
        return signed.thenApplyAsync(this::write);
    }

    private CompletableFuture<Productorder> sign(Productorder productorder, TSEServiceConnection tseConnection) {
        // The transaction future is kept on the order, so a save repeated after a failed write
        // reuses the same TSE transaction instead of starting another.
        if (productorder.getTransactionFuture() == null) {
            productorder.setTransactionFuture(tseConnection.startTransaction(String.valueOf(productorder.getCashdesk_id())));
        }
        return productorder.getTransactionFuture()
                .thenCompose(transaction -> tseConnection.finishTransaction(transaction, TSE_PROCESS_TYPE, getProcessData(productorder)))
                .handle((transaction, error) -> {
                    if (error != null) {
                        WiLog.e(LOGTAG, "TSE-Transaktion konnte nicht abgeschlossen werden", error, true);
                    } else {
                        productorder.setScuTransaction(transaction);
                        productorder.setTsetransactionnumber(transaction.getTransactionNumber());
                        productorder.setTsesignaturecounter(transaction.getSignatureCounter());
                        productorder.setTsesignature(transaction.getSignature());
                        productorder.setTseserialnumber(transaction.getSerialNumber());
                        productorder.setTsestart(transaction.getStartTime());
                        productorder.setTsefinish(transaction.getFinishTime());
                    }
                    return productorder;
                });
    }

    /** The signed receipt data: total, then the payments as amount:paymenttype. */
    private static String getProcessData(Productorder productorder) {
        // Example: total 12.5 with payments 10.00 by type 1 and 2.50 by type 3 gives
        // Beleg^12.50^10.00:1_2.50:3.
        StringBuilder payments = new StringBuilder();
        for (ProductorderPaymenttype payment : productorder.getProductorderpayments()) {
            // Locale.ROOT keeps the dot as decimal separator whatever the device locale is.
            payments.append(payments.length() > 0 ? "_" : "")
                    .append(String.format(Locale.ROOT, "%.2f:%d", payment.getGiven(), payment.getPaymenttype_id()));
        }
        // A missing total is signed as 0.00.
        double total = productorder.getTotal() != null ? productorder.getTotal() : 0d;
        return String.format(Locale.ROOT, "Beleg^%.2f^%s", total, payments);
    }

    /**
     * synchronized together with the database transaction makes reading the highest receipt number
     * and inserting the order one step, so concurrent saves through this repository cannot get the
     * same number.
     */
    private synchronized Productorder write(Productorder productorder) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Numbering happens inside the transaction, so a rolled-back save does not use up a
            // receipt number.
            productorder.setReceiptnumber(getNextReceiptnumber(db));
            productorder.setReceiptref(UUID.randomUUID().toString());
            // A delivery date of 0 is replaced by the time of writing.
            if (productorder.getDeliverydate() == 0) {
                productorder.setDeliverydate(DatetimeUtils.currentTimeMillisUTC());
            }
            // insertOrThrow throws on failure, which reaches the catch below and rolls the whole
            // save back.
            long id = db.insertOrThrow("productorder", null, toValues(productorder));
            productorder.setId(id);
            for (Productorderitem item : productorder.getOrderItems()) {
                // Each line gets the new order id before it is written, so the item rows reference
                // their order.
                item.setProductorder_id(id);
                item.setId(db.insertOrThrow("productorderitem", null, toValues(item)));
            }
            for (ProductorderPaymenttype payment : productorder.getProductorderpayments()) {
                ContentValues values = new ContentValues();
                values.put("productorder_id", id);
                values.put("paymenttype_id", payment.getPaymenttype_id());
                values.put("given", payment.getGiven());
                values.put("paymenttransactioncode", payment.getPaymenttransactioncode());
                values.put("refundstatus", payment.getRefundstatus());
                payment.setId(db.insertOrThrow("productorder_paymenttype", null, values));
            }
            Productorderloyalty productorderloyalty = productorder.getProductorderloyalty();
            if (productorderloyalty != null) {
                productorderloyalty.setProductorder_id(id);
                // A missing cash desk is stored as 0 on the loyalty record.
                productorderloyalty.setCashdesk_id(productorder.getCashdesk_id() != null ? productorder.getCashdesk_id() : 0);
                productorderloyalty.setReceiptnumber(productorder.getReceiptnumber());
                writeLoyalty(db, productorderloyalty);
            }
            // Coupons are written with no last error on this first save.
            writeCoupons(db, productorder, null);
            // Without this call endTransaction rolls back every insert above.
            db.setTransactionSuccessful();
            return productorder;
        } catch (RuntimeException e) {
            // The order's id, receipt number and reference are reset so a retry starts as a new
            // order.
            productorder.setId(null);
            productorder.setReceiptnumber(null);
            productorder.setReceiptref(null);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    private static long getNextReceiptnumber(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT MAX(receiptnumber) FROM productorder", null)) {
            // Example: a highest receipt number of 41 gives 42; an empty table, where MAX is NULL,
            // gives 1.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) + 1 : 1;
        }
    }

    private static ContentValues toValues(Productorder productorder) {
        ContentValues values = new ContentValues();
        // id is left out, so SQLite assigns it on insert.
        values.put("receiptnumber", productorder.getReceiptnumber());
        values.put("receiptref", productorder.getReceiptref());
        values.put("productordertype_id", productorder.getProductordertype_id());
        values.put("creator_person_id", productorder.getCreator_person_id());
        values.put("cashdesk_id", productorder.getCashdesk_id());
        values.put("deliverydate", productorder.getDeliverydate());
        values.put("total", productorder.getTotal());
        values.put("roundingamount", productorder.getRoundingAmount());
        values.put("tsetransactionnumber", productorder.getTsetransactionnumber());
        values.put("tsesignaturecounter", productorder.getTsesignaturecounter());
        values.put("tsesignature", productorder.getTsesignature());
        values.put("tseserialnumber", productorder.getTseserialnumber());
        values.put("tsestart", productorder.getTsestart());
        values.put("tsefinish", productorder.getTsefinish());
        return values;
    }

    private static ContentValues toValues(Productorderitem item) {
        ContentValues values = new ContentValues();
        // productorder_id must already be set, as write does before calling this.
        values.put("productorder_id", item.getProductorder_id());
        values.put("packingunit_id", item.getPackingunit_id());
        values.put("businesscasetype_id", item.getBusinesscasetype_id());
        values.put("productname", item.getProductname());
        values.put("quantity", item.getQuantity());
        values.put("unitprice", item.getUnitprice());
        values.put("price", item.getPrice());
        values.put("discountvalue", item.getDiscountvalue());
        values.put("roundingvalue", item.getRoundingvalue());
        values.put("is_canceled", item.is_canceled());
        values.put("is_cancelingitem", item.isIs_cancelingitem());
        values.put("voucherid", item.getVoucherid());
        values.put("vouchercode", item.getVouchercode());
        return values;
    }

    /** Writes the loyalty record: its row is updated, or inserted when it has none. */
    public void saveLoyalty(Productorderloyalty productorderloyalty) {
        // Called outside write, this runs without an enclosing transaction.
        writeLoyalty(databaseHelper.getWritableDatabase(), productorderloyalty);
    }

    private static void writeLoyalty(SQLiteDatabase db, Productorderloyalty productorderloyalty) {
        ContentValues values = new ContentValues();
        values.put("productorder_id", productorderloyalty.getProductorder_id());
        values.put("cardid", productorderloyalty.getCardid());
        values.put("coins", productorderloyalty.getCoins());
        values.put("state", productorderloyalty.getState());
        values.put("lasterror", productorderloyalty.getLasterror());
        values.put("cashdesk_id", productorderloyalty.getCashdesk_id());
        values.put("receiptnumber", productorderloyalty.getReceiptnumber());
        // A record without id, or whose id has no row, is inserted and takes the new row id;
        // otherwise the update is enough.
        if (productorderloyalty.getId() == null
                || db.update("productorderloyalty", values, "id = ?", new String[]{String.valueOf(productorderloyalty.getId())}) == 0) {
            productorderloyalty.setId(db.insertOrThrow("productorderloyalty", null, values));
        }
    }

    /** Writes the order's coupons anew with the error of their last use, so that their use can be repeated. */
    public void saveProductordercoupons(Productorder productorder, String lasterror) {
        // Unlike the call from write, this runs on its own and records lasterror on every coupon
        // row.
        writeCoupons(databaseHelper.getWritableDatabase(), productorder, lasterror);
    }

    /** The order's coupons: its active basket voucher and one per voucher id of its open lines, valued by their discounts. */
    private static void writeCoupons(SQLiteDatabase db, Productorder productorder, String lasterror) {
        Map<String, Productordercoupon> coupons = new LinkedHashMap<>();
        Productordercoupon basketVoucher = productorder.getActiveBasketVoucher();
        if (basketVoucher != null) {
            // The basket voucher goes in first, under its coupon id, so it leads the written rows.
            coupons.put(basketVoucher.getCouponid(), basketVoucher);
        }
        for (Productorderitem item : productorder.getOrderItems()) {
            if (item.getVoucherid() != null && !item.is_canceled() && !item.isIs_cancelingitem()) {
                Productordercoupon coupon = coupons.computeIfAbsent(item.getVoucherid(), voucherid -> new Productordercoupon());
                // A line voucher sharing the basket voucher's id leaves the basket voucher as it
                // is.
                if (coupon != basketVoucher) {
                    coupon.setCouponid(item.getVoucherid());
                    coupon.setCouponcode(item.getVouchercode());
                    coupon.setCouponorigin(item.getVoucherOrigin() != null ? item.getVoucherOrigin() : 0);
                    // Lines with the same voucher id add up: discounts 2.00 and 3.00 give one
                    // coupon row worth 5.00.
                    coupon.setValue(coupon.getValue() + (item.getDiscountvalue() != null ? item.getDiscountvalue() : 0d));
                }
            }
        }
        // All coupon rows of the order are deleted first, so a repeated write replaces them
        // instead of adding duplicates.
        db.delete("productordercoupon", "productorder_id = ?", new String[]{String.valueOf(productorder.getId())});
        for (Productordercoupon coupon : coupons.values()) {
            // The error is also set on the coupon objects, including the order's basket voucher.
            coupon.setLasterror(lasterror);
            ContentValues values = new ContentValues();
            values.put("productorder_id", productorder.getId());
            values.put("couponid", coupon.getCouponid());
            values.put("couponcode", coupon.getCouponcode());
            values.put("couponorigin", coupon.getCouponorigin());
            values.put("value", coupon.getValue());
            values.put("lasterror", lasterror);
            db.insertOrThrow("productordercoupon", null, values);
        }
    }
}
