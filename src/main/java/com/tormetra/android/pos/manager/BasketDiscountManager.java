/*
 * Applies two adjustments to an order, both driven by the settings. Cash rounding first clears any
 * earlier rounding, then puts the amount cut off by flooring the total to the rounding step on the
 * last active line. The non-cash discount adds, for a card sale, a line through DataManager whose
 * negative discount is the set percentage of the total, and then books the card payment.
 * shouldApplyNonCashDiscount is checked by both fillProductorder and applyNonCashDiscountPosition.
 * Each change to the lines is followed by ProductorderRepository.calculateTotal.
 */
package com.tormetra.android.pos.manager;

import android.content.Context;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.DataManager;
import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.helper.PaymentHelper;
import com.tormetra.android.pos.model.NonCashDiscountMode;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.util.WiposAppUtils;
import com.tormetra.base.pojo.NonCashDiscountInfo;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.inject.Inject;

/**
 * The cash rounding and the non-cash discount of the basket, both driven by the settings and
 * inactive while these are unset.
 */
public class BasketDiscountManager {

    private static final String LOGTAG = BasketDiscountManager.class.getName();
    /**
     * Payment type id with which the card payment is booked after the non-cash discount.
     */
    private static final long PAYMENTTYPE_EC = 10L;

    private final SettingsDao settingsDao;
    private final DataManager dataManager;
    private final ProductorderRepository productorderRepository;
    private final PaymentHelper paymentHelper;

    @Inject
    public BasketDiscountManager(SettingsDao settingsDao, DataManager dataManager,
                                 ProductorderRepository productorderRepository, PaymentHelper paymentHelper) {
        this.settingsDao = settingsDao;
        this.dataManager = dataManager;
        this.productorderRepository = productorderRepository;
        this.paymentHelper = paymentHelper;
    }

    /**
     * Rounds the total of a sale that is not paid by card down to a multiple of the cash rounding
     * step (e.g. 12.53 to 12.50 with 0.05). The difference is the rounding value of the last line
     * that is neither canceled nor canceling, and the order's rounding amount.
     */
    public void applyRounding(Productorder productorder, Context context) {
        Double cashRounding = settingsDao.getCashRounding();
        if (cashRounding == null || cashRounding <= 0) {
            return;
        }
        // Cleared first, so an order that is now paid by card or has no positive total keeps no
        // rounding from an earlier call, and the total below is read without it.
        removeRoundingItem(productorder);
        if (productorder.isNonCashPayment() || productorder.isReceiptAbortion() || productorder.getTotal() == null
                || productorder.getTotal() <= 0) {
            return;
        }
        BigDecimal total = BigDecimal.valueOf(productorder.getTotal());
        BigDecimal step = BigDecimal.valueOf(cashRounding);
        // Example: total 7.99 with step 0.10 gives 7.99 / 0.10 floored to 79, and 79 * 0.10 =
        // 7.90, so the rounding is 0.09.
        BigDecimal rounding = total.subtract(total.divide(step, 0, RoundingMode.FLOOR).multiply(step)).setScale(2, RoundingMode.HALF_UP);
        Productorderitem lastItem = null;
        // The last line that is neither canceled nor canceling wins; if there is none, no rounding
        // is applied.
        for (Productorderitem item : productorder.getOrderItems()) {
            if (!item.is_canceled() && !item.isIs_cancelingitem()) {
                lastItem = item;
            }
        }
        if (rounding.signum() == 0 || lastItem == null) {
            return;
        }
        lastItem.setRoundingvalue(rounding.doubleValue());
        productorder.setRoundingAmount(rounding.doubleValue());
        // Runs after both values are set, so the total is recalculated with them.
        productorderRepository.calculateTotal(productorder);
        WiLog.i(LOGTAG, "applyRounding: " + total + " abgerundet um " + rounding);
    }

    /** Takes the cash rounding off the lines and the order. */
    public void removeRoundingItem(Productorder productorder) {
        if (productorder == null) {
            return;
        }
        // Every line is cleared, not only the one that got the rounding, so it does not matter
        // which line held it.
        productorder.getOrderItems().forEach(item -> item.setRoundingvalue(null));
        productorder.setRoundingAmount(null);
        productorderRepository.calculateTotal(productorder);
    }

    /** At the save: adds the non-cash discount when it is due and books the card payment with the new total. */
    public void applyNonCashDiscountPosition(Productorder productorder) {
        if (shouldApplyNonCashDiscount(productorder)) {
            fillProductorder(productorder);
            // The card payment amount is read after fillProductorder has run.
            paymentHelper.handlePayment(productorder, PAYMENTTYPE_EC, productorder.getTotal(), true);
        }
    }

    /** Removes the non-cash discount lines. */
    public void removeNonCashDiscount(Productorder productorder) {
        // calculateTotal runs only when a line was actually removed.
        if (productorder != null && productorder.getOrderItems().removeIf(Productorderitem::isNoncashdiscount)) {
            productorderRepository.calculateTotal(productorder);
        }
    }

    /**
     * Adds the non-cash discount when it is due: a line (through DataManager, to the basket's order)
     * whose discount is the percentage of the setting of the current total.
     */
    public void fillProductorder(Productorder productorder) {
        if (!shouldApplyNonCashDiscount(productorder)) {
            return;
        }
        // Unboxing cannot fail here, because shouldApplyNonCashDiscount has just required the
        // percentage to be non-null.
        double percentage = settingsDao.getNonCashDiscountPercentage();
        // Example: a total of 12.35 at 2.5 percent gives 30.875 / 100 = 0.30875, rounded half up
        // to 0.31 and passed as -0.31.
        BigDecimal discount = BigDecimal.valueOf(productorder.getTotal()).multiply(BigDecimal.valueOf(percentage))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        String text = "Rabatt Kartenzahlung " + WiposAppUtils.getPercentageFormatter().format(percentage);
        dataManager.addProductToBasketSimple(false, null, null, 0L, text, null, 1d, null, 0d, null,
                -discount.doubleValue(), null, null, null, 0, null, null, false, new NonCashDiscountInfo(true, text));
    }

    /**
     * Due when a mode and a percentage are set, the order has a card payment (type 10), a positive
     * total and no non-cash discount yet. In mode EMPLOYEE_CUSTOMER_ONLY an active basket voucher
     * (the employee card's coupon) takes its place.
     */
    public boolean shouldApplyNonCashDiscount(Productorder productorder) {
        NonCashDiscountMode mode = settingsDao.getNonCashDiscountMode();
        Double percentage = settingsDao.getNonCashDiscountPercentage();
        List<Productorderitem> items = productorder.getOrderItems();
        // Short-circuit order matters: the null checks come before the comparisons, so the Double
        // values are never unboxed when null.
        return mode != null && percentage != null && percentage > 0 && productorder.isNonCashPayment()
                && productorder.getTotal() != null && productorder.getTotal() > 0
                && items.stream().noneMatch(Productorderitem::isNoncashdiscount)
                && (mode == NonCashDiscountMode.NON_CASH_ONLY || productorder.getActiveBasketVoucher() == null);
    }
}
