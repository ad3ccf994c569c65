/*
 * Pairs each of two business case constants with a fixed numeric id that getId returns.
 */
package com.tormetra.base.pojo.system;

public enum Businesscasetype {
    MEHRZWECKGUTSCHEINEINLOESUNG(2L),
    EINZWECKGUTSCHEINEINLOESUNG(3L);

    private final long id;

    Businesscasetype(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
