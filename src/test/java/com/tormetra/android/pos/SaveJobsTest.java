/*
 * Follows a sale from finishBuy() into the database: the stored order, lines and payment, receipt
 * numbering, stock, preorder and container updates, and either the TSE signature or a
 * cashpointdatabylaw row. It also covers a failed write and flushing the basket. data() seeds
 * units, stock, settings, a cashbook, container 6 and preorder item 8. awaitFlushed() waits
 * because saving completes off the main thread.
 */
package com.tormetra.android.pos;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.android.pos.model.SaveOrderError;
import com.tormetra.android.pos.repository.PackingunitRepository;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Productorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import java9.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SaveJobsTest extends PosTest {

    @Before
    public void data() {
        // Brot counts as 2 of base unit 9 per piece; Ei has no base unit.
        sql("INSERT INTO packingunit (id, name, price, baseunit_id, baseunitamount) VALUES (1, 'Brot', 2.53, 9, 2), (2, 'Ei', 1, null, null)");
        // Stock at location 4 is 10 of item 9 and 5 of item 2.
        sql("INSERT INTO locationstock VALUES (4, 9, 10), (4, 2, 5)");
        sql("INSERT INTO settings VALUES ('cashrounding', '0.05'), ('onlinereceipturl', 'https://r.example'), ('customernumber', '77')");
        sql("INSERT INTO cashbook (id) VALUES (3)");
        sql("INSERT INTO selfpicker (id, group_id, active) VALUES (6, 60, 1)");
        sql("INSERT INTO preorderitem VALUES (8, 0)");
        prefs().putLong("location_id", 4).putLong("cashbook_id", 3).putLong("cashdesknumber", 2).commit();
    }

    /** Adds 2 x Brot (selfpicker 6) and 1 x Ei from preorder 8, pays 10.00 cash; total 6.06. */
    private Productorder fill() {
        add(1, 2, null);
        vm.getProductorder().getOrderItems().get(0).setSelfpicker_id(6L);
        add(2, 1, 8L);
        vm.addPayment(10d, 1L);
        idle();
        return vm.getProductorder();
    }

    private void add(long id, double quantity, Long preorder) {
        // Units are read back from the database, so their price and base unit come from data().
        Packingunit p = new PackingunitRepository(new DatabaseHelper(app)).getPackingunitById(id);
        dataManager.addProductToBasketSimple(preorder != null, p, p, 1L, p.getName(), null, quantity, null, null, null,
                0d, null, null, null, 0, preorder, activity, false, null);
    }

    private void awaitFlushed() {
        await(() -> "0".equals(vm.getBasketItemCountObs().getValue()));
        assertTrue(vm.getProductorder().isEmpty());
    }

    @Test
    public void cashSaleIsSavedAndFollowedUp() {
        start();
        Productorder o = fill();
        vm.finishBuy(activity);
        awaitFlushed();
        assertEquals(o, vm.getPrintSavedOrder().getValue());
        // The total 2 x 2.53 + 1 = 6.06 is rounded to the 0.05 cash step, so 6.05 is stored with a
        // rounding amount of 0.01.
        assertEquals("1|2|6.05|0.01", query("SELECT receiptnumber || '|' || cashdesk_id || '|' || total || '|' || roundingamount FROM productorder"));
        assertEquals("2", query("SELECT COUNT(*) FROM productorderitem WHERE productorder_id = 1"));
        assertEquals("1|10.0", query("SELECT paymenttype_id || '|' || given FROM productorder_paymenttype"));
        assertEquals("1", query("SELECT startreceiptnumber FROM cashbook"));
        assertEquals("1", query("SELECT delivered FROM preorderitem"));
        // Two Brot at 2 base units each take 4 from item 9, so 10 - 4 = 6; item 2 stays at 5.
        assertEquals("6.0,5.0", query("SELECT group_concat(stock + 0.0) FROM locationstock"));
        // The container is closed with the order's delivery date, and its group 60 is offered in
        // the dialog.
        assertEquals("0|" + o.getDeliverydate(), query("SELECT active || '|' || deliverytimestamp FROM selfpicker"));
        assertEquals(Collections.singletonList(60L), vm.getShowSelfpickerGroupsDialog().getValue());
        // Without TSE the QR code is the receipt link built from onlinereceipturl, customer number
        // 77 and the stored receiptref, and no cashpointdatabylaw row is written.
        assertEquals("https://r.example/77/" + query("SELECT receiptref FROM productorder"), vm.signageBasket.getShownQRCode());
        assertEquals("0", query("SELECT COUNT(*) FROM cashpointdatabylaw"));
    }

    @Test
    public void tseSignsSaleOrLawDataKeepsIt() {
        prefs().putBoolean("tse_used", true).commit();
        sql("INSERT INTO settings VALUES ('showqrcodemode', '3')");
        start();
        Productorder o = fill();
        // The TSE badge is shown before finishing, and the saved order then has a signature.
        await(() -> Boolean.TRUE.equals(vm.getShowTSEBadge().getValue()));
        assertTrue(vm.getSecuredWithTSE().get());
        vm.finishBuy(activity);
        awaitFlushed();
        assertTrue(vm.signageBasket.getShownQRCode().startsWith("V0;" + o.getTseserialnumber() + ";Kassenbeleg-V1;Beleg^6.05;"));
        assertNotNull(query("SELECT tsesignature FROM productorder"));
        assertEquals("0", query("SELECT COUNT(*) FROM cashpointdatabylaw"));

        // A failed transaction future marks the next sale as unsecured. Receipt 2 has no
        // signature, its number goes to cashpointdatabylaw, no QR code is shown, and the cashbook
        // start stays at 1.
        vm.getProductorder().setTransactionFuture(CompletableFuture.failedFuture(new IllegalStateException("TSE")));
        add(2, 1, null);
        vm.addPayment(1d, 1L);
        await(() -> Boolean.FALSE.equals(vm.getSecuredWithTSE().get()));
        vm.finishBuy(activity);
        awaitFlushed();
        assertNull(query("SELECT tsesignature FROM productorder WHERE receiptnumber = 2"));
        assertEquals("2", query("SELECT receiptnumber FROM cashpointdatabylaw"));
        assertNull(vm.signageBasket.getShownQRCode());
        assertEquals("1", query("SELECT startreceiptnumber FROM cashbook"));
    }

    @Test
    public void failedWriteIsReportedAndRoundingTakenOut() {
        start();
        Productorder o = fill();
        sql("DROP TABLE productorder_paymenttype");
        vm.finishBuy(activity);
        await(() -> vm.getOnSavedOrderFailed().getValue() != null);
        SaveOrderError error = vm.getOnSavedOrderFailed().getValue();
        assertTrue(error.isWasSavedFailedOnLocalPersistence());
        // The error carries the message prefix, the dropped table's name and the note that the
        // sale is removed. The rounding of 0.01 is still set right after the failure and is
        // cleared only once the main looper advances 200 ms, which restores the total of 6.06.
        assertTrue(error.getMessage().startsWith(app.getString(R.string.saved_order_failed, "")));
        assertTrue(error.getMessage().contains("productorder_paymenttype"));
        assertTrue(error.getMessage().contains("Der fehlerhafte Verkauf wird nun aus dem Warenkorb entfernt."));
        assertEquals(0.01, o.getRoundingAmount(), 0);
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertNull(o.getRoundingAmount());
        assertEquals(6.06, o.getTotal(), 0);
        // No productorder row remains, even though the failure came from a later table.
        assertEquals("0", query("SELECT COUNT(*) FROM productorder"));
    }

    @Test
    public void flushCancelsAndSavesTheWholeSale() {
        start();
        fill();
        vm.cancelPayment();
        vm.onFlushBasketBtn(activity);
        awaitFlushed();
        // A flush stores type 5 with a total of 0, one type 11 payment of 0 in place of the cash,
        // and 4 line rows whose two flags sum to 4.
        assertEquals("5|0.0", query("SELECT productordertype_id || '|' || total FROM productorder"));
        assertEquals("11|0.0|1", query("SELECT paymenttype_id || '|' || given || '|' || COUNT(*) FROM productorder_paymenttype"));
        assertEquals("4|4", query("SELECT COUNT(*) || '|' || SUM(is_canceled + is_cancelingitem) FROM productorderitem"));
        // The container is deactivated without a delivery timestamp, and the preorder stays
        // undelivered.
        assertEquals("0", query("SELECT active FROM selfpicker WHERE deliverytimestamp IS NULL"));
        assertEquals("0", query("SELECT delivered FROM preorderitem"));
    }
}
