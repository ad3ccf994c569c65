/*
 * Dagger module that supplies the currency NumberFormat, built from the Application's current
 * resource configuration.
 */
package com.tormetra.android.pos;

import android.app.Application;

import com.tormetra.android.pos.util.WiposUtils;

import java.text.NumberFormat;

import dagger.Module;
import dagger.Provides;

/** Provides what has no @Inject constructor: the currency formatter. */
@Module
public class AppModule {

    @Provides
    static NumberFormat currencyFormatter(Application application) {
        // The provider is not scoped, so each injection builds a new formatter from the
        // configuration at that moment.
        return WiposUtils.getCurrencyFormatter(application.getResources().getConfiguration());
    }
}
