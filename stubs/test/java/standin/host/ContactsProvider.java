/*
 * Stand-in for Android's contacts provider (com.android.contacts), which Robolectric does not have: only the phone
 * number lookup the app makes (ContactsContract.PhoneLookup: content://com.android.contacts/phone_lookup/<number>),
 * over the contacts added with add(name, number). Set up with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY).
 */
package standin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private final List<String[]> contacts = new ArrayList<>();

    /** A contact with one phone number. */
    public void add(String name, String number) {
        contacts.add(new String[]{name, number});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** phone_lookup/<number>: the contacts with that number (_id, display_name, number; other columns null). */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER};
        MatrixCursor found = new MatrixCursor(columns);
        for (int i = 0; i < contacts.size(); i++) {
            // Any uri is read as a lookup of its last segment; selection and sortOrder go unused,
            // unlike Android's provider.
            if (!PhoneNumberUtils.compare(contacts.get(i)[1], uri.getLastPathSegment())) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = columns[c].equals(PhoneLookup._ID) ? (Object) (i + 1) : columns[c].equals(PhoneLookup.DISPLAY_NAME)
                        ? contacts.get(i)[0] : columns[c].equals(PhoneLookup.NUMBER) ? contacts.get(i)[1] : null;
            }
            found.addRow(row);
        }
        return found;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
