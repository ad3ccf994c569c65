/*
 * Mutable settings of a payment service provider: its type, its principal, its name, its terminal
 * id and two capability flags. Ids are primitive and read 0 when unset, while the principal link
 * is nullable.
 */
package com.tormetra.base.pojo;

public class Paymentserviceprovider {

    private long id;
    private long type_id;
    /**
     * A nullable link to Principal.id; it stays null until it is set.
     */
    private Long principal_id;
    private String name;
    // The card terminal the provider is set up with; the terminal counts as logged in while it is set.
    private String terminalid;
    /**
     * Both capability flags are plain booleans, so a provider that was never configured reports
     * neither needing a card for refunds nor supporting recovery.
     */
    private boolean needscardforrefund;
    private boolean supportsrecovery;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getType_id() {
        return type_id;
    }

    public void setType_id(long type_id) {
        this.type_id = type_id;
    }

    public Long getPrincipal_id() {
        return principal_id;
    }

    public void setPrincipal_id(Long principal_id) {
        this.principal_id = principal_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTerminalid() {
        return terminalid;
    }

    public void setTerminalid(String terminalid) {
        this.terminalid = terminalid;
    }

    public boolean isNeedscardforrefund() {
        return needscardforrefund;
    }

    public void setNeedscardforrefund(boolean needscardforrefund) {
        this.needscardforrefund = needscardforrefund;
    }

    public boolean isSupportsrecovery() {
        return supportsrecovery;
    }

    public void setSupportsrecovery(boolean supportsrecovery) {
        this.supportsrecovery = supportsrecovery;
    }
}
