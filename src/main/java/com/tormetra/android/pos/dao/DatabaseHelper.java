/*
 * Opens the app's SQLite file through SQLiteOpenHelper. On first creation it runs a fixed list of
 * statements that builds every table and seeds the payment types. Other classes such as
 * SettingsDao take the readable or writable database from this singleton, so one helper serves the
 * whole graph.
 */
package com.tormetra.android.pos.dao;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The app's local store. Master data arrives from the back office's sync; the only rows created
 * here are the payment types that the basket books by id.
 */
@Singleton
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name inside the app's database directory; another name opens a separate, empty
     * database.
     */
    private static final String DATABASE_NAME = "pos.db";
    /**
     * SQLiteOpenHelper stores this number in the file. A higher value on an existing file calls
     * onUpgrade instead of onCreate, so SCHEMA runs only when the file is created.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Executed in array order, so the payment type insert must stay after its table. Apart from
     * primary keys there are no constraints, so link tables such as boothconfig_paymenttype and
     * locationstock accept duplicate rows. Flags are INTEGER columns because SQLite has no boolean
     * type.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE paymenttype (id INTEGER PRIMARY KEY, description TEXT)",
            "CREATE TABLE booth (id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE boothconfig (booth_id INTEGER PRIMARY KEY, noncashpaymentallowed INTEGER)",
            "CREATE TABLE boothconfig_paymenttype (booth_id INTEGER, paymenttype_id INTEGER)",
            "CREATE TABLE principal (id INTEGER PRIMARY KEY, booth_id INTEGER)",
            "CREATE TABLE product (id INTEGER PRIMARY KEY, name TEXT)",
            "CREATE TABLE packingunit (id INTEGER PRIMARY KEY, name TEXT, product_id INTEGER, businesscasetype_id INTEGER,"
                    + " price REAL, baseunit_id INTEGER, baseunitamount REAL)",
            "CREATE TABLE productviewgroupitem (id INTEGER PRIMARY KEY, label TEXT, packingunit_id INTEGER, visible INTEGER)",
            "CREATE TABLE offer (id INTEGER PRIMARY KEY, description TEXT)",
            "CREATE TABLE selfpicker (id INTEGER PRIMARY KEY, group_id INTEGER, boxnumber TEXT, tare REAL, active INTEGER,"
                    + " deliverytimestamp INTEGER)",
            "CREATE TABLE preorderitem (id INTEGER PRIMARY KEY, delivered INTEGER)",
            "CREATE TABLE locationstock (location_id INTEGER, packingunit_id INTEGER, stock REAL)",
            "CREATE TABLE cashbook (id INTEGER PRIMARY KEY, startreceiptnumber INTEGER)",
            "CREATE TABLE paymentserviceprovider (id INTEGER PRIMARY KEY, type_id INTEGER, principal_id INTEGER, name TEXT,"
                    + " terminalid TEXT, needscardforrefund INTEGER, supportsrecovery INTEGER)",
            "CREATE TABLE paymentservicetransaction (id INTEGER PRIMARY KEY, codeinternal TEXT, transactioncode TEXT,"
                    + " productorder_id INTEGER, amount REAL, state TEXT, paymentserviceprovider_id INTEGER)",
            "CREATE TABLE productorder (id INTEGER PRIMARY KEY, receiptnumber INTEGER, receiptref TEXT, productordertype_id INTEGER,"
                    + " creator_person_id INTEGER, cashdesk_id INTEGER, deliverydate INTEGER, total REAL, roundingamount REAL,"
                    + " tsetransactionnumber INTEGER, tsesignaturecounter INTEGER, tsesignature TEXT, tseserialnumber TEXT,"
                    + " tsestart INTEGER, tsefinish INTEGER)",
            "CREATE TABLE productorderitem (id INTEGER PRIMARY KEY, productorder_id INTEGER, packingunit_id INTEGER,"
                    + " businesscasetype_id INTEGER, productname TEXT, quantity REAL, unitprice REAL, price REAL,"
                    + " discountvalue REAL, roundingvalue REAL, is_canceled INTEGER, is_cancelingitem INTEGER,"
                    + " voucherid TEXT, vouchercode TEXT)",
            "CREATE TABLE productorder_paymenttype (id INTEGER PRIMARY KEY, productorder_id INTEGER, paymenttype_id INTEGER,"
                    + " given REAL, paymenttransactioncode TEXT, refundstatus TEXT)",
            "CREATE TABLE productorderloyalty (id INTEGER PRIMARY KEY, productorder_id INTEGER, cardid TEXT, coins INTEGER,"
                    + " state INTEGER, lasterror TEXT, cashdesk_id INTEGER, receiptnumber INTEGER)",
            "CREATE TABLE productordercoupon (id INTEGER PRIMARY KEY, productorder_id INTEGER, couponid TEXT, couponcode TEXT,"
                    + " couponorigin INTEGER, value REAL, lasterror TEXT)",
            "CREATE TABLE cashpointdatabylaw (id INTEGER PRIMARY KEY, productorder_id INTEGER, receiptnumber INTEGER, data TEXT)",
            "INSERT INTO paymenttype (id, description) VALUES (1, 'Bar'), (8, 'Gutschein'), (10, 'EC-Karte'), (11, 'Storno')"
    };

    @Inject
    public DatabaseHelper(Application application) {
        // A null factory gives the default cursor. The file is not opened here but on the first
        // getReadableDatabase or getWritableDatabase call.
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper wraps onCreate in a transaction, so a failing statement leaves no
        // partial schema and creation is tried again on the next open.
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    /**
     * Runs when DATABASE_VERSION exceeds the stored version. With this body the stored version is
     * still raised and the existing tables stay as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
