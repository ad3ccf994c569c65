/*
 * Drives the basket view model through payments, the numpad, line discounts, line texts and the
 * checks run before finishing a sale. Each test starts the screen in open(), adds lines through
 * DataManager and reads the view model's LiveData. Steps that post work are followed by idle() or
 * click() so the values are current. A setting inserted with sql() takes effect only after init()
 * runs again.
 */
package com.tormetra.android.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Productorderitem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasketJobsTest extends PosTest {

    @Before
    public void open() {
        start();
    }

    /**
     * Returns the order's last item, so this relies on new lines being appended at the end. The
     * boolean near the end of the call is true only when a code is given with bct 0.
     */
    private Productorderitem add(long pu, long inv, double qty, double price, double disc, long bct, String code) {
        dataManager.addProductToBasketSimple(false, pu(pu), pu(inv), bct, null, null, qty, null, price, null, disc,
                null, null, code, 0, null, activity, code != null && bct == 0, null);
        List<Productorderitem> l = order().getOrderItems();
        return l.get(l.size() - 1);
    }

    private Productorderitem add(double price) {
        return add(1, 1, 1, price, 0, 0, null);
    }

    /**
     * Each call builds a new unit, and its name is what getPackcountText prints.
     */
    private Packingunit pu(long id) {
        Packingunit p = new Packingunit();
        p.setId(id);
        p.setName("Stück");
        return p;
    }

    private com.tormetra.base.pojo.Productorder order() {
        return vm.getProductorder();
    }

    /**
     * Drains the main looper after the click so that posted LiveData updates land before the
     * assertions.
     */
    private void click(View.OnClickListener l) {
        l.onClick(new View(activity));
        idle();
    }

    private void cash(double amount) {
        click(vm.onDirectPayBtnClicked(amount));
    }

    private void init() {
        vm.init(activity);
        idle();
    }

    private double paid(long type) {
        return vm.getPaymentsLive().getValue().get(type).getAmount();
    }

    private boolean finish() {
        return vm.getShowFinishBuyBtn().getValue();
    }

    private double change() {
        return vm.getChangeObs().getValue();
    }

    /**
     * Formatted amounts contain non-breaking spaces; replacing them lets expected texts be written
     * with plain spaces.
     */
    private static String t(String s) {
        return s.replace('\u00a0', ' ');
    }

    @Test
    public void openShowsLinesPaymentsAndButtons() {
        add(12.5);
        cash(10);
        cash(10);
        init();
        assertEquals(1, vm.getOrderitemsLive().getValue().size());
        assertEquals("Bar", vm.getPaymentsLive().getValue().get(1).getDescription());
        assertEquals(20, paid(1), 0);
        // Two cash payments of 10 against a total of 12.5 leave change of 20 - 12.5 = 7.5.
        assertEquals(7.5, change(), 0);
        assertEquals("1", vm.getBasketItemCountObs().getValue());
        assertTrue(finish());
        assertTrue(vm.getShowFlushBasketBtn().getValue());
        sql("INSERT INTO settings VALUES ('hideflushbasketbtn', 'true')");
        init();
        assertFalse(vm.getShowFlushBasketBtn().getValue());
    }

    @Test
    public void finishButtonRule() {
        // A total of 0 shows the finish button with nothing paid. At -5 with nothing paid the
        // button hides, and entering -5 for type 1 brings it back.
        add(0);
        init();
        assertTrue(finish());
        add(-5);
        init();
        assertFalse(finish());
        vm.onNumpadEnter(-5d, 1, activity);
        idle();
        assertTrue(finish());
    }

    @Test
    public void directPayAddsAndLongClickTakesBack() {
        add(12.5);
        cash(20);
        assertTrue(vm.onDirectPayBtnLongClick(20d));
        idle();
        assertEquals(0, paid(1), 0);
        assertEquals(-12.5, change(), 0);
        assertFalse(finish());
    }

    @Test
    public void payExactAndNumpad() {
        add(12.5);
        cash(10);
        cash(10);
        // Suitable cash sets the cash payment to exactly 12.5, so the change becomes 0.
        click(vm.onPaySuitableCash());
        assertEquals(0, change(), 0);
        assertTrue(finish());
        // The numpad replaces the type 1 amount instead of adding to it: entering 20 gives change
        // of 7.5, where adding would have given 20.
        vm.onNumpadEnter(20d, 1, activity);
        idle();
        assertEquals(7.5, change(), 0);
        vm.onNumpadEnter(null, 1, activity);
        idle();
        assertEquals(R.string.wrong_input_given, (int) vm.getShowErrorDialog().getValue());
    }

    @Test
    public void otherPaymentTypeAsksBeforeReplacing() {
        add(12.5);
        vm.onNumpadEnter(5d, 10, activity);
        click(vm.onPaySuitableCash());
        var d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains("durch Bar ersetzt"));
        // Declining keeps the type 10 payment, so the given amount stays 5.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(5, order().getGivenAmount(), 0);
        click(vm.onPaySuitableCash());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(12.5, order().getGivenAmount(), 0);
        assertEquals(12.5, paid(1), 0);
        sql("INSERT INTO settings VALUES ('noncashdiscountmode','NON_CASH_ONLY'),('noncashdiscountpercentage','10')");
        // The new 5 on type 10 is still counted after the negative button is pressed, giving 12.5
        // + 5 = 17.5.
        vm.addPayment(5d, 10);
        vm.handlePaymentWithConfirmation(activity, 10, null, true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(17.5, order().getGivenAmount(), 0);
    }

    @Test
    public void flushPayments() {
        add(12.5);
        cash(20);
        click(vm.onFlushPayments());
        assertEquals(0, vm.getPaymentsLive().getValue().size());
        assertEquals(-12.5, change(), 0);
        assertFalse(finish());
    }

    @Test
    public void deleteLineAndRemoveDiscount() {
        add(12.5);
        // The -1 is an amount taken off this 5.00 line, so the total is 12.5 + 5 - 1 = 16.5.
        add(2, 2, 1, 5, -1, 0, null);
        assertEquals(16.5, order().getTotal(), 0);
        // Lines are addressed here by their position, so index 1 is the second line.
        vm.removeDiscount(1, activity);
        assertEquals(17.5, order().getTotal(), 0);
        vm.onDeleteBasketItem(0, activity);
        assertEquals(5, order().getTotal(), 0);
        init();
        assertEquals("1", vm.getBasketItemCountObs().getValue());
        assertEquals("Summe: 5,00 €", t(vm.getTotalFormatted()));
    }

    @Test
    public void lineTexts() {
        Productorderitem a = add(1, 1, 2, 5, 0, 0, null);
        Productorderitem b = add(2, 3, 1.2345, 10, 0, 0, null);
        a.setDiscountText("Aktion");
        a.setDiscountPercentage(10d);
        // Line a is 2 x 5 = 10, so 10 % comes to 1.00. A rounding value of 0.03 then leaves 10 - 1
        // - 0.03 = 8.97.
        vm.onFullDiscountChanged(activity);
        idle();
        assertEquals("Aktion (10 %) 1,00 €", t(vm.getDiscountText(a)));
        a.setRoundingvalue(0.03);
        assertEquals("8,97 €", t(vm.getPositionSum(a)));
        assertEquals("Abgerundet um 0,03 €", t(vm.getRoundingTest(a)));
        assertNull(vm.getGrossWeight(b));
        // With a tare of 0.1 the gross weight is 1.2345 + 0.1 = 1.3345, which the test expects as
        // 1.335, rounded to three places.
        b.setTare(0.1);
        assertEquals(1.335, vm.getGrossWeight(b), 0);
        b.setPiececountforweighing(3d);
        assertTrue(vm.showPiececount(b));
        // Both lines now have a piece count of 3, yet only b shows it.
        a.setPiececountforweighing(3d);
        assertFalse(vm.showPiececount(a));
        assertEquals("3,000 Stück", vm.getPackcountText(b));
        assertNull(vm.getBasketRoundingFormatted());
        order().setRoundingAmount(0.03);
        assertEquals("Rundung: -0,03 €", t(vm.getBasketRoundingFormatted()));
        assertSame(b, vm.getOrderitemLiveById(2));
        assertNull(vm.getOrderitemLiveById(3));
    }

    @Test
    public void refreshTriggersPendingItemOnce() {
        sql("INSERT INTO productviewgroupitem VALUES (7, 'Brezel', 1, 1)");
        // The pending id is published once. After the test clears the value, a second refresh
        // publishes nothing, so the first refresh consumes the pending id.
        CashpointOrderHolder.getInstance().setPendingNewProductviewgroupitemId(7L);
        var p = vm.getTriggerPendingNewProductviewgroupitem();
        vm.onRefreshBasket(true, activity, false);
        idle();
        assertEquals("Brezel", p.getValue().getLabel());
        p.setValue(null);
        vm.onRefreshBasket(true, activity, false);
        idle();
        assertNull(p.getValue());
        vm.onDiscountBtn();
        idle();
        assertTrue(vm.getShowAddDiscountDialog().getValue());
    }

    @Test
    public void fullDiscountCheckBeforeFinishing() {
        // A 5.00 line and a -4 line of business case 3 share the code V. Finishing asks about the
        // changed full discount, and accepting it brings the total to 0.
        add(1, 1, 1, 5, 0, 0, "V");
        add(2, 2, 1, 0, -4, 3, "V");
        vm.finishBuy(activity);
        idle();
        assertTrue(vm.getShowFullDiscountChangedDialog().getValue());
        vm.onFullDiscountChanged(activity);
        assertEquals(0, order().getTotal(), 0);
        // Without the 5.00 line, finishing offers cancellation instead, and accepting it cancels
        // every line.
        vm.onDeleteBasketItem(0, activity);
        vm.finishBuy(activity);
        idle();
        assertTrue(vm.getShowFullDiscountCanceledDialog().getValue());
        vm.onFullDiscountCanceled(activity);
        assertEquals(0, order().getNotCanceledItemCount());
        // A business case 3 line with code W on its own ends in the generic error dialog.
        add(3, 3, 1, 0, -4, 3, "W");
        vm.finishBuy(activity);
        idle();
        assertEquals(R.string.An_error_occurred, (int) vm.getShowErrorDialog().getValue());
    }

    @Test
    public void basketSumWarningAtSettingAndNo() {
        // A total equal to the 12.5 setting already triggers the warning. Answering no clears the
        // save-dialog flag and enables finishing again.
        sql("INSERT INTO settings VALUES ('basketwarningsum', '12.5')");
        add(12.5);
        vm.finishBuy(activity);
        idle();
        assertTrue(vm.getShowBasketSumWarningDialog().getValue());
        assertTrue(vm.getShowingSaveDialog().getValue());
        assertFalse(vm.getFinishBuyBtnEnabled().getValue());
        vm.onBasketSumWarningDialogNo();
        idle();
        assertFalse(vm.getShowingSaveDialog().getValue());
        assertTrue(vm.getFinishBuyBtnEnabled().getValue());
    }
}
