/*
 * Pairs an account nickname with an account ID, plus a flag for whether the account can be added
 * to an organisation; the flag is false until setCanBeAddedToOrg is called.
 */
package com.belvivio.models;

public class ConclaveDevice {

    private String accountNickname;
    private String accountID;
    private boolean canBeAddedToOrg;

    public ConclaveDevice(String accountNickname, String accountID) {
        this.accountNickname = accountNickname;
        this.accountID = accountID;
    }

    public String getAccountNickname() { return this.accountNickname; }
    public String getAccountID() { return this.accountID; }

    public boolean canBeAddedToOrg() { return this.canBeAddedToOrg; }
    public void setCanBeAddedToOrg(boolean status) { this.canBeAddedToOrg = status; }

}
