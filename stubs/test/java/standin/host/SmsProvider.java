/*
 * Stand-in for Android's telephony provider (the phone's SMS store, com.android.providers.telephony), which Robolectric
 * does not have: content://sms (all, inbox, sent: query, insert, update) and content://mms-sms (conversations: the
 * newest message of each thread; canonical-addresses: each address with its thread's id, one thread per address), on an
 * in-memory SQLite table. content://mms is left out (no MMS here: its queries answer null, which the app allows).
 * Set up with Robolectric.setupContentProvider(SmsProvider.class, "sms"), and registered for "mms-sms" too.
 */
package standin.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person TEXT,"
                + " date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 0, ct_t TEXT)");
        return true;
    }

    /** The table the uri reads, and the selection with the box's type (inbox 1, sent 2) added. */
    private String[] source(Uri uri, String selection) {
        if ("mms-sms".equals(uri.getAuthority())) {
            String table = "conversations".equals(uri.getLastPathSegment())
                    ? "(SELECT * FROM sms WHERE _id IN (SELECT max(_id) FROM sms GROUP BY thread_id))"
                    : "(SELECT DISTINCT thread_id AS _id, address FROM sms)";
            return new String[]{table, selection};
        }
        String box = uri.getLastPathSegment();
        String type = "inbox".equals(box) ? "type = 1" : "sent".equals(box) ? "type = 2" : null;
        return new String[]{"sms", DatabaseUtils.concatenateWhere(type, selection)};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] source = source(uri, selection);
        return db.query(source[0], projection, source[1], selectionArgs, null, null, sortOrder);
    }

    /** A message into the inbox or the sent box, in the thread of its address (a new one for a new address). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("type", "sent".equals(uri.getLastPathSegment()) ? 2 : 1);
        if (!row.containsKey("date")) {
            row.put("date", System.currentTimeMillis());
        }
        long thread = DatabaseUtils.longForQuery(db, "SELECT coalesce((SELECT thread_id FROM sms WHERE address = ?),"
                + " (SELECT coalesce(max(thread_id), 0) + 1 FROM sms))", new String[]{row.getAsString("address")});
        row.put("thread_id", thread);
        return ContentUris.withAppendedId(uri, db.insert("sms", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] source = source(uri, selection);
        return db.update(source[0], values, source[1], selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing, unlike Android's telephony provider, which removes the selected
        // messages.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
