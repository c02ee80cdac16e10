/*
 * Gathers codes and text shared by several screens: integer codes for organization-management
 * options and drawer navigation, dialog strings, Android permission names, sort query suffixes,
 * progress messages and string keys. The two drawer factories switch on a KEY_ string, configure a
 * MaterialDrawer item with a name, a tinted icon and the matching NAV_ identifier, make it
 * non-selectable, and give it white text when MiscUtils reports a dark theme.
 * getPresentableViewingState turns one of the three encryption-level keys into a label, and
 * getSortingType picks one of the four sort suffixes from two flags.
 */
package com.belvivio.utilities;

import android.content.Context;
import android.graphics.Color;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.octicons_typeface_library.Octicons;
import com.sygnul.sygnul.R;

/**
 * This class contains constant values used by several classes in Conclave.
 */
public class Constants
{
    /**
     * These three codes equal the positions of their labels in managementOptions, so a chosen
     * index can be compared with them directly: index 1 is "Invite User to Organization" and
     * matches orgMgmtInvite.
     */
    public static final int orgMgmtRename = 0;
    public static final int orgMgmtInvite = 1;
    public static final int orgMgmtOther = 2;
    public static final int orgNameMinLength = 4;
    /**
     * Each NAV_ value is the identifier given to exactly one drawer item built below; 8 is not
     * assigned to any of them.
     */
    public static final int NAV_ALL_STUFF = 0;
    public static final int NAV_FILES = 1;
    public static final int NAV_CONTACTS = 2;
    public static final int NAV_SETTINGS = 3;
    public static final int NAV_SUPPORT = 4;
    public static final int NAV_LOGOUT = 5;
    public static final int NAV_NEW_DEVICE = 6;
    public static final int NAV_SHARED_WITH_ME = 7;
    public static final int NAV_MANAGE_DEVICE = 9;
    public static final int NAV_PERSONAL_BILLING = 10;
    public static final int NAV_MESSAGES = 11;
    public static final int NAV_FAQ = 12;
    public static final int NAV_INVITE = 13;
    public static final int NAV_CHANNELS = 14;
    public static final int NAV_EVENTS = 15;
    public static final int NAV_BROADCASTS = 16;
    public static final int NAV_CHATS = 17;
    /**
     * The ACCOUNT_ codes reuse 10 to 12, the same numbers as NAV_PERSONAL_BILLING, NAV_MESSAGES
     * and NAV_FAQ, so which meaning applies depends on where the number is read.
     */
    public static final int ACCOUNT_ADD = 10;
    public static final int ACCOUNT_MANAGE = 11;
    public static final int ACCOUNT_BASE_ACCOUNT = 12;
    public static final int NEW_USER_GOAL = 1;
    public static final int NOTIFICATION_DEVICE = 3;

    public static String DEV_MGMT = "Device Management";
    public static String DEV_MGMT_MSG = "Managing your devices requires you to enter your password:";
    /**
     * The embedded "\n\n" sequences split this prompt into three paragraphs when shown as dialog
     * text.
     */
    public static String DEV_MGMT_ORG = "Adding a new device to your account must be done from Personal Mode.\n\nOnce the device has been added, you may then grant the new device access to this organization.\n\nWould you like to be redirected to Personal Mode now?";
    public static String DEV_ADD_SUCCESS = "Your device was successfully added, and you should be able to use it as soon as it finishes registering!";

    public static final int thumbnailDim = 200;

    /**
     * Android Manifest permission names collected in one array so they can be handled as a group.
     */
    public static final String smsPermissions[] = new String[]{android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.RECEIVE_SMS,
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.BROADCAST_SMS};

    /**
     * Order matters: the orgMgmt codes above are the indices of these labels.
     */
    public static final CharSequence managementOptions[] = new CharSequence[]{"Rename Organization", "Invite User to Organization", "Other"};

    /**
     * Switches on the level key; "topSecret" gives "Top Secret Mode", while any key other than the
     * three cases keeps the "Normal Mode" default set before the switch. A null argument makes the
     * string switch throw NullPointerException.
     */
    public static String getPresentableViewingState( String encryptionLevel ) {
        String text = "Normal Mode";
        switch (encryptionLevel) {
            case KEY_UNCLASS:
                text = "Normal Mode";
                break;
            case KEY_SECRET:
                text = "Secret Mode";
                break;
            case KEY_TOP_SECRET:
                text = "Top Secret Mode";
                break;
        }
        return text;
    }

    /**
     * Each non-empty suffix starts with "?", so it supplies the whole query string of whatever it
     * is appended to, and the descending time variant joins both parameters with "&".
     */
    public static final String sortAlphabeticalAscending = "";
    public static final String sortAlphabeticalDescending = "?desc=true";
    public static final String sortChronologicalAscending = "?sort=time";
    public static final String sortChronologicalDescending = "?sort=time&desc=true";

