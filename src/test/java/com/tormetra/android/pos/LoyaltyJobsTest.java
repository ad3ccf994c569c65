/*
 * Covers applying customer cards, their coupons and coin use, and what a finished sale writes to
 * productorderloyalty. data() seeds two packing units and a single 10.00 line before each test.
 * cloudCard() registers a 20 % coupon template and the card with WicloudService, while card()
 * builds a card without registering anything.
 */
package com.tormetra.android.pos;

import static org.junit.Assert.*;
import android.view.View;
import com.tormetra.android.pos.wicloud.WicloudService;
import com.tormetra.android.pos.wicloud.model.coupon.*;
import com.tormetra.android.pos.wicloud.model.loyaltycard.CustomerCard;
import com.tormetra.base.pojo.Packingunit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyJobsTest extends PosTest {

    @Before
    public void data() {
        sql("INSERT INTO packingunit (id,businesscasetype_id) VALUES (1,1),(2,2)");
        start();
        Packingunit u = new Packingunit();
        u.setId(1);
        dataManager.addProductToBasketSimple(false, u, u, 1, "Brot", null, 1, null, 10d, null, 0, null, null, null, 0, null, activity, false, null);
    }

    /**
     * The 50 is the coin balance: using 20 coins leaves 30.
     */
    private CustomerCard card(String id, boolean practise) {
        return new CustomerCard(1L, id, practise, 50, null);
    }

    private CustomerCard cloudCard(String id) {
        Coupon t = new Coupon();
        t.setDiscountType(DiscountType.PERCENTAGE);
        t.setValue(20);
        WicloudService.getInstance().addCouponTemplate(id, t);
        CustomerCard c = new CustomerCard(1L, id, false, 50, id);
        WicloudService.getInstance().addCustomerCard(c);
        return c;
    }

    private void apply(CustomerCard c) {
        vm.applyLoyaltyCard(c, activity);
        idle();
    }

    private void err(int id) {
        assertEquals(id, (int) vm.getShowErrorDialog().getValue());
    }

    private void total(double t) {
        idle();
        assertEquals(t, vm.getProductorder().getTotal(), 0);
    }

    /**
     * Pays the whole total in cash, finishes the sale and waits for the basket to empty, then
     * reads the state, coins and last error. ifnull turns a missing error into empty text after
     * the final comma.
     */
    private String sale() {
        vm.addPayment(vm.getProductorder().getTotal(), 1);
        vm.onFinishBuyBtn(true, activity);
        await(() -> vm.getProductorder().getOrderItems().isEmpty());
        return query("SELECT state||','||coins||','||ifnull(lasterror,'') FROM productorderloyalty");
    }

    @Test
    public void applyCard() {
        // A practise card is refused outside practise mode, and a normal card is refused inside
        // it; only a matching card is applied.
        apply(card("LA", true));
        err(R.string.apply_loyaltycard_practisemode_only);
        prefs().putBoolean("practisemode", true).commit();
        apply(card("LA", false));
        err(R.string.apply_loyaltycard_no_practisemode);
        apply(card("LA", true));
        vm.useCoins(20);
        idle();
        assertEquals("LA", vm.getLoyaltyCardId().getValue());
        assertTrue(vm.getShowLoyaltyCard().get());
        assertEquals(30, (int) vm.getLoyaltyCardAvailableCoins().getValue());
        assertEquals(30, (int) vm.getProductorder().getProductorderloyalty().getCoins());
        CustomerCard k = card("LO", true);
        // A card set before init() is offered again through the dialog as the same object.
        vm.setInitCustomerCard(k);
        vm.init(activity);
        idle();
        assertSame(k, vm.getShouldApplyCustomerCardDialog().getValue());
    }

    @Test
    public void cardCoupon() {
        sql("INSERT INTO settings VALUES ('noncashdiscountmode','NON_CASH_ONLY'),('noncashdiscountpercentage','10')");
        vm.addPayment(10d, 10);
        CustomerCard k = cloudCard("LC");
        // With NON_CASH_ONLY the card leaves the total at 10. After switching the mode and
        // confirming type 10, the total is 9, which is 10 % off. Applying the card again gives 8.
        apply(k);
        total(10);
        sql("UPDATE settings SET value='EMPLOYEE_CUSTOMER_ONLY' WHERE key='noncashdiscountmode'");
        vm.handlePaymentWithConfirmation(activity, 10, null, false);
        total(9);
        apply(k);
        total(8);
    }

    @Test
    public void payCash() {
        cloudCard("LD");
        apply(card("LD", false));
        vm.onPaySuitableCash().onClick(new View(activity));
        // The 20 % coupon brings 10 down to 8, so suitable cash pays 8. The row ends with state 1
        // and 58 coins.
        assertEquals(8, vm.getProductorder().getGivenAmount(), 0);
        assertEquals("1,58,", sale());
    }

    @Test
    public void refreshCreatesCardCouponOnce() {
        CustomerCard k = cloudCard("LG");
        Coupon t = new Coupon();
        t.setDiscountType(DiscountType.ABSOLUTE);
        t.setValue(2);
        t.setRedeeming(new Redeeming("2", null));
        // Another template is registered under LG, and refreshing with the last flag set adds
        // exactly one line.
        WicloudService.getInstance().addCouponTemplate("LG", t);
        apply(k);
        vm.addPayment(8d, 1);
        idle();
        int lines = vm.getProductorder().getOrderItems().size();
        vm.onRefreshBasket(false, activity, true);
        assertEquals(lines + 1, vm.getProductorder().getOrderItems().size());
    }

    @Test
    public void collectFailure() {
        apply(card("LE", false));
        // An unregistered card leaves state 2, the balance of 50 and the unknown-card error, and
        // CouponError is posted later.
        assertEquals("2,50,Kundenkarte LE ist unbekannt", sale());
        await(() -> Integer.valueOf(R.string.CouponError).equals(vm.getLoyaltyCardMessageResId().getValue()));
    }

    @Test
    public void saleWithoutCard() {
        // Without a card the row holds state 3 and 10 coins.
        assertEquals("3,10,", sale());
    }

    @Test
    public void cardCouponAgainAndRow() {
        apply(cloudCard("LF"));
        total(8);
        // Removing the voucher restores the total of 10, and trying the card coupon again brings
        // back 8.
        vm.onRemoveBasketVoucher().onClick(new View(activity));
        total(10);
        vm.trySetLoyaltyCardCoupon(activity);
        total(8);
        vm.onLoyaltyCardRowClicked().onClick(new View(activity));
        idle();
        assertTrue(vm.getShowCouponDialog().getValue());
    }
}
