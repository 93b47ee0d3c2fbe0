package com.ixdalio.spkit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's SMS provider: the inbox, oldest first as the messages came, answered
 * newest first when the query sorts by date descending.
 */
public class PhoneSms extends ContentProvider {
    static final List<String[]> inbox = new ArrayList<String[]>();//address, body

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // The selection is ignored, any other sort order gives oldest first, and columns other
        // than address and body come back null.
        boolean newestFirst = Telephony.Sms.DEFAULT_SORT_ORDER.equals(sortOrder);
        for (int i = 0; i < inbox.size(); i++) {
            String[] sms = inbox.get(newestFirst ? inbox.size() - 1 - i : i);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++)
                row[c] = projection[c].equals(Telephony.Sms.ADDRESS) ? sms[0] : projection[c].equals(Telephony.Sms.BODY) ? sms[1] : null;
            cursor.addRow(row);
        }
        return cursor;
    }

    /**
     * Inserts store nothing and return null.
     */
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
