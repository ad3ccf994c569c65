/*
 * Exposes two licence settings by reading them through the injected SettingsDao; nothing is cached
 * here, so each call reads the current value.
 */
package com.tormetra.android.pos.repository;

import com.tormetra.android.pos.dao.SettingsDao;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LicenceRepository {

    private final SettingsDao settingsDao;

    @Inject
    public LicenceRepository(SettingsDao settingsDao) {
        this.settingsDao = settingsDao;
    }

    /** The licensee's customer number (settings key "customernumber"), null when unset. */
    public String getCustomerNumber() {
        return settingsDao.getValue("customernumber");
    }

    /** The base address of the online receipts, null when unset. */
    public String getOnlineReceiptUrl() {
        // Unlike the customer number, this value is read through a dedicated SettingsDao method
        // rather than by key.
        return settingsDao.getOnlineReceiptUrl();
    }
}
