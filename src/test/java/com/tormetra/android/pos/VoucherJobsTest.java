/*
 * Checks how vouchers change the basket total of an order, under Robolectric, through vm, activity
 * and the helpers inherited from PosTest. Each test adds rows, settings or coupons and drives the
 * voucher handling through vm. It calls idle() or await() before it checks the total, the error
 * dialog's string resource or a dialog flag. Coupons come from c(), the one basket item comes from
 * add(), and every total starts from 10, the price of packing unit 1.
 */
package com.tormetra.android.pos;

import static com.tormetra.android.pos.R.string.*;
import static com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin.*;
import static com.tormetra.android.pos.wicloud.model.coupon.DiscountType.*;
import static org.junit.Assert.*;
import android.view.View;
import androidx.core.util.Pair;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.wicloud.model.coupon.*;
import com.tormetra.base.pojo.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest extends PosTest {

    @Before
    public void data() {
        // Unit 1 costs 10 and is what add() puts in the basket; unit 2 costs 0 and is what
        // numpadVoucher later stores as multipurposevoucherpackingunit.
        sql("INSERT INTO packingunit (id,businesscasetype_id,price) VALUES (1,1,10),(2,2,0)");
        sql("INSERT INTO productviewgroupitem VALUES (1,'Brot',1,1),(2,'MZG',2,1)");
        start();
    }

    /**
     * Id and code both equal code, and the label G yields texts such as "G(10 %)"; each units
     * entry becomes a purpose sales unit by external id, and with none the coupon names no
     * product.
     */
    private Coupon c(DiscountType t, double v, String code, String... units) {
        Coupon c = new Coupon();
        c.setId(code);
        c.setCouponCode(code);
        c.setLabel("G");
        c.setDiscountType(t);
        c.setValue(v);
        c.setCouponOrigin(COUPON_SERVICE);
        c.setCouponType(CouponType.SINGLE_PURPOSE);
        c.setRedeeming(new Redeeming("2", null));
        for (String u : units) {
            SalesUnit s = new SalesUnit();
            s.setExternalId(u);
            c.getPurposeSalesUnits().add(s);
        }
        return c;
    }

    /**
     * Builds one piece of unit 1 into a local list, then adds that list to the basket in one step.
     */
    private void add() {
        Productviewgroupitem p = new Productviewgroupitem();
        p.setPackingunit_id(1L);
        List<BasketItem> l = new ArrayList<>();
        dataManager.addBasketItemToList(p, 1, null, null, null, null, null, null, null, 0, null, l);
        dataManager.addProductToBasketSimple(false, l, activity, null);
    }

    private void h(Coupon c) {
        vm.onHandleVoucher(c, activity);
        idle();
    }

    private void total(double t) {
        idle();
        // A delta of 0 means the total must match exactly.
        assertEquals(t, vm.getProductorder().getTotal(), 0);
    }

    private void err(int id) {
        idle();
        // Unboxing throws a NullPointerException when no error was set, so a missing error fails
        // the test there and not at the assertion.
        assertEquals(id, (int) vm.getShowErrorDialog().getValue());
    }

    @Test
    public void numpadVoucher() {
        add();
        // Refused while no multipurpose voucher packing unit is set; once the setting names unit
        // 2, the same entry takes 4 off: 10 - 4 = 6.
        vm.onNumpadEnter(4d, 8, activity);
        err(multipurpose_voucher_error_not_in_productview);
        sql("INSERT INTO settings VALUES ('multipurposevoucherpackingunit','2')");
        vm.onNumpadEnter(4d, 8, activity);
        total(6);
        // With vouchercodehandling 2, the entry of 3 is followed by a voucher code, and the total
        // falls from 6 to 3.
        sql("INSERT INTO settings VALUES ('vouchercodehandling','2')");
        vm.onNumpadEnter(3d, 8, activity);
        vm.onHandleVoucherCode("X", activity);
        total(3);
    }

    @Test
    public void invalidTwiceAbsolute() {
        add();
        // A blank coupon is unknown; the second coupon with code A is refused, so only one 4 comes
        // off.
        h(new Coupon());
        err(voucher_error_unknown);
        h(c(ABSOLUTE, 4, "A"));
        h(c(ABSOLUTE, 4, "A"));
        err(voucher_error_usedtwice);
        total(6);
    }

    @Test
    public void percentageVoucher() {
        add();
        Coupon p = c(PERCENTAGE, 10, "P");
        // Both coupons take 10 % off 10, giving 9; the WICASH_MANUAL one is removable, the
        // COUPON_SERVICE one from c() is not.
        p.setCouponOrigin(WICASH_MANUAL);
        h(p);
        total(9);
        assertEquals("G(10 %)", vm.getActiveBasketVoucherText().getValue());
        assertTrue(vm.getActiveBasketVoucherRemovable().getValue());
        vm.onRemoveBasketVoucher().onClick(new View(activity));
        total(10);
        h(c(PERCENTAGE, 10, "Q"));
        total(9);
        assertFalse(vm.getActiveBasketVoucherRemovable().getValue());
    }

    @Test
    public void productVoucher() {
        // No add() is called: the coupon for unit 1 leaves a total of 0, and removing it by code
        // leaves that item at 10.
        h(c(PRODUCT, 1, "S", "1"));
        total(0);
        vm.removeVouchersByCode(Arrays.asList("S"), activity);
        total(10);
        List<Productorderitem> l = vm.getProductorder().getOrderItems();
        // T names no unit, so the items come from the dialog result; value 2 against one item of
        // quantity 1 fails, value 1 brings the total to 0.
        Coupon s = c(PRODUCT, 2, "T");
        vm.onSelectBasketItemForVoucherDialogOk(new Pair<>(s, l), activity);
        err(multipurpose_voucher_error_samequantity);
        s.setValue(1);
        vm.onSelectBasketItemForVoucherDialogOk(new Pair<>(s, l), activity);
        total(0);
        h(c(PRODUCT, 1, "N", "9"));
        assertTrue(vm.getShowNoProductFoundDialog().getValue());
        h(c(PRODUCT, 1, "M"));
        assertTrue(vm.getShowSinglePurposeVoucherSelectItemDialog().getValue().first);
    }

    @Test
    public void initCouponAppliedOnce() {
        add();
        vm.setInitCoupon(c(ABSOLUTE, 4, "I"));
        // The second init must not apply the coupon again or raise an error.
        vm.init(activity);
        vm.init(activity);
        total(6);
        assertNull(vm.getShowErrorDialog().getValue());
    }

    @Test
    public void reserveAndUseFail() {
        add();
        h(c(ABSOLUTE, 10, "R"));
        // With true, the reservation fails and no productorder row is written; with false, the
        // basket empties and the coupon row keeps an error containing unbekannt.
        vm.onFinishBuyBtn(true, activity);
        await(() -> vm.getOnReserveCouponsFailed().getValue() != null);
        assertNull(query("SELECT id FROM productorder"));
        vm.onFinishBuyBtn(false, activity);
        await(() -> vm.getProductorder().getOrderItems().isEmpty());
        assertTrue(query("SELECT lasterror FROM productordercoupon").contains("unbekannt"));
    }
}
