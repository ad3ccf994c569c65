/*
 * resetBasket() clears the shared order holder before each test, and the @Before methods of
 * subclasses run after it. start() launches BasketActivity through Robolectric, takes its view
 * model, and builds a DataManager from a new Dagger component. sql(), query() and prefs() reach
 * the database and the default shared preferences that the tests seed.
 */
package com.tormetra.android.pos;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.tormetra.android.pos.dao.DatabaseHelper;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.viewmodel.BasketViewModel;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does; master data goes in through DatabaseHelper. */
public abstract class PosTest {

    protected Application app;
    protected BasketActivity activity;
    protected BasketViewModel vm;
    protected DataManager dataManager;

    @Before
    public void resetBasket() {
        app = RuntimeEnvironment.getApplication();
        // The holder comes from getInstance(), so without this reset one test's basket would carry
        // over into the next.
        CashpointOrderHolder.getInstance().setProductorder(null);
    }

    protected BasketViewModel start() {
        // setup() runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(BasketActivity.class).setup().get();
        vm = activity.getViewModel();
        dataManager = DaggerAppComponent.factory().create(app).dataManager();
        idle();
        return vm;
    }

    protected void sql(String statement, Object... args) {
        // A new helper is opened for each call and closed afterwards; args bind to ? placeholders
        // in the statement.
        try (DatabaseHelper helper = new DatabaseHelper(app)) {
            helper.getWritableDatabase().execSQL(statement, args);
        }
    }

    protected String query(String sql, String... args) {
        try (DatabaseHelper helper = new DatabaseHelper(app); Cursor c = helper.getReadableDatabase().rawQuery(sql, args)) {
            // Returns the first column of the first row, or null when the query returns no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Callers must commit() the editor for the values to apply.
     */
    protected SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits for work on other threads, running the main looper meanwhile. */
    protected void await(BooleanSupplier done) {
        // Polls every 10 ms for up to 5 seconds, idling the main looper on each pass so that
        // results posted from background threads arrive. A final idle runs any posts made after
        // the condition turned true.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
