/*
 * Turns basket input into lines on the current order from BasketRepository, cancels or removes
 * lines, and recalculates through ProductorderRepository after each change. Items are first
 * gathered as BasketItem objects by addBasketItemToList. They are then converted to
 * Productorderitem lines and appended in one pass, with a single calculation at the end. When TSE
 * use is on, the first add to an order without a pending transaction opens one through a lazily
 * created TSEServiceConnection. Calculation errors are logged and, given a context, shown as a
 * dialog on the main thread.
 */
package com.tormetra.android.pos;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.helper.ProductorderHelper;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.repository.BasketRepository;
import com.tormetra.android.pos.repository.PackingunitRepository;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.base.pojo.NonCashDiscountInfo;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productordercoupon;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productviewgroupitem;
import com.tormetra.base.pojo.system.Businesscasetype;
import com.tormetra.pos.calc.PosCalculationException;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Adds lines to and removes lines from the current order (the basket) and has it calculated again.
 * While the TSE is used, the first line starts the order's TSE transaction.
 */
@Singleton
public class DataManager {

    /**
     * Tag for the position warning and for calculation errors.
     */
    private static final String LOGTAG = DataManager.class.getName();

    private final Application application;
    private final BasketRepository basketRepository;
    private final ProductorderRepository productorderRepository;
    private final PackingunitRepository packingunitRepository;
    private final WicashPreferencesRepository preferencesRepository;
    private final ProductorderHelper productorderHelper;
    /**
     * Created on the first TSE start and then reused for every later order of this singleton.
     */
    private TSEServiceConnection tseConnection;

    @Inject
    public DataManager(Application application, BasketRepository basketRepository,
                       ProductorderRepository productorderRepository, PackingunitRepository packingunitRepository,
                       WicashPreferencesRepository preferencesRepository, ProductorderHelper productorderHelper) {
        this.application = application;
        this.basketRepository = basketRepository;
        this.productorderRepository = productorderRepository;
        this.packingunitRepository = packingunitRepository;
        this.preferencesRepository = preferencesRepository;
        this.productorderHelper = productorderHelper;
    }

    /**
     * Wraps the given values in one BasketItem and hands it to the list overload. A single line
     * therefore gets the same conversion, TSE start and calculation as a batch. The discount is a
     * positive amount, and 0 means none.
     */
    public void addProductToBasketSimple(boolean frompreorder, Packingunit packingunit, Packingunit inventoryPackingunit,
                                         long businesscasetype_id, String productName, String productDescription,
                                         double amount, Double fullPrice, Double unitPrice, Long offer_id, double discount,
                                         Long rewardpoints, String voucherid, String vouchercode, int voucherOrigin,
                                         Long preorderitem_id, Context context, boolean belongsToVoucher,
                                         NonCashDiscountInfo nonCashDiscountInfo) {
        BasketItem basketItem = new BasketItem();
        basketItem.setFrompreorder(frompreorder);
        basketItem.setPackingunit(packingunit);
        basketItem.setInventoryPackingunit(inventoryPackingunit);
        basketItem.setBusinesscasetype_id(businesscasetype_id);
        basketItem.setProductname(productName);
        basketItem.setProductdescription(productDescription);
        basketItem.setQuantity(amount);
        basketItem.setFullprice(fullPrice);
        basketItem.setUnitprice(unitPrice);
        basketItem.setOffer_id(offer_id);
        basketItem.setDiscount(discount);
        basketItem.setRewardpoints(rewardpoints);
        basketItem.setVoucherid(voucherid);
        basketItem.setVouchercode(vouchercode);
        basketItem.setVoucherorigin(voucherOrigin);
        basketItem.setPreorderitem_id(preorderitem_id);
        basketItem.setBelongsToVoucher(belongsToVoucher);
        // The item carries the same frompreorder flag, so the OR in the list overload gives that
        // flag unchanged.
        addProductToBasketSimple(frompreorder, Collections.singletonList(basketItem), context, nonCashDiscountInfo);
    }

    /** Adds the items as lines in their order and calculates the order once. */
    public void addProductToBasketSimple(boolean frompreorder, List<BasketItem> basketItems, Context context,
                                         NonCashDiscountInfo nonCashDiscountInfo) {
        // Lines go into the list of the order that getProductorder returns, and that same order is
        // given the TSE transaction and calculated.
        Productorder productorder = basketRepository.getProductorder();
        for (BasketItem basketItem : basketItems) {
            // A line is from a preorder when either the call or the item says so: call false and
            // item true gives true.
            productorder.getOrderItems().add(toProductorderitem(frompreorder || basketItem.isFrompreorder(), basketItem, nonCashDiscountInfo));
        }
        // The null check on the future limits an order to one TSE start, so later adds open no
        // second transaction. An empty list starts none.
        if (!basketItems.isEmpty() && productorder.getTransactionFuture() == null && preferencesRepository.isTSEUsed()) {
            if (tseConnection == null) {
                // Built on the Application, not on the context passed in.
                tseConnection = new TSEServiceConnection(application);
            }
            // The cash desk id goes to the TSE as text. If the start fails, the stored future
            // completes exceptionally, the callback does not run and no transaction number is set.
            productorder.setTransactionFuture(tseConnection.startTransaction(String.valueOf(productorder.getCashdesk_id()))
                    .thenApply(transaction -> {
                        // Runs on whichever thread completes the future, so the number may reach
                        // the order after calculate below has already run.
                        productorder.setTsetransactionnumber(transaction.getTransactionNumber());
                        return transaction;
                    }));
        }
        // Calculated once all lines are in, without waiting for the TSE start.
        calculate(productorder, context);
    }

