/*
 * An immutable pair of a flag and its text, both fixed in the constructor; the text may be null.
 */
package com.tormetra.base.pojo;

public class NonCashDiscountInfo {

    private final boolean noncashdiscount;
    private final String text;

    public NonCashDiscountInfo(boolean noncashdiscount, String text) {
        this.noncashdiscount = noncashdiscount;
        this.text = text;
    }

    public boolean isNoncashdiscount() {
        return noncashdiscount;
    }

    public String getText() {
        return text;
    }
}