    /**
     * Picks by time first and then direction; for example sortByTime true and descending true
     * returns "?sort=time&desc=true", and both false returns sortAlphabeticalAscending.
     */
    public static String getSortingType( boolean sortByTime, boolean descending ) {
        if (sortByTime) {
            if (descending) {
                return sortChronologicalDescending;
            } else {
                return sortChronologicalAscending;
            }
        } else {
            if (descending) {
                return sortAlphabeticalDescending;
            } else {
                return sortAlphabeticalAscending;
            }
        }
    }

    /**
     * Ten progress messages, indices 0 to 9; the later entries add a fact after a blank line under
     * the same "Encrypting attachment..." heading.
     */
    public static final String encryptionPhrases[] =
            new String[]{"Performing encryption wizardry...", "Casting complex encryption spell...",
                    "Invoking magical encryption powers...", "Encrypting and sending attachment...", "Encrypting attachment...",
                    "Encrypting attachment...\n\nDid you know that a bear can outrun a horse?",
                    "Encrypting attachment...\n\nDid you know that alligators don't have a definitive lifespan?",
                    "Encrypting attachment...\n\nDid you know that kangaroos can't step or hop backwards?",
                    "Encrypting attachment...\n\nDid you know that all of the planets in our solar system can fit side by side " +
                            "in the space between Earth and the Moon?",
                    "Encrypting attachment...\n\nDid you know that there are more trees on Earth than stars in the Milky Way?"};


    /**
     * The KEY_ constants serve as case labels in the switches of this class, so they must stay
     * final and set by string literals, which Java requires for switch labels.
     */
    public static final String KEY_CONTACTS = "contacts";
    public static final String KEY_MESSAGES = "messages";

    public static final String KEY_MANAGE_DEVICE = "devices";
    public static final String KEY_NEW_DEVICE = "adddevice";
    public static final String KEY_PERSONAL_BILLING = "billing";

    public static final String KEY_DEFAULT_CAMERA = "keyDefaultCamera";

    public static final String KEY_SUPPORT = "feedback";
    public static final String KEY_FAQ = "faq";
    public static final String KEY_INVITE = "invite";

    /**
     * The three encryption-level keys recognised by getPresentableViewingState.
     */
    public static final String KEY_UNCLASS = "unclassified";
    public static final String KEY_SECRET = "secret";
    public static final String KEY_TOP_SECRET = "topSecret";
    public static final String KEY_CHANNELS = "channels";
    public static final String KEY_EVENTS = "events";
    public static final String KEY_BROADCASTS = "broadcasts";
    public static final String KEY_CHATS = "chats";
    public static final String KEY_ALL_STUFF = "allstuff";
    public static final String KEY_FILES = "files";
    public static final String KEY_SHARED = "shared";
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_LOGOUT = "logout";

