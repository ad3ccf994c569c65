/*
 * Dagger root component. Each factory call builds one graph with the Application bound into it,
 * and that graph hands out its singleton-scoped basket view model and DataManager.
 */
package com.tormetra.android.pos;

import android.app.Application;

import com.tormetra.android.pos.viewmodel.BasketViewModel;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    BasketViewModel basketViewModel();

    /** The product screen adds its lines to the basket through it. */
    DataManager dataManager();

    @Component.Factory
    interface Factory {
        /**
         * The Application passed here is what AppModule and the injected constructors receive.
         */
        AppComponent create(@BindsInstance Application application);
    }
}
