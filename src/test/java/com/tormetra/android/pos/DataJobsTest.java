/*
 * Checks the view model's lookups against rows inserted with sql(): the active payment types of a
 * booth, packing unit and container lookups, offer and product name texts, and open container
 * groups along with their deletion.
 */
package com.tormetra.android.pos;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tormetra.base.pojo.Productorderitem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest extends PosTest {

    private Productorderitem line(long packingunitId) {
        Productorderitem line = new Productorderitem();
        line.setPackingunit_id(packingunitId);
        return line;
    }

    @Test
    public void activePaymenttypesAreTheBoothsById() {
        prefs().putLong("booth_id", 5).commit();
        // Only the rows for booth 5 count, so type 8, which is listed for booth 6, is left out;
        // the result is keyed by type id.
        sql("INSERT INTO boothconfig_paymenttype VALUES (5, 1), (5, 10), (6, 8)");
        var types = start().getActivePaymenttypes();
        assertEquals(2, types.size());
        assertEquals("Bar", types.get(1).getDescription());
        assertEquals("EC-Karte", types.get(10).getDescription());
    }

    @Test
    public void lookupsAndOfferText() {
        sql("INSERT INTO packingunit (id, name) VALUES (3, 'Kiste')");
        sql("INSERT INTO offer VALUES (4, 'Aktion')");
        sql("INSERT INTO selfpicker VALUES (7, 2, 'B7', 0.5, 1, NULL)");
        start();
        assertEquals("Kiste", vm.getPackingunitname(3));
        assertEquals("B7", vm.getSelfpicker(7L).getBoxnumber());
        Productorderitem line = line(3);
        line.setUnitprice(1.5);
        // Without an offer id the text is empty. With offer 4 it joins the offer name, the unit
        // price and the unit name.
        assertEquals("", vm.getOfferText(line));
        line.setOffer_id(4L);
        assertEquals("Aktion: 1,50\u00a0€/Kiste", vm.getOfferText(line));
    }

    @Test
    public void productnameFromVisibleItemThenHiddenAndKept() {
        sql("INSERT INTO productviewgroupitem VALUES (1, 'Alt', 4, 0), (2, 'Birne', 4, 1), (3, 'Apfel', 3, 0)");
        start();
        // Of the two rows for unit 4, the one whose last column is 1 names the product. Unit 3 has
        // only a row with 0 and still gets its label.
        assertEquals("Birne", vm.getProductname(line(4)));
        Productorderitem line = line(3);
        assertEquals("Apfel", vm.getProductname(line));
        // The same line object keeps the name Apfel after the label changes, so the first lookup
        // is not repeated.
        sql("UPDATE productviewgroupitem SET label = 'Neu'");
        assertEquals("Apfel", vm.getProductname(line));
    }

    @Test
    public void openSelfpickerGroupsAreReportedAndDeleted() {
        sql("INSERT INTO selfpicker VALUES (1, 1, 'A1', 0.25, 1, NULL), (2, 1, 'A2', 1, 0, 9),"
                + " (3, 2, 'C', 1, 1, 9), (4, 2, 'D', 1, 0, NULL), (5, 3, 'E', 1, 1, NULL)");
        start();
        // Only A1 is open, being active with no delivery timestamp. Deleting groups 1 and 2
        // removes their active rows 1 and 3, whether or not they have a timestamp, which leaves 2,
        // 4 and 5.
        assertNull(vm.getSelfpickerGroupNotCompletedMessage(asList(2L, 4L)));
        assertEquals("Für diesen Kunden sind noch Behälter offen:\nBehälter-Nr.: A1, Tara: 0,250 kg\n"
                + "Wollen Sie diese Behälter löschen?", vm.getSelfpickerGroupNotCompletedMessage(asList(1L, 2L)));
        vm.deleteActiveSelfpickerByGroupId(asList(1L, 2L));
        assertEquals("2,4,5", query("SELECT group_concat(id) FROM (SELECT id FROM selfpicker ORDER BY id)"));
        assertNull(vm.getSelfpickerGroupNotCompletedMessage(asList(1L, 2L)));
    }
}