    /** Adds an item for the product view item's packing unit; a missing unit price is the packing unit's price. */
    public void addBasketItemToList(Productviewgroupitem productviewgroupitem, double quantity, Double fullPrice,
                                    Double unitPrice, Long offer_id, Double discount, Long rewardpoints, String voucherid,
                                    String vouchercode, int voucherOrigin, Long preorderitem_id, List<BasketItem> basketItems) {
        // The view item's attached packing unit is preferred. Only when it is absent is the unit
        // loaded by packing unit id.
        Packingunit packingunit = productviewgroupitem.getPackingunit() != null ? productviewgroupitem.getPackingunit()
                : packingunitRepository.getPackingunitById(productviewgroupitem.getPackingunit_id());
        BasketItem basketItem = new BasketItem();
        basketItem.setPackingunit(packingunit);
        // The packing unit sold is also the one whose stock is booked.
        basketItem.setInventoryPackingunit(packingunit);
        // The business case type comes from the packing unit, not from the caller.
        basketItem.setBusinesscasetype_id(packingunit.getBusinesscasetype_id());
        basketItem.setProductname(productviewgroupitem.getLabel());
        basketItem.setQuantity(quantity);
        basketItem.setFullprice(fullPrice);
        // A null unit price with a packing unit price of 2.49 gives 2.49, while an explicit 0
        // stays 0.
        basketItem.setUnitprice(unitPrice != null ? unitPrice : packingunit.getPrice());
        basketItem.setOffer_id(offer_id);
        // A null discount is stored as 0, which toProductorderitem turns into no discount on the
        // line.
        basketItem.setDiscount(discount != null ? discount : 0d);
        basketItem.setRewardpoints(rewardpoints);
        basketItem.setVoucherid(voucherid);
        basketItem.setVouchercode(vouchercode);
        basketItem.setVoucherorigin(voucherOrigin);
        basketItem.setPreorderitem_id(preorderitem_id);
        // Only collects the item. Nothing reaches the order or is calculated until the list is
        // passed to addProductToBasketSimple.
        basketItems.add(basketItem);
    }

    /**
     * Removes the line at that position of the order's lines: with removeLine it is taken out of the
     * basket, otherwise it is canceled (marked canceled, with its canceling line). Canceled and
     * canceling lines stay as they are.
     */
    public void removeBasketItem(int position, boolean removeLine, Context context) {
        Productorder productorder = basketRepository.getProductorder();
        List<Productorderitem> items = productorder.getOrderItems();
        // The position indexes the full list, canceled and canceling lines included. An index
        // outside the list, or one pointing at such a line, changes nothing.
        if (position < 0 || position >= items.size() || items.get(position).is_canceled() || items.get(position).isIs_cancelingitem()) {
            // Only a warning is logged; no dialog appears and the caller gets no signal.
            WiLog.w(LOGTAG, "removeBasketItem: keine offene Position " + position);
            return;
        }
        if (removeLine) {
            // The active basket voucher is passed so that removing a voucher line with its code
            // keeps the voucher marks on its product lines.
            removeBasketItemFromProductorder(items, items.get(position), productorder.getActiveBasketVoucher());
        } else {
            // The line stays in the list and a canceling line is appended, so every existing
            // position keeps its index.
            productorderHelper.cancelLine(productorder, items.get(position));
        }
        // Both branches end in a recalculation.
        calculate(productorder, context);
    }

    /** Takes the line's discount off; with recalculate the order is calculated again. */
    public void removeDiscount(Productorderitem productorderitem, Context context, boolean recalculate) {
        // Value, percentage and text are cleared together, while the line's noncashdiscount flag
        // is left as it was.
        productorderitem.setDiscountvalue(null);
        productorderitem.setDiscountPercentage(null);
        productorderitem.setDiscountText(null);
        // With false, the totals keep the old discount until the next calculation, so several
        // removals can share one calculation.
        if (recalculate) {
            calculate(basketRepository.getProductorder(), context);
        }
    }

