/*
 * Turns a single-purpose voucher into basket lines. The voucher's value is spent as a product
 * quantity over the given order items, in list order. A fully covered item is marked with the
 * voucher in place. A partly covered item is shrunk, and its covered share becomes a new product
 * line. Each covered product gets one voucher line from the private createVoucherPos, whose
 * negative discount equals that product's sum. All new lines go into the caller's addedItems list,
 * and PackingunitRepository supplies the voucher's and the split item's packing units.
 */
package com.tormetra.android.pos.helper;

import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.repository.PackingunitRepository;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.system.Businesscasetype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Builds the lines that redeem a single-purpose (product) voucher. The voucher's value is a
 * quantity of products; each product line of the voucher gets a voucher line (quantity 1, price 0)
 * whose discount takes the product line's price off, so both together cost 0.
 */
public class VoucherBasketHelper {

    private final PackingunitRepository packingunitRepository;

    @Inject
    public VoucherBasketHelper(PackingunitRepository packingunitRepository) {
        this.packingunitRepository = packingunitRepository;
    }

    /**
     * The voucher line for a product line that is added with it. The product line's price is its
     * quantity times its unit price, or its packing unit's price when it has none.
     */
    public BasketItem createVoucherPos(BasketItem productItem, Coupon coupon, Packingunit voucherPackingunit) {
        // Example: quantity 2 at unit price 3.49 gives 6.98, so the voucher line's discount is
        // -6.98. With neither a unit price nor a packing unit, the price is 0.
        Double unitPrice = productItem.getUnitprice();
        if (unitPrice == null && productItem.getPackingunit() != null) {
            unitPrice = productItem.getPackingunit().getPrice();
        }
        double price = unitPrice != null ? productItem.getQuantity() * unitPrice : 0d;
        // Side effect on the caller's item: it is flagged as covered by the voucher before the
        // voucher line is built.
        productItem.setBelongsToVoucher(true);
        return createVoucherPos(coupon, voucherPackingunit, price);
    }

    public void onAddVoucherToSingleBasketItem(ArrayList<BasketItem> addedItems, Productorderitem productorderitem, Coupon coupon) {
        // Same rules as the list version, applied to one item.
        onAddVoucherToMultipleBasketItems(addedItems, Collections.singletonList(productorderitem), coupon);
    }

    /**
     * Covers the voucher's quantity with the selected lines in their order; lines past it are left
     * alone. A fully covered line is marked with the voucher's id, code and origin and gets a
     * voucher line that takes its sum (price less discount) off. From a partly covered line the
     * covered quantity is split off into a new product line of the voucher with its voucher line,
     * so each voucher line fully discounts one product line.
     */
    public void onAddVoucherToMultipleBasketItems(ArrayList<BasketItem> addedItems, List<Productorderitem> productorderitems, Coupon coupon) {
        // Resolved once, so every voucher line made in this call shares the same packing unit.
        Packingunit voucherPackingunit = packingunitRepository.getPackingunitById(coupon.getRedeeming().getExternalIdAsLong());
        // Remaining quantity the voucher can still cover. For example, value 3 over items of
        // quantity 2 and 4 covers the first fully (open becomes 1) and splits 1 off the second.
        double open = coupon.getValue();
        for (Productorderitem productorderitem : productorderitems) {
            double quantity = productorderitem.getQuantity();
            // Once the voucher is used up, or for items with no positive quantity, the item is
            // left unchanged and gets no voucher line.
            if (open <= 0 || quantity <= 0) {
                continue;
            }
            if (open >= quantity) {
                open -= quantity;
                productorderitem.setVoucherid(coupon.getId());
                productorderitem.setVouchercode(coupon.getCouponCode());
                productorderitem.setVoucherOrigin(coupon.getCouponOrigin().ordinal());
                productorderitem.setBelongsToVoucher(true);
                // The order item stays where it is and is changed in place; only the voucher line
                // is new.
                addedItems.add(createVoucherPos(coupon, voucherPackingunit, ProductorderHelper.productLineSum(productorderitem).doubleValue()));
            } else {
                Packingunit packingunit = packingunitRepository.getPackingunitById(productorderitem.getPackingunit_id());
                BasketItem productItem = new BasketItem();
                productItem.setPackingunit(packingunit);
                productItem.setInventoryPackingunit(productorderitem.getInventoryPackingunit() != null ? productorderitem.getInventoryPackingunit() : packingunit);
                productItem.setBusinesscasetype_id(productorderitem.getBusinesscasetype_id() != null ? productorderitem.getBusinesscasetype_id() : packingunit.getBusinesscasetype_id());
                productItem.setProductname(productorderitem.getProductname());
                productItem.setProductdescription(productorderitem.getProductdescription());
                productItem.setQuantity(open);
                productItem.setUnitprice(productorderitem.getUnitprice());
                productItem.setOffer_id(productorderitem.getOffer_id());
                productItem.setVoucherid(coupon.getId());
                productItem.setVouchercode(coupon.getCouponCode());
                productItem.setVoucherorigin(coupon.getCouponOrigin().ordinal());
                // The item keeps the uncovered share of its price, rounded to cents: price 10.00,
                // quantity 4 and open 1 leave 10.00 * 3 / 4 = 7.50 for quantity 3.
                productorderitem.setPrice(round(productorderitem.getPrice() * (quantity - open) / quantity));
                productorderitem.setQuantity(quantity - open);
                // A partly covered item always uses up the rest of the voucher, so every later
                // item is skipped.
                open = 0;
                addedItems.add(productItem);
                // The split-off line goes first so its voucher line follows it. Its voucher price
                // comes from its quantity times the copied unit price, not from the order item's
                // price.
                addedItems.add(createVoucherPos(productItem, coupon, voucherPackingunit));
            }
        }
    }

    private static double round(double amount) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 becomes 2.68
        // rather than being rounded from its binary value.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private BasketItem createVoucherPos(Coupon coupon, Packingunit voucherPackingunit, double price) {
        BasketItem voucherItem = new BasketItem();
        voucherItem.setPackingunit(voucherPackingunit);
        voucherItem.setInventoryPackingunit(voucherPackingunit);
        voucherItem.setBusinesscasetype_id(Businesscasetype.EINZWECKGUTSCHEINEINLOESUNG.getId());
        String label = coupon.getRedeeming().getLabel();
        voucherItem.setProductname(label != null ? label : voucherPackingunit.getName());
        voucherItem.setQuantity(1d);
        voucherItem.setUnitprice(0d);
        // Rounded to cents before negating, so a price of 6.984 gives -6.98.
        voucherItem.setDiscount(-round(price));
        voucherItem.setVoucherid(coupon.getId());
        voucherItem.setVouchercode(coupon.getCouponCode());
        voucherItem.setVoucherorigin(coupon.getCouponOrigin().ordinal());
        return voucherItem;
    }
}
