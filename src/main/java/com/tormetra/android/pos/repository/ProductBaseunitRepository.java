/*
 * Injectable, singleton-scoped class with no fields and no methods beyond its empty constructor.
 */
package com.tormetra.android.pos.repository;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ProductBaseunitRepository {

    @Inject
    public ProductBaseunitRepository() {
    }
}
