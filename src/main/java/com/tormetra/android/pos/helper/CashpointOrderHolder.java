/*
 * Process-wide singleton holding two values that any thread may read and write. Volatile makes
 * each write visible to other threads at once, but a read followed by a write is not atomic.
 */
package com.tormetra.android.pos.helper;

import com.tormetra.base.pojo.Productorder;

/**
 * Holds, for the whole app, the order of the current basket and the id of a product view item
 * parked for after the next refresh of the basket.
 */
public class CashpointOrderHolder {

    /**
     * Created eagerly when the class is loaded.
     */
    private static final CashpointOrderHolder INSTANCE = new CashpointOrderHolder();

    private volatile Productorder productorder;
    /**
     * Null means no product view item is parked.
     */
    private volatile Long pendingNewProductviewgroupitemId;

    private CashpointOrderHolder() {
    }

    public static CashpointOrderHolder getInstance() {
        return INSTANCE;
    }

    public Productorder getProductorder() {
        return productorder;
    }

    public void setProductorder(Productorder productorder) {
        this.productorder = productorder;
    }

    public Long getPendingNewProductviewgroupitemId() {
        return pendingNewProductviewgroupitemId;
    }

    public void setPendingNewProductviewgroupitemId(Long pendingNewProductviewgroupitemId) {
        this.pendingNewProductviewgroupitemId = pendingNewProductviewgroupitemId;
    }
}
