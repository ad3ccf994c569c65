package com.tormetra.android.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.viewmodel.BasketViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BasketActivityTest {

    @Test
    public void startShowsAnEmptyBasket() {
        CashpointOrderHolder.getInstance().setProductorder(null);
        BasketViewModel viewModel = Robolectric.buildActivity(BasketActivity.class).setup().get().getViewModel();
        ShadowLooper.idleMainLooper();
        assertFalse(viewModel.getShowFinishBuyBtn().getValue());
        assertEquals(0d, viewModel.getChangeObs().getValue(), 0d);
        assertFalse(viewModel.getShowFlushBasketBtn().getValue());
        assertEquals("0", viewModel.getBasketItemCountObs().getValue());
    }
}
