/*
 * Works on an order's line list. It cancels lines by appending canceling lines with negated
 * amounts and checks that each active single-purpose voucher line still matches the product line
 * it redeems. Money is compared as BigDecimal rounded half up to two places, so double noise below
 * a cent is not a change. Lines are paired by voucher code only, and lines are never removed.
 */
package com.tormetra.android.pos.helper;

import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.system.Businesscasetype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;

/**
 * Cancellation of lines and the pairs of a single-purpose voucher: a product line marked
 * belongsToVoucher and a voucher line (EINZWECKGUTSCHEINEINLOESUNG) with the same voucher code whose
 * discount takes the product line's sum (price less its discount) off.
 */
public class ProductorderHelper {

    /**
     * Results of checkFullDiscountItems. A missing product line (-1) ends the check at once, and a
     * canceled product line (2) outranks a changed sum (1).
     */
    private static final int FULL_DISCOUNT_OK = 0;
    public static final int FULL_DISCOUNT_INCONSISTENT = -1;
    public static final int FULL_DISCOUNT_CHANGED = 1;
    public static final int FULL_DISCOUNT_CANCELED = 2;

    @Inject
    public ProductorderHelper() {
    }

    /**
     * Checks the active voucher lines: -1 when one has no product line, 2 when a product line was
     * canceled, 1 when a product line's sum no longer equals its voucher line's discount, else 0.
     * A product line whose voucher line was canceled is charged normally and is no error.
     */
    public int checkFullDiscountItems(Productorder productorder) {
        // The result only moves up from OK. Once CANCELED is set, a later changed sum does not
        // bring it back to CHANGED.
        int result = FULL_DISCOUNT_OK;
        List<Productorderitem> items = productorder.getOrderItems();
        for (Productorderitem voucherLine : items) {
            if (!isActiveSinglePurposeVoucherLine(voucherLine)) {
                continue;
            }
            // Price 10.00 and discountvalue 2.00 on the product line give a sum of 8.00. A voucher
            // line discountvalue of 8.00 is then OK, and 7.99 gives CHANGED.
            Productorderitem productLine = findVoucherProductLine(items, voucherLine);
            if (productLine == null) {
                // Returned at once, even when an earlier voucher line already set another result.
                return FULL_DISCOUNT_INCONSISTENT;
            }
            // A canceled product line is found only when no uncanceled line with that code exists.
            if (productLine.is_canceled()) {
                result = FULL_DISCOUNT_CANCELED;
            } else if (result == FULL_DISCOUNT_OK && productLineSum(productLine).compareTo(amount(voucherLine.getDiscountvalue())) != 0) {
                result = FULL_DISCOUNT_CHANGED;
            }
        }
        return result;
    }

    /** Cancels every line that is neither canceled nor canceling. */
    public void basketLineCancellationForEntireOrder(Productorder productorder) {
        // Iterates over a copy because cancelLine appends to the list being walked. The appended
        // canceling lines are not visited.
        for (Productorderitem item : new ArrayList<>(productorder.getOrderItems())) {
            if (!item.is_canceled() && !item.isIs_cancelingitem()) {
                cancelLine(productorder, item);
            }
        }
    }

    /** Marks the line canceled and adds its canceling line, which books it back with the negated amounts. */
    public void cancelLine(Productorder productorder, Productorderitem item) {
        // Precondition: the line is neither canceled nor canceling. Callers check this, because
        // nothing here does.
        item.set_canceled(true);
        Productorderitem canceling = new Productorderitem();
        canceling.setIs_cancelingitem(true);
        // Points back to the canceled line by its id.
        canceling.setCanceleditem_id(item.getId());
        canceling.setPackingunit_id(item.getPackingunit_id());
        canceling.setInventoryPackingunit(item.getInventoryPackingunit());
        canceling.setCalculationPackingunit(item.getCalculationPackingunit());
        canceling.setBusinesscasetype_id(item.getBusinesscasetype_id());
        canceling.setProductname(item.getProductname());
        canceling.setProductdescription(item.getProductdescription());
        canceling.setOffer_id(item.getOffer_id());
        canceling.setVoucherid(item.getVoucherid());
        canceling.setVouchercode(item.getVouchercode());
        canceling.setVoucherOrigin(item.getVoucherOrigin());
        canceling.setNoncashdiscount(item.isNoncashdiscount());
        canceling.setDiscountText(item.getDiscountText());
        canceling.setDiscountPercentage(item.getDiscountPercentage());
        canceling.setUnitprice(item.getUnitprice());
        // Quantity 2, price 5.00 and discountvalue 1.00 become -2, -5.00 and -1.00, so the two
        // lines sum to zero. The unit price keeps its sign.
        canceling.setQuantity(-item.getQuantity());
        canceling.setPrice(-item.getPrice());
        // A null discount or rounding value stays null rather than becoming 0.
        canceling.setDiscountvalue(item.getDiscountvalue() != null ? -item.getDiscountvalue() : null);
        canceling.setRoundingvalue(item.getRoundingvalue() != null ? -item.getRoundingvalue() : null);
        // Appended at the end, so the positions of existing lines do not move.
        productorder.getOrderItems().add(canceling);
    }

    public static boolean isActiveSinglePurposeVoucherLine(Productorderitem item) {
        return !item.is_canceled() && !item.isIs_cancelingitem()
                && Objects.equals(item.getBusinesscasetype_id(), Businesscasetype.EINZWECKGUTSCHEINEINLOESUNG.getId());
    }

    /** The product line a voucher line redeems, an uncanceled one first; null when there is none. */
    public Productorderitem findVoucherProductLine(List<Productorderitem> items, Productorderitem voucherLine) {
        // Among the matching lines, reduce keeps the current one unless it is canceled. Canceled
        // P1, open P2 and open P3 give P2, and when all matches are canceled the last one is
        // returned.
        return items.stream()
                .filter(item -> item.isBelongsToVoucher() && !item.isIs_cancelingitem()
                        && Objects.equals(item.getVouchercode(), voucherLine.getVouchercode()))
                .reduce((first, next) -> first.is_canceled() ? next : first)
                .orElse(null);
    }

    /** The product line's price less its discount, which its voucher line takes off. */
    public static BigDecimal productLineSum(Productorderitem productLine) {
        // Only the discount is rounded before subtracting, and the difference is rounded last.
        // Price 4.125 with no discount gives 4.125 minus 0.00, which rounds to 4.13.
        return BigDecimal.valueOf(productLine.getPrice()).subtract(amount(productLine.getDiscountvalue())).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal amount(Double value) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 stays 0.1. Null
        // counts as 0.00.
        return BigDecimal.valueOf(value != null ? value : 0d).setScale(2, RoundingMode.HALF_UP);
    }
}
