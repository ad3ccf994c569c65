/*
 * A mutable record of one transaction with a payment service provider. It is kept in a
 * ProductorderPaymenttype's list and searched through Productorder.
 */
package com.tormetra.base.pojo;

public class Paymentservicetransaction {

    private long id;
    /**
     * The key that Productorder.getPaymentservicetransaction matches with equals. With duplicate
     * codes in one order, only the first transaction in payment order is ever found.
     */
    private String codeinternal;
    private String transactioncode;
    /**
     * A nullable order link, whereas paymentserviceprovider_id is a primitive that reads 0 until
     * it is set.
     */
    private Long productorder_id;
    /**
     * A primitive double, so an unset amount reads 0.0 rather than null.
     */
    private double amount;
    private String state;
    private long paymentserviceprovider_id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCodeinternal() {
        return codeinternal;
    }

    public void setCodeinternal(String codeinternal) {
        this.codeinternal = codeinternal;
    }

    public String getTransactioncode() {
        return transactioncode;
    }

    public void setTransactioncode(String transactioncode) {
        this.transactioncode = transactioncode;
    }

    public Long getProductorder_id() {
        return productorder_id;
    }

    public void setProductorder_id(Long productorder_id) {
        this.productorder_id = productorder_id;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getPaymentserviceprovider_id() {
        return paymentserviceprovider_id;
    }

    public void setPaymentserviceprovider_id(long paymentserviceprovider_id) {
        this.paymentserviceprovider_id = paymentserviceprovider_id;
    }
}