    /**
     * Takes the line out of the list. When it is a single-purpose voucher line, the product lines it
     * redeemed lose their voucher and are charged normally, unless they carry the active basket
     * voucher's code.
     */
    public void removeBasketItemFromProductorder(List<Productorderitem> items, Productorderitem productorderitem,
                                                 Productordercoupon activeBasketVoucher) {
        // Removes the first element equal to the line. This happens even when the voucher check
        // below returns early.
        items.remove(productorderitem);
        // Read from the removed line object, so the code is still available after removal.
        String vouchercode = productorderitem.getVouchercode();
        // Only a single-purpose voucher redemption line unlinks products. A removed line with code
        // X while the active basket voucher also has code X leaves lines marked X as they are.
        if (!Objects.equals(productorderitem.getBusinesscasetype_id(), Businesscasetype.EINZWECKGUTSCHEINEINLOESUNG.getId())
                || (activeBasketVoucher != null && Objects.equals(vouchercode, activeBasketVoucher.getCouponcode()))) {
            return;
        }
        // Every remaining line with belongsToVoucher and the same code is unlinked, canceled ones
        // included. A null code matches the lines whose code is also null.
        items.stream()
                .filter(item -> item.isBelongsToVoucher() && Objects.equals(item.getVouchercode(), vouchercode))
                .forEach(item -> {
                    item.setBelongsToVoucher(false);
                    item.setVoucherid(null);
                    item.setVouchercode(null);
                    item.setVoucherOrigin(null);
                });
    }

    /**
     * Builds an order line from a basket item. The unit price falls back from the item's price to
     * the packing unit's price and then to 0. The inventory packing unit falls back to the sold
     * one. A discount of 1.5 becomes discountvalue -1.5, and 0 becomes null.
     */
    private Productorderitem toProductorderitem(boolean frompreorder, BasketItem basketItem, NonCashDiscountInfo nonCashDiscountInfo) {
        Packingunit packingunit = basketItem.getPackingunit();
        Productorderitem item = new Productorderitem();
        item.setFrompreorder(frompreorder);
        item.setPreorderitem_id(basketItem.getPreorderitem_id());
        // An item without a packing unit gives a line without a packing unit id or calculation
        // packing unit.
        item.setPackingunit_id(packingunit != null ? packingunit.getId() : null);
        item.setCalculationPackingunit(packingunit);
        item.setInventoryPackingunit(basketItem.getInventoryPackingunit() != null ? basketItem.getInventoryPackingunit() : packingunit);
        item.setBusinesscasetype_id(basketItem.getBusinesscasetype_id());
        item.setProductname(basketItem.getProductname());
        item.setProductdescription(basketItem.getProductdescription());
        item.setQuantity(basketItem.getQuantity());
        Double packingunitPrice = packingunit != null ? packingunit.getPrice() : null;
        // An item price of null with a packing unit price of null, or with no packing unit, gives
        // 0.
        item.setUnitprice(basketItem.getUnitprice() != null ? basketItem.getUnitprice() : packingunitPrice != null ? packingunitPrice : 0d);
        item.setOffer_id(basketItem.getOffer_id());
        item.setRewardpoints(basketItem.getRewardpoints());
        // The item's discount is added to the line; the line keeps the amount taken off.
        item.setDiscountvalue(basketItem.getDiscount() != 0 ? -basketItem.getDiscount() : null);
        item.setVoucherid(basketItem.getVoucherid());
        item.setVouchercode(basketItem.getVouchercode());
        // The origin is copied only when the item names a voucher by id or code. Otherwise it is
        // left unset on the line.
        if (basketItem.getVoucherid() != null || basketItem.getVouchercode() != null) {
            item.setVoucherOrigin(basketItem.getVoucherorigin());
        }
        item.setBelongsToVoucher(basketItem.isBelongsToVoucher());
        // Every line of the call gets the same non-cash discount flag and text. A null info, or a
        // false flag, sets neither.
        if (nonCashDiscountInfo != null && nonCashDiscountInfo.isNoncashdiscount()) {
            item.setNoncashdiscount(true);
            item.setDiscountText(nonCashDiscountInfo.getText());
        }
        return item;
    }

    /**
     * Runs the repository calculation with false as the second argument. A PosCalculationException
     * is turned into a log entry plus, given a context, an info dialog. Other exceptions reach the
     * caller.
     */
    private void calculate(Productorder productorder, Context context) {
        try {
            productorderRepository.calculate(productorder, false);
        } catch (PosCalculationException e) {
            WiLog.e(LOGTAG, "calculate", e);
            if (context != null) {
                // Posting to the main looper lets this run from any thread while the dialog is
                // still shown on the UI thread. A null context skips the dialog, so only the log
                // entry remains.
                new Handler(Looper.getMainLooper()).post(() -> Dialog.info(context, "Kauf konnte nicht berechnet werden!",
                        "Bei der Berechnung der Werte für den Kauf ist ein Fehler aufgetreten: " + e.getMessage()));
            }
        }
    }
}