    /**
     * Handles eight keys: all stuff, files, shared, broadcasts, chats, events, messages and
     * channels. Any other key falls through the switch and returns a PrimaryDrawerItem with no
     * name, icon or identifier set, and a null key throws NullPointerException from the string
     * switch.
     */
    public static PrimaryDrawerItem getPrimaryDrawerItem( String type, Context context ) {
        PrimaryDrawerItem newItem = new PrimaryDrawerItem();

        // The chained with* calls configure newItem itself; item only holds the chain's result so
        // withSelectable can be called on it, and newItem is what gets returned.
        IDrawerItem item;

        switch (type) {
            case KEY_ALL_STUFF:
                // Some labels are literal strings and others come from string resources through
                // R.string; every icon is tinted with the same icon_tint color.
                item = (newItem.withName("All Stuff").withIcon(new IconicsDrawable(context,
                        Octicons.Icon.oct_file_submodule).colorRes(R.color.icon_tint)).withIdentifier(NAV_ALL_STUFF));
                // Marked non-selectable so clicking the entry does not leave it highlighted as the
                // current selection in the drawer.
                item.withSelectable(false);
                break;
            case KEY_FILES:
                item = (newItem.withName(R.string.my_stuff).withIcon(new IconicsDrawable(context,
                        Octicons.Icon.oct_file_directory).colorRes(R.color.icon_tint)).withIdentifier(NAV_FILES));
                item.withSelectable(false);
                break;
            case KEY_SHARED:
                item = (newItem.withName(R.string.shared_with_me).withIcon(new IconicsDrawable(context,
                        Octicons.Icon.oct_file_symlink_directory).colorRes(R.color.icon_tint)).withIdentifier(NAV_SHARED_WITH_ME));
                item.withSelectable(false);
                break;
            case KEY_BROADCASTS:
                item = (newItem.withName("Broadcasts").withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_rss).colorRes(R.color.icon_tint)).withIdentifier(NAV_BROADCASTS));
                item.withSelectable(false);
                break;
            case KEY_CHATS:
                item = (newItem.withName("Chats").withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_comment_multiple_outline).colorRes(R.color.icon_tint)).withIdentifier(NAV_CHATS));
                item.withSelectable(false);
                break;
            case KEY_EVENTS:
                item = (newItem.withName("Upcoming Events").withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_calendar_clock).colorRes(R.color.icon_tint)).withIdentifier(NAV_EVENTS));
                item.withSelectable(false);
                break;
            case KEY_MESSAGES:
                item = (newItem.withName("Messages").withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_email_secure).colorRes(R.color.icon_tint)).withIdentifier(NAV_MESSAGES));
                item.withSelectable(false);
                break;
            case KEY_CHANNELS:
                item = (newItem.withName("Channels").withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_hexagon_multiple).colorRes(R.color.icon_tint)).withIdentifier(NAV_CHANNELS));
                item.withSelectable(false);
                break;
        }

        // Checked after the switch, so the white text is applied even to an item whose key matched
        // no case.
        if (MiscUtils.usingDarkTheme(context)) {
            newItem.withTextColor(Color.WHITE);
        }

        return newItem;
    }

    /**
     * Handles nine keys: contacts, faq, invite, device management, new device, feedback, billing,
     * logout and settings, none of which the primary factory accepts. A key outside this set
     * yields an unconfigured SecondaryDrawerItem.
     */
    public static SecondaryDrawerItem getSecondaryDrawerItem( String type, Context context ) {
        SecondaryDrawerItem newItem = new SecondaryDrawerItem();

        IDrawerItem item;

        switch (type) {
            case KEY_CONTACTS:
                item = newItem.withName(R.string.contacts).withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_account_multiple_outline).colorRes(R.color.icon_tint))
                        .withIdentifier(NAV_CONTACTS);
                item.withSelectable(false);
                break;
            case KEY_FAQ:
                item = newItem.withName(R.string.faq).withIcon(new IconicsDrawable(context, CommunityMaterial.Icon.cmd_comment_question_outline)
                        .colorRes(R.color.icon_tint)).withIdentifier(NAV_FAQ);
                item.withSelectable(false);
                break;
            case KEY_INVITE:
                item = newItem.withName(R.string.invite).withIcon(new IconicsDrawable(context,
                        GoogleMaterial.Icon.gmd_mail_outline).colorRes(R.color.icon_tint)).withIdentifier(NAV_INVITE);
                item.withSelectable(false);
                break;
            case KEY_MANAGE_DEVICE:
                item = newItem.withName(R.string.devices).withIcon(new IconicsDrawable(context,
                        GoogleMaterial.Icon.gmd_devices).colorRes(R.color.icon_tint)).withIdentifier(NAV_MANAGE_DEVICE);
                item.withSelectable(false);
                break;
            case KEY_NEW_DEVICE:
                item = newItem.withName("New Device").withIcon(new IconicsDrawable(context,
                        GoogleMaterial.Icon.gmd_add_to_queue).colorRes(R.color.icon_tint)).withIdentifier(NAV_NEW_DEVICE);
                item.withSelectable(false);
                break;
            // KEY_SUPPORT holds "feedback", so this entry shows the feedback label and carries
            // NAV_SUPPORT as its identifier.
            case KEY_SUPPORT:
                item = newItem.withName(R.string.feedback).withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_comment_alert_outline).colorRes(R.color.icon_tint)).withIdentifier(NAV_SUPPORT);
                item.withSelectable(false);
                break;
            // The billing key produces an entry labelled "Upgrade" with identifier
            // NAV_PERSONAL_BILLING.
            case KEY_PERSONAL_BILLING:
                item = newItem.withName("Upgrade").withIcon(new IconicsDrawable(context,
                        GoogleMaterial.Icon.gmd_unarchive).colorRes(R.color.icon_tint)).withIdentifier(NAV_PERSONAL_BILLING);
                item.withSelectable(false);
                break;
            case KEY_LOGOUT:
                item = newItem.withName(R.string.logout).withIcon(new IconicsDrawable(context,
                        CommunityMaterial.Icon.cmd_logout).colorRes(R.color.icon_tint)).withIdentifier(NAV_LOGOUT);
                item.withSelectable(false);
                break;
            case KEY_SETTINGS:
                item = newItem.withName(R.string.settings).withIcon(new IconicsDrawable(context,
                        GoogleMaterial.Icon.gmd_settings).colorRes(R.color.icon_tint)).withIdentifier(NAV_SETTINGS);
                item.withSelectable(false);
                break;
        }

        if (MiscUtils.usingDarkTheme(context)) {
            newItem.withTextColor(Color.WHITE);
        }

        return newItem;
    }

}
