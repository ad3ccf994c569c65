/*
 * Launches the basket screen on the order that PosTest has reset and checks the empty state: no
 * finish or flush button, change of exactly zero, and an item count of the text 0.
 */
package com.tormetra.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BasketActivityTest extends PosTest {

    @Test
    public void startShowsAnEmptyBasket() {
        start();
        assertFalse(vm.getShowFinishBuyBtn().getValue());
        assertEquals(0d, vm.getChangeObs().getValue(), 0d);
        assertFalse(vm.getShowFlushBasketBtn().getValue());
        assertEquals("0", vm.getBasketItemCountObs().getValue());
    }
}
