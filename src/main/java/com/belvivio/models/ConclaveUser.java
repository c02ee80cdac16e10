/*
 * Describes a user: username, ID, names, contact flag, public media cert, organisation, avatar URL
 * and event attendance. getUserIconDrawable picks an icon from three sources. It returns a cached
 * avatar when Cache has one for the avatar URL. Otherwise it returns a round letter icon and
 * starts a background download that fills the cache, so a later call gets the picture. Equality
 * and hash codes depend only on the user ID.
 */
package com.belvivio.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;

import com.amulyakhare.textdrawable.TextDrawable;
import com.belvivio.Cache;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.R;

import java.io.Serializable;
import java.net.URL;

public class ConclaveUser implements Serializable {

    private String username = "";
    private String userID = "";
    private String firstName = "";
    private String lastName = "";
    private boolean isContact;
    private byte[] publicMediaCert;
    private String orgID = "";
    private String orgName = "";
    private String avatarUrl = "";

    private boolean attendingEvent = false;

    public ConclaveUser(String username, String userID, String firstName, String lastName, boolean isContact,
                        byte[] publicMediaCert, String orgID, String orgName) {
        this.username = username;
        this.userID = userID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.isContact = isContact;
        this.publicMediaCert = publicMediaCert;
        this.orgID = orgID;
        this.orgName = orgName;
    }

    /**
     * Sets orgID and orgName to null rather than the "" field defaults, so getOrgID and getOrgName
     * return null for users built this way.
     */
    public ConclaveUser(String username, String userID, String firstName, String lastName) {
        this.username = username;
        this.userID = userID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.isContact = false;
        this.publicMediaCert = null;
        this.orgID = null;
        this.orgName = null;
    }

    public String getUsername() {
        return this.username;
    }

    public String getUserID() {
        return this.userID;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    /**
     * Joins the names with a space before escaping, so a null name shows up as the text "null" in
     * the result.
     */
    public String getFullName() {
        return Html.escapeHtml(this.firstName + " " + this.lastName);
    }

    public boolean isContact() {
        return this.isContact;
    }

    public byte[] getPublicMediaCert() { return this.publicMediaCert; }

    public String getOrgID() { return this.orgID; }

    public String getOrgName() { return this.orgName; }

    public void setIsContact(boolean isContact) { this.isContact = isContact; }

    public void setAttendingEvent(boolean attending) { this.attendingEvent = attending; }

    public boolean isAttendingEvent() { return this.attendingEvent; }

    public void setAvatarUrl(String url) { this.avatarUrl = url; }

    public String getAvatarUrl() { return this.avatarUrl; }

    public Drawable getUserIconDrawable() {
       // R.color.conclave_accent is a colour resource ID; the overload below turns it into a
       // colour.
       return getUserIconDrawable(R.color.conclave_accent);
    }

    // with recall[0] set, the avatar is downloaded and cached; otherwise a cached avatar or a letter icon is returned
    public Drawable getUserIconDrawable(final int iconColor, Boolean ... recall) {
        Drawable orgDrawable;

        // Opens the avatar URL twice and decodes each stream into a circular bitmap. One becomes
        // the returned drawable, and the other is stored in Cache under the avatar URL. Any
        // exception, such as an empty or malformed URL or a failed download, falls through to the
        // letter icon below.
        if (recall.length > 0 && recall[0]) {
            try {
                URL picUrl =  new URL(this.avatarUrl);
                orgDrawable = new BitmapDrawable(ConclaveMainActivity.getAppContext().getResources(),
                        MiscUtils.getCircleBitmap(BitmapFactory.decodeStream(picUrl.openConnection().getInputStream())));
                Bitmap picToSave = MiscUtils.getCircleBitmap(BitmapFactory.decodeStream(picUrl.openConnection().getInputStream()));
                Cache.addAvatar(null, this.avatarUrl, picToSave);
                return orgDrawable;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // iconColor is a resource ID, and this resolves it to a colour through the application
        // context.
        int color = ConclaveMainActivity.getAppContext().getResources().getColor(iconColor);

        // The letter is the upper-cased first character of the first name; an empty first name
        // throws StringIndexOutOfBoundsException.
        orgDrawable = TextDrawable.builder()
                .buildRound(String.valueOf(this.getFirstName().toUpperCase().charAt(0)), color);

        // Example: with a non-empty URL and no cached avatar, the first call (no recall argument)
        // returns the letter icon and schedules a download. Once the download is cached, the next
        // call finds the cache entry and returns the picture.
        if (!MiscUtils.isEmpty(this.avatarUrl)) {
            if (Cache.getAvatar(ConclaveMainActivity.getAppContext(), this.avatarUrl) != null) {
                orgDrawable = Cache.getAvatar(ConclaveMainActivity.getAppContext(), this.avatarUrl);
            } else {
                // The background call passes true, so if it fails it reaches this point with
                // recall set and schedules no further download. Its returned drawable is
                // discarded, and only the cache entry it adds has any effect.
                if (recall.length == 0) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            getUserIconDrawable(iconColor, true);
                        }
                    });
                }
            }
        }

        return orgDrawable;
    }

    /**
     * Does not depend on the user: returns a dark grey round check-mark icon, used to show a
     * selected state.
     */
    public TextDrawable getUserIconChecked() {
        int color = Color.DKGRAY;

        TextDrawable checkDrawable = TextDrawable.builder()
                .buildRound("✓", color);
        return checkDrawable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConclaveUser that = (ConclaveUser) o;

        return !(userID != null ? !userID.equals(that.userID) : that.userID != null);
    }

    @Override
    public int hashCode() {
        return userID != null ? userID.hashCode() : 0;
    }
}
