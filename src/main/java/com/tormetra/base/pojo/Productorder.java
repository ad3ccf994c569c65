/*
 * Holds one sales order in memory: its header numbers, its lines, its payments, its loyalty
 * booking, its active basket voucher and the TSE data that signs it. Most members are plain
 * accessors. The derived methods stream the line and payment lists directly, so both lists start
 * empty and must never be replaced with null. Money values such as the given amount and the change
 * go through BigDecimal and are rounded half-up to cents. The receipt QR code text can be built
 * only once tsefinish is set, and it reads the other TSE fields along with it.
 */
package com.tormetra.base.pojo;

import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java9.util.concurrent.CompletableFuture;

public class Productorder {

    private Long id;
    private long productordertype_id;
    private Long receiptnumber;
    private String receiptref;
    private Long creator_person_id;
    private Long cashdesk_id;
    private long deliverydate;
    /**
     * Nullable; getChange and buildQRCodeString both treat a null total as 0.
     */
    private Double total;
    private Double roundingAmount;
    private Double orderDiscount;
    /**
     * Both lists start empty. Passing null to either setter makes the stream-based methods below
     * throw NullPointerException.
     */
    private List<Productorderitem> orderItems = new ArrayList<>();
    private List<ProductorderPaymenttype> productorderpayments = new ArrayList<>();
    private Productorderloyalty productorderloyalty;
    /**
     * Null while no voucher is set; nothing in this class reads it.
     */
    private Productordercoupon activeBasketVoucher;
    private Long tsetransactionnumber;
    private Long tsesignaturecounter;
    private String tsesignature;
    private String tseserialnumber;
    private Long tsestart;
    private Long tsefinish;
    /**
     * scuTransaction holds a ready transaction object and transactionFuture holds one still being
     * produced. Neither is used by the other methods here.
     */
    private TSEServiceConnection.ScuTransaction scuTransaction;
    private CompletableFuture<TSEServiceConnection.ScuTransaction> transactionFuture;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getProductordertype_id() {
        return productordertype_id;
    }

    public void setProductordertype_id(long productordertype_id) {
        this.productordertype_id = productordertype_id;
    }

    public Long getReceiptnumber() {
        return receiptnumber;
    }

    public void setReceiptnumber(Long receiptnumber) {
        this.receiptnumber = receiptnumber;
    }

    public String getReceiptref() {
        return receiptref;
    }

    public void setReceiptref(String receiptref) {
        this.receiptref = receiptref;
    }

    public Long getCreator_person_id() {
        return creator_person_id;
    }

    public void setCreator_person_id(Long creator_person_id) {
        this.creator_person_id = creator_person_id;
    }

    public Long getCashdesk_id() {
        return cashdesk_id;
    }

    public void setCashdesk_id(Long cashdesk_id) {
        this.cashdesk_id = cashdesk_id;
    }

    public long getDeliverydate() {
        return deliverydate;
    }

