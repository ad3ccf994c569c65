/*
 * One payment within an order: its payment type, the amount given, a transaction code, a refund
 * status and the payment service transactions behind it. Productorder sums, filters and flattens
 * these records.
 */
package com.tormetra.base.pojo;

import java.util.List;

public class ProductorderPaymenttype {

    private long id;
    /**
     * Compared with 10 by Productorder.isNonCashPayment.
     */
    private long paymenttype_id;
    /**
     * A primitive amount that reads 0.0 when unset; Productorder.getGivenAmount adds these up.
     */
    private double given;
    private String paymenttransactioncode;
    private String refundstatus;
    /**
     * May stay null. Productorder.getPaymentservicetransactions skips payments without a list
     * instead of failing.
     */
    private List<Paymentservicetransaction> paymentservicetransactions;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPaymenttype_id() {
        return paymenttype_id;
    }

    public void setPaymenttype_id(long paymenttype_id) {
        this.paymenttype_id = paymenttype_id;
    }

    public double getGiven() {
        return given;
    }

    public void setGiven(double given) {
        this.given = given;
    }

    public String getPaymenttransactioncode() {
        return paymenttransactioncode;
    }

    public void setPaymenttransactioncode(String paymenttransactioncode) {
        this.paymenttransactioncode = paymenttransactioncode;
    }

    public String getRefundstatus() {
        return refundstatus;
    }

    public void setRefundstatus(String refundstatus) {
        this.refundstatus = refundstatus;
    }

    public List<Paymentservicetransaction> getPaymentservicetransactions() {
        return paymentservicetransactions;
    }

    public void setPaymentservicetransactions(List<Paymentservicetransaction> paymentservicetransactions) {
        this.paymentservicetransactions = paymentservicetransactions;
    }
}
