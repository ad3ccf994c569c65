/*
 * Exercises card payment through a payment service provider: the checks made before paying by
 * card, the checkout or login event raised on finishing, refunds when saving fails, cancelling
 * during a save, and recovery of pending transactions. psp() seeds the provider rows and
 * preferences. failSave() installs a trigger that aborts every insert into productorder. failure()
 * waits for the error, because saving completes off the main thread.
 */
package com.tormetra.android.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.model.SaveOrderError;
import com.tormetra.base.pojo.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentJobsTest extends PosTest {

    /**
     * The preferences point at provider value 4 and booth 1, the booth that the principal row
     * belongs to. terminal, card and recovery fill the last three provider columns and decide
     * which flow each test sees.
     */
    private void psp(String terminal, int card, int recovery) {
        sql("INSERT INTO booth VALUES (1, 'Halle')");
        sql("INSERT INTO principal VALUES (3, 1)");
        sql("INSERT INTO paymentserviceprovider VALUES (2, 4, 3, 'P', ?, ?, ?)", terminal, card, recovery);
        prefs().putString("paymentserviceprovider", "4").putLong("booth_id", 1).putLong("cashdesknumber", 7)
                .putBoolean("show_cancel_payment_button", true).commit();
    }

    /**
     * No price is passed, so the line takes the unit's 5.0.
     */
    private void add() {
        var p = new Packingunit();
        p.setId(1);
        p.setPrice(5.0);
        dataManager.addProductToBasketSimple(false, p, null, 1, "Brot", null, 1, null, null, null, 0, null, null, null,
                0, null, activity, false, null);
    }

    private void payEc() {
        vm.onPaySuitableEC().onClick(new View(activity));
        idle();
    }

    private ProductorderPaymenttype pay() {
        return vm.getProductorder().getProductorderpayments().get(0);
    }

    private void assertDialog(int message) {
        var d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.cannot_pay_eccard) + app.getString(message), d.getTitle() + "" + d.getMessage());
    }

    private void failSave() {
        // The trigger stays in the database for the rest of the test, so every later save fails
        // the same way.
        sql("CREATE TRIGGER f BEFORE INSERT ON productorder BEGIN SELECT RAISE(ABORT, 'x'); END");
        pay().setPaymenttransactioncode("TX");
        vm.onHandlePaymentDone(vm.getProductorder(), activity);
    }

    private SaveOrderError failure() {
        await(() -> vm.getOnSavedOrderFailed().getValue() != null);
        return vm.getOnSavedOrderFailed().getValue();
    }

    private String needed() {
        return vm.getShowRecoveryNeededDialog().getValue();
    }

    @Test
    public void payByEcNeedsTotalAndProvider() {
        start();
        // With an empty basket the total is not positive, so paying by card is refused.
        payEc();
        assertDialog(R.string.productorder_negative_or_zero);
        add();
        payEc();
        assertDialog(R.string.no_paymentserviceprovider);
        // The provider is set up after start(), so its preferences are read at payment time. The
        // card payment becomes type 10 for the full 5.0.
        psp("T1", 0, 0);
        payEc();
        assertEquals(10, pay().getPaymenttype_id());
        assertEquals(5.0, pay().getGiven(), 0);
        assertEquals(2, vm.getActivePaymentserviceprovider().getId());
        assertEquals("default", vm.getCurrentPaymentserviceproviderImpl().getServiceProviderTag());
    }

    @Test
    public void checkoutThenFailedSaveRefundsAtOnce() {
        psp("T1", 0, 0);
        start();
        add();
        payEc();
        vm.onFinishBuyBtn(false, activity);
        // Terminal T1 with card 0 leads straight to a checkout event. The event carries this
        // payment, plus a note and infos built from cash desk 7 and booth Halle.
        await(() -> vm.getOnPspCheckout().getValue() != null);
        var c = vm.getOnPspCheckout().getValue();
        assertSame(pay(), c.getPayment());
        assertEquals("Verkauf K-Nr.: 7 am Standort: Halle", c.getNote());
        assertEquals("{Standname=Halle, Kassennummer=7}", c.getInfos().toString());
        assertTrue(vm.getIsCancelPaymentAllowed().getValue());
        // With this setup a failed save refunds at once, and the error cites transaction TX and
        // the successful refund.
        failSave();
        var e = failure();
        assertTrue(pay().getRefundstatus().startsWith("SUCCESS: 5,00 EUR"));
        assertTrue(e.isWasSavedFailedOnLocalPersistence());
        assertTrue(e.getMessage().contains("ID:TX)\n \nDie Erstattung dieser Transaktion war erfolgreich."));
    }

    @Test
    public void loginFirstAndCardRefundAfterDialog() {
        // With no terminal and card set to 1, finishing first asks for a login for principal 3.
        psp(null, 1, 0);
        start();
        add();
        payEc();
        vm.onFinishBuyBtn(false, activity);
        await(() -> vm.getOnPspLogin().getValue() != null);
        assertEquals(3L, (long) vm.getOnPspLogin().getValue().getPrincipalId());
        failSave();
        // Here the refund waits for the rollback dialog: no refund status exists until
        // onRefundRollback runs.
        await(() -> vm.getShowHandleRefundRollbackDialog().getValue() != null);
        assertNull(pay().getRefundstatus());
        vm.getShowHandleRefundRollbackDialog().getValue().onRefundRollback();
        assertTrue(failure().getMessage().contains("erfolgreich.SUCCESS"));
    }

    @Test
    public void failedSaveWithoutRefundIsReported() {
        start();
        add();
        // A type 10 payment with no provider set up is reported with status null when the save
        // fails.
        vm.addPayment(5.0, 10L);
        failSave();
        assertTrue(failure().getMessage().contains("war fehlerhaft. (Status:null."));
        vm.getOnSavedOrderFailed().setValue(null);
        pay().setPaymenttransactioncode(null);
        vm.onHandlePaymentDone(vm.getProductorder(), activity);
        assertTrue(failure().isWasSavedFailedOnLocalPersistence());
    }

    @Test
    public void cancelPaymentDuringSaveWritesNothing() {
        // Any read of the given amount cancels the payment, which lets a save in progress be
        // cancelled. vm is null until start() assigns it. The expected result is an error that is
        // not a persistence failure, no productorder row, and the line still in the basket.
        CashpointOrderHolder.getInstance().setProductorder(new Productorder() {
            @Override
            public Double getGivenAmount() {
                if (vm != null) vm.cancelPayment();
                return super.getGivenAmount();
            }
        });
        start();
        add();
        vm.addPayment(5.0, 1L);
        vm.onFinishBuyBtn(false, activity);
        var e = failure();
        assertFalse(e.isWasSavedFailedOnLocalPersistence());
        assertTrue(e.getMessage().contains("Zahlung abgebrochen"));
        assertEquals("0", query("SELECT COUNT(*) FROM productorder"));
        assertEquals(1, vm.getProductorder().getOrderItems().size());
    }

    @Test
    public void recoveryIsCheckedDoneAndConfirmed() {
        psp("T1", 0, 1);
        // A pending transaction C1 for provider row 2, with recovery enabled, makes paying by card
        // ask for recovery instead of adding a payment.
        sql("INSERT INTO paymentservicetransaction VALUES (5, 'C1', NULL, NULL, 5, 'PENDING', 2)");
        start();
        add();
        payEc();
        assertTrue(needed().contains("C1"));
        assertFalse(vm.getProductorder().hasPayments());
        vm.doRecovery(activity, "C1");
        idle();
        // Recovery marks the row COMPLETED and stores the transaction code T1-C1, so a second run
        // finds nothing pending.
        assertTrue(vm.getShowRecoverySuccessDialog().getValue().contains("T1-C1"));
        assertEquals("COMPLETEDT1-C1", query("SELECT state || transactioncode FROM paymentservicetransaction"));
        vm.doRecovery(activity, "C1");
        idle();
        assertTrue(needed().startsWith("Es gibt keine"));
        // Confirming the recovery adds the 5.0 card payment.
        vm.recoverySuccessConfirmed(activity, "C1");
        assertEquals(5.0, pay().getGiven(), 0);
        vm.handleRecovery("x");
        idle();
        assertEquals("x", needed());
    }

    @Test
    public void abortRecoveryFlushesOnlyForOwnTransaction() {
        psp("T1", 0, 0);
        start();
        add();
        payEc();
        var t = new Paymentservicetransaction();
        t.setCodeinternal("C1");
        pay().setPaymentservicetransactions(java.util.List.of(t));
        // Only C1, the code attached to this payment, saves the order. It is stored with type 5,
        // the same type that SaveJobsTest sees after a flush.
        vm.abortRecovery("C2", activity);
        assertNotEquals(5, vm.getProductorder().getProductordertype_id());
        vm.abortRecovery("C1", activity);
        await(() -> query("SELECT id FROM productorder") != null);
        assertEquals("5", query("SELECT productordertype_id FROM productorder"));
    }
}
