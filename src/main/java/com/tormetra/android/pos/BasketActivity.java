/*
 * Start activity. It creates the Dagger component, takes the basket view model from it and
 * initialises the model with itself.
 */
package com.tormetra.android.pos;

import android.app.Activity;
import android.os.Bundle;

import com.tormetra.android.pos.viewmodel.BasketViewModel;

/** The start screen: builds the object graph and starts the basket's view model. */
public class BasketActivity extends Activity {

    private BasketViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new component, and with it new singletons, is built on every onCreate, including when
        // the activity is recreated.
        viewModel = DaggerAppComponent.factory().create(getApplication()).basketViewModel();
        // Runs after the field is set, so getViewModel already returns the model while init runs.
        viewModel.init(this);
    }

    public BasketViewModel getViewModel() {
        return viewModel;
    }
}