    public void setDeliverydate(long deliverydate) {
        this.deliverydate = deliverydate;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public Double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(Double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public Double getOrderDiscount() {
        return orderDiscount;
    }

    public void setOrderDiscount(Double orderDiscount) {
        this.orderDiscount = orderDiscount;
    }

    public List<Productorderitem> getOrderItems() {
        return orderItems;
    }

    public void setOrderItems(List<Productorderitem> orderItems) {
        this.orderItems = orderItems;
    }

    public List<ProductorderPaymenttype> getProductorderpayments() {
        return productorderpayments;
    }

    public void setProductorderpayments(List<ProductorderPaymenttype> productorderpayments) {
        this.productorderpayments = productorderpayments;
    }

    public Productorderloyalty getProductorderloyalty() {
        return productorderloyalty;
    }

    public void setProductorderloyalty(Productorderloyalty productorderloyalty) {
        this.productorderloyalty = productorderloyalty;
    }

    public Productordercoupon getActiveBasketVoucher() {
        return activeBasketVoucher;
    }

    public void setActiveBasketVoucher(Productordercoupon activeBasketVoucher) {
        this.activeBasketVoucher = activeBasketVoucher;
    }

    public Long getTsetransactionnumber() {
        return tsetransactionnumber;
    }

    public void setTsetransactionnumber(Long tsetransactionnumber) {
        this.tsetransactionnumber = tsetransactionnumber;
    }

    public Long getTsesignaturecounter() {
        return tsesignaturecounter;
    }

    public void setTsesignaturecounter(Long tsesignaturecounter) {
        this.tsesignaturecounter = tsesignaturecounter;
    }

    public String getTsesignature() {
        return tsesignature;
    }

    public void setTsesignature(String tsesignature) {
        this.tsesignature = tsesignature;
    }

    public String getTseserialnumber() {
        return tseserialnumber;
    }

    public void setTseserialnumber(String tseserialnumber) {
        this.tseserialnumber = tseserialnumber;
    }

    public Long getTsestart() {
        return tsestart;
    }

    public void setTsestart(Long tsestart) {
        this.tsestart = tsestart;
    }

    public Long getTsefinish() {
        return tsefinish;
    }

    public void setTsefinish(Long tsefinish) {
        this.tsefinish = tsefinish;
    }

    public TSEServiceConnection.ScuTransaction getScuTransaction() {
        return scuTransaction;
    }

    public void setScuTransaction(TSEServiceConnection.ScuTransaction scuTransaction) {
        this.scuTransaction = scuTransaction;
    }

    public CompletableFuture<TSEServiceConnection.ScuTransaction> getTransactionFuture() {
        return transactionFuture;
    }

    public void setTransactionFuture(CompletableFuture<TSEServiceConnection.ScuTransaction> transactionFuture) {
        this.transactionFuture = transactionFuture;
    }

    public int getNotCanceledItemCount() {
        // Counts lines that are neither cancelled nor cancel lines. For example, three lines where
        // B is cancelled and C cancels it give 1. The long count is cast to int.
        return (int) orderItems.stream().filter(item -> !item.is_canceled() && !item.isIs_cancelingitem()).count();
    }

    public boolean isEmpty() {
        // True only when there are no lines at all. Cancelled lines and cancel lines still count,
        // so an order can be non-empty while getNotCanceledItemCount returns 0.
        return orderItems.isEmpty();
    }

    public Double getGivenAmount() {
        // Sums every payment's given amount as BigDecimal built from each double's shortest
        // decimal text, then rounds half-up to 2 places. No payments gives 0.0; payments of 10.005
        // and 5 give 15.01.
        return productorderpayments.stream().map(payment -> BigDecimal.valueOf(payment.getGiven()))
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public Double getChange() {
        // Subtracts the total from the given amount, reading a null total as 0, and rounds half-up
        // to cents. Payments of 20 and 5 against 23.47 give 1.53. An underpaid order goes
        // negative, for example 10 against 12.30 gives -2.30.
        return BigDecimal.valueOf(getGivenAmount()).subtract(BigDecimal.valueOf(total != null ? total : 0d))
                .setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public boolean hasPayments() {
        return !productorderpayments.isEmpty();
    }

    public int getPaymentitemcount() {
        return productorderpayments.size();
    }

    public boolean isNonCashPayment() {
        // True when any payment has payment type id 10; an order with no payments gives false.
        return productorderpayments.stream().anyMatch(payment -> payment.getPaymenttype_id() == 10L);
    }

    public boolean isReceiptAbortion() {
        return productordertype_id == 5L;
    }

    public void clearPayment() {
        // Empties the same list object that getProductorderpayments returns, so a caller holding
        // that list sees it empty too. Their payment service transactions then drop out of
        // getPaymentservicetransactions.
        productorderpayments.clear();
    }

    public boolean hasItemsWithVoucherids(int voucherOrigin) {
        // Matches lines whose voucher id is set and whose origin equals the given int. The
        // origin's null check must come first, because comparing the Integer with an int unboxes
        // it. Callers pass an ordinal; for example, CouponOrigin.WICASH_MANUAL.ordinal() is 1.
        return orderItems.stream().anyMatch(item -> item.getVoucherid() != null
                && item.getVoucherOrigin() != null && item.getVoucherOrigin() == voucherOrigin);
    }

    public List<Paymentservicetransaction> getPaymentservicetransactions() {
        // Builds a fresh list on every call, in payment order, skipping payments whose transaction
        // list is null. Changing the result does not change the payments.
        List<Paymentservicetransaction> transactions = new ArrayList<>();
        for (ProductorderPaymenttype payment : productorderpayments) {
            if (payment.getPaymentservicetransactions() != null) {
                transactions.addAll(payment.getPaymentservicetransactions());
            }
        }
        return transactions;
    }

    public Paymentservicetransaction getPaymentservicetransaction(String codeinternal) {
        // A linear search over getPaymentservicetransactions. A null code matches nothing and
        // returns null, and with duplicate codes the first in payment order wins.
        return getPaymentservicetransactions().stream()
                .filter(transaction -> codeinternal != null && codeinternal.equals(transaction.getCodeinternal()))
                .findFirst().orElse(null);
    }

    /**
     * The fiscal QR code text of the receipt (DSFinV-K layout), or null while the order has no
     * finished TSE transaction.
     */
    public String buildQRCodeString() {
        // tsefinish is the only TSE field checked here; the others are formatted as they stand.
        if (tsefinish == null) {
            return null;
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale. %.2f rounds
        // the total to two places, so 12.5 prints as 12.50 and a null total prints as 0.00.
        return String.format(Locale.ROOT, "V0;%s;Kassenbeleg-V1;Beleg^%.2f;%d;%d;%d;%d;ecdsa-plain-SHA256;unixTime;%s",
                tseserialnumber, total != null ? total : 0d, tsetransactionnumber, tsesignaturecounter,
                tsestart, tsefinish, tsesignature);
    }
}
