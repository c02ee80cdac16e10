/*
 * Describes a member of an organisation: username, names, admin flag, base and organisation user
 * IDs, and whether the member is a contact. For display it builds a round icon showing the
 * member's initial.
 */
package com.belvivio.models;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

public class ConclaveOrgMember {

    private String username = "";
    private String firstname = "";
    private String lastname = "";
    private String baseUserID = "";
    private String orgUserID = "";
    private boolean orgAdmin = false;
    private boolean isContact = false;

    public ConclaveOrgMember(String username, String firstName, String lastName, boolean isAdmin, String userID, String orgUserID, boolean isContact) {
        this.username = username;
        this.firstname = firstName;
        this.lastname = lastName;
        this.orgAdmin = isAdmin;
        this.baseUserID = userID;
        this.orgUserID = orgUserID;
        this.isContact = isContact;
    }

    public String getUsername() {
        return this.username;
    }

    public String getFirstname() {
        return this.firstname;
    }

    public String getLastname() {
        return this.lastname;
    }

    public boolean isOrgAdmin() {
        return this.orgAdmin;
    }

    public String getBaseUserID() { return this.baseUserID; }

    public String getOrgUserID() { return this.orgUserID; }

    /**
     * The colour comes from ColorGenerator.MATERIAL keyed on the org user ID, so a member gets the
     * same colour on every call. The letter is the upper-cased first character of the first name,
     * so an empty first name throws StringIndexOutOfBoundsException.
     */
    public TextDrawable getUserIconDrawable() {
        int color1 = ColorGenerator.MATERIAL.getColor(this.getOrgUserID());

        TextDrawable drawable1 = TextDrawable.builder()
                .buildRound(String.valueOf(this.getFirstname().toUpperCase().charAt(0)), color1);
        return drawable1;
    }

    public boolean isContact() { return this.isContact; }
    public void setIsContact(boolean isContact) { this.isContact = isContact; }
}
