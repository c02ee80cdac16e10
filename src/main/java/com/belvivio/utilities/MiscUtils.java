/*
 * Static helpers whose only shared state is one SecureRandom and the compiled CryptCR pattern, so
 * any method can be called at any time in any order. The string helpers produce random and hashed
 * identifiers, and buildCryptCRHeader turns a server challenge into an Authorization line. The
 * device helpers read country, contact and MMS data through system services and the content
 * resolver, and they turn permission failures into null or "" results. The rest crop images into
 * circles, read the theme preference that BaseConclaveActivity also reads through KEY_THEME, and
 * show toasts and alert dialogs.
 */
package com.belvivio.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvivio.management.LogManager;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sygnul.sygnul.R;
import com.torvanix.library.CCC;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class MiscUtils {

    private static final String DEBUG_TAG = "MiscUtils";

    //Preference holding the app theme ("light", "neutral", "dark" or "darkest")
    static final String KEY_THEME = "theme";

    //Challenge-response authentication scheme
    private static final String CRYPT_CR = "CryptCR";
    /**
     * Group 1 is the challenge token without the optional surrounding quotes; the character class
     * accepts both the standard and the URL-safe Base64 alphabets.
     */
    private static final Pattern CRYPT_CR_CHALLENGE = Pattern.compile("challenge=\"?([A-Za-z0-9+/=_-]+)\"?");

    //MMS address type of the sender (PduHeaders.FROM)
    private static final int MMS_ADDRESS_TYPE_FROM = 137;

    /**
     * One generator is shared by every call to randomHEXString.
     */
    private static final SecureRandom random = new SecureRandom();

    /*STRINGS*/

    public static boolean isEmpty(String string) {
        // Null and "" are treated alike; a string of only spaces counts as non-empty.
        return string == null || string.isEmpty();
    }

    public static String randomUUIDString() {
        return UUID.randomUUID().toString();
    }

    /**
     * @param length number of hex characters
     */
    public static String randomHEXString(int length) {
        StringBuilder hexString = new StringBuilder();
        // Each pass appends one digit from 0 to f, so a length of 6 gives exactly six characters,
        // and a length of zero or less gives "".
        while (hexString.length() < length) {
            hexString.append(Integer.toHexString(random.nextInt(16)));
        }
        return hexString.toString();
    }

    /**
     * Base64 (no wrap) of the SHA-256 hash of the UTF-8 bytes of the given string (e.g. suid = hash of the device cert).
     */
    public static String sha256Base64(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, so a successful result is 44 Base64 characters ending in
            // one "="; NO_WRAP keeps it on a single line.
            byte[] hash = digest.digest(string.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Callers get "" instead of an exception if the platform lacks SHA-256.
            return "";
        }
    }

    /**
     * Title of an RSS item shared in a conversation ("<item><title>...</title>...</item>").
     */
    public static String getRssItemTitle(String rssItem) {
        // The lazy match with DOTALL takes the first title element even when it spans lines; an
        // item with no title gives "".
        Matcher matcher = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(rssItem);
        if (!matcher.find())
            return "";
        String title = matcher.group(1).trim();
        // 9 and 3 are the lengths of "<![CDATA[" and "]]>", so "<![CDATA[News]]>" becomes "News";
        // a title wrapped at only one end is kept unchanged.
        if (title.startsWith("<![CDATA[") && title.endsWith("]]>"))
            title = title.substring(9, title.length() - 3);
        return title;
    }

    /*AUTHENTICATION*/

    /**
     * Builds the challenge-response header for a CR endpoint from the server's header
     * "WWW-Authenticate: CryptCR challenge=<base64>": the challenge is signed with the device key.
     *
     * @return the header line "Authorization: CryptCR user=..., challenge=..., signature=...", or "" when there is no
     * challenge to sign
     */
    public static String buildCryptCRHeader(String wwwAuthenticate, String userID) {
        // String.valueOf turns a null header into "null", which fails the prefix test below, so
        // the method returns "" instead of throwing.
        Matcher matcher = CRYPT_CR_CHALLENGE.matcher(String.valueOf(wwwAuthenticate));
        // The scheme name must lead the header, while the challenge parameter may appear anywhere
        // after it.
        if (!String.valueOf(wwwAuthenticate).trim().startsWith(CRYPT_CR) || !matcher.find()) {
            LogManager.printError(DEBUG_TAG, "No CryptCR challenge in WWW-Authenticate: " + wwwAuthenticate);
            return "";
        }
        String challenge = matcher.group(1);
        try {
            // Base64.decode throws IllegalArgumentException on a malformed challenge, and the
            // signing call may throw IOException; both are caught below and give "".
            byte[] signature = CCC.signChallenge(Base64.decode(challenge, Base64.NO_WRAP));
            if (signature == null || signature.length == 0)
                return "";
            // The challenge is echoed exactly as the server sent it rather than re-encoded, and
            // the signature is Base64 without line breaks.
            return "Authorization: " + CRYPT_CR + " user=" + userID + ", challenge=" + challenge
                    + ", signature=" + Base64.encodeToString(signature, Base64.NO_WRAP);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    /*DEVICE*/

    /**
     * @return the device's manufacturer and model, e.g. "Samsung SM-G930F"
     */
    public static String getDeviceName() {
        // Null build fields become "", so the prefix check and the concatenation below cannot fail
        // on them.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // When the model already begins with the manufacturer, ignoring case, only the model is
        // used, so "abc" with "ABC X1" does not repeat the brand; otherwise the two are joined and
        // trimmed, so an empty manufacturer leaves no leading space.
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))
            return ViewUtilities.capitalizeString(model);
        return (ViewUtilities.capitalizeString(manufacturer) + " " + model).trim();
    }

    /**
     * @return the ISO country code of the SIM, else of the network, else of the default locale
     */
    public static String getUserCountry(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String simCountry = telephonyManager.getSimCountryIso();
            if (!isEmpty(simCountry))
                return simCountry.toLowerCase(Locale.US);
            // On CDMA phones the network country is skipped, and the lookup falls through to the
            // default locale.
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = telephonyManager.getNetworkCountryIso();
                if (!isEmpty(networkCountry))
                    return networkCountry.toLowerCase(Locale.US);
            }
        }
        // This can be "" when the default locale has no country.
        return Locale.getDefault().getCountry().toLowerCase(Locale.US);
    }

    /**
     * @return the international dialling code of the country (e.g. "+1" for "us"), or "" if it is unknown
     */
    public static String getCountryCode(Context context, String country) {
        if (isEmpty(country))
            return "";
        // libphonenumber expects an upper-case region and returns 0 for one it does not know; for
        // example, "gb" gives 44 and so "+44", while "zz" gives "".
        int countryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(country.trim().toUpperCase(Locale.US));
        return (countryCode == 0) ? "" : "+" + countryCode;
    }

    /**
     * @return the phone number in E.164 format, formatted for the user's country (unchanged if it cannot be formatted)
     */
    public static String getE164Number(Context context, String phoneNumber) {
        // The user's country serves as the default region, so a national number without "+" is
        // read as belonging to it; a null result means the number could not be parsed, and the
        // input is returned.
        String e164Number = PhoneNumberUtils.formatNumberToE164(phoneNumber, getUserCountry(context).toUpperCase(Locale.US));
        return (e164Number == null) ? phoneNumber : e164Number;
    }

    /**
     * Looks a phone number up in the device's contacts.
     *
     * @return {display name, contact id}, or null if no contact has this number
     */
    public static String[] getContactByNumber(Context context, String phoneNumber) {
        // The number is URI-encoded so that characters such as "+" and "#" survive in the path of
        // the filter URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] contact = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(lookupUri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);
            // Only the first matching contact is returned; columns 0 and 1 follow the projection
            // order, name first and then id.
            if (cursor != null && cursor.moveToFirst()) {
                contact = new String[]{cursor.getString(0), cursor.getString(1)};
            }
        } catch (SecurityException e) {
            LogManager.printError(DEBUG_TAG, "No permission to read the contacts: " + e);
        } finally {
            // The cursor is closed in finally, so it is released on every path, including the
            // exception.
            if (cursor != null)
                cursor.close();
        }
        return contact;
    }

    /**
     * @return the address of the sender of the MMS with the given id, or "" if it has none
     */
    public static String getSenderNumber(Context context, int mmsID) {
        Uri addressUri = Uri.parse("content://mms/" + mmsID + "/addr");
        String senderNumber = "";
        Cursor cursor = null;
        try {
            // Rows are filtered by msg_id as well as by the URI; the loop takes the first non-null
            // address whose type is the sender type, skipping the recipient rows.
            cursor = context.getContentResolver().query(addressUri, new String[]{"address", "type"}, "msg_id=" + mmsID, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(0);
                    if (address != null && cursor.getInt(1) == MMS_ADDRESS_TYPE_FROM) {
                        senderNumber = address;
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            LogManager.printError(DEBUG_TAG, "No permission to read the MMS: " + e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // "" covers no sender row, a null cursor and a missing permission.
        return senderNumber;
    }

    /**
     * @return the text of the MMS part with the given id
     */
    public static String getMmsText(Context context, String partID) {
        Uri partUri = Uri.parse("content://mms/part/" + partID);
        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(partUri);
            // The whole part is read as UTF-8; a null stream gives "".
            return (inputStream == null) ? "" : IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException | SecurityException e) {
            LogManager.printError(DEBUG_TAG, "Unable to read the MMS part " + partID + ": " + e);
            return "";
        } finally {
            // closeQuietly accepts null, so this also runs when opening the stream failed.
            IOUtils.closeQuietly(inputStream);
        }
    }

    /*FILES*/

    public static void deleteRecursive(File fileOrDirectory) {
        // Deletes a file, or a directory with all its contents; failures are ignored and nothing
        // is thrown.
        FileUtils.deleteQuietly(fileOrDirectory);
    }

    /*IMAGES*/

    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        // The output is a square with the shorter side; the source is the centred square of the
        // input, so 200x100 gives size 100 and a source of (50, 0, 150, 100).
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect source = new Rect((bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2,
                (bitmap.getWidth() + size) / 2, (bitmap.getHeight() + size) / 2);
        Rect target = new Rect(0, 0, size, size);

        // The canvas starts fully transparent, so only the oval area ends up opaque.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawOval(new RectF(target), paint);
        // SRC_IN keeps the bitmap's pixels only where the oval was drawn, which cuts the corners
        // away to transparency.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, source, target, paint);
        return output;
    }

    /**
     * Sets the large file type icon (for the mime type) on a header image.
     */
    public static void setFileDrawable(Context context, String mimeType, ImageView header) {
        ConclaveFile.setFileImage(context, header, mimeType, 100);
    }

    /*THEME*/

    public static boolean usingDarkTheme(Context context) {
        // Uses the same preference key and values as BaseConclaveActivity's dark and darkest
        // themes; a missing preference counts as "light".
        String theme = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_THEME, "light");
        return theme.equals("dark") || theme.equals("darkest");
    }

    /*TOASTS*/

    public static void genericShortToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }

    public static void genericLongToast(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    private static void showToast(final String message, final int duration) {
        // Toasts use the application context; if it is not set yet, the message is dropped.
        final Context context = ConclaveMainActivity.getAppContext();
        if (context == null)
            return;
        // A toast must be shown from the main thread, so calls from background threads are posted
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }
    }

    /*ALERTS*/

    public static void simpleAlert(Context context, String message) {
        CustomAlertBuilder builder = new CustomAlertBuilder(context);
        builder.setMessage(message);
        // A null listener means OK only dismisses the dialog.
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    public static void simpleAlertWithTitle(Context context, String title, String message) {
        CustomAlertBuilder builder = new CustomAlertBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Tells the user that a Conclave feature is not available in an SMS conversation.
     */
    public static void nonConclaveFeatureAlert(Context context) {
        simpleAlertWithTitle(context, "Conclave Feature",
                "This feature is only available in Conclave conversations. Invite this contact to Conclave to use it.");
    }

    public static void onClickMessage(Context context, String message, DialogInterface.OnClickListener okListener) {
        // The app name becomes the title.
        onClickMessageWithTitle(context, context.getString(R.string.app_name), message, okListener);
    }

    public static void onClickMessageWithTitle(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        CustomAlertBuilder builder = new CustomAlertBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", okListener);
        // Cancel only dismisses the dialog; okListener runs only on OK.
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    public static void onClickMessageNoTitle(Context context, String message, DialogInterface.OnClickListener okListener) {
        CustomAlertBuilder builder = new CustomAlertBuilder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", okListener);
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * A message the user confirms or cancels; the dialog cannot be dismissed without choosing one.
     */
    public static void onClickMessageCancellable(Context context, String message, DialogInterface.OnClickListener okListener,
                                                 DialogInterface.OnClickListener cancelListener) {
        CustomAlertBuilder builder = new CustomAlertBuilder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(message);
        // Unlike the other confirm dialogs, Cancel here runs cancelListener, and the back key or a
        // touch outside cannot close the dialog, so the user must press OK or Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", okListener);
        builder.setNegativeButton("Cancel", cancelListener);
        builder.create().show();
    }
}
