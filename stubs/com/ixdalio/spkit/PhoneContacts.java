package com.ixdalio.spkit;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's contacts provider: contacts with a name, a number and an email address,
 * answering the queries SpkIt makes (contacts, and a contact's phone or email rows) and taking the
 * raw contact and data rows it inserts.
 */
public class PhoneContacts extends ContentProvider {
    static final List<String[]> contacts = new ArrayList<String[]>();//id, name, number, email

    static void add(String name, String number, String email) {
        contacts.add(new String[]{String.valueOf(contacts.size() + 1), name, number, email});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String[] contact : contacts) {
            if (path.equals("/contacts")) {
                cursor.addRow(new Object[]{contact[0], contact[1]});
            } else if (contact[0].equals(selectionArgs[0])) {
                String value = path.equals("/data/phones") ? contact[2] : path.equals("/data/emails") ? contact[3] : null;
                if (value != null) cursor.addRow(new Object[]{value});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.getPath().equals("/raw_contacts")) {
            add(null, null, null);
            return ContentUris.withAppendedId(uri, contacts.size());
        }
        String[] contact = contacts.get(values.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) - 1);
        String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) contact[1] = values.getAsString(StructuredName.DISPLAY_NAME);
        if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) contact[2] = values.getAsString(Phone.NUMBER);
        if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) contact[3] = values.getAsString(Email.ADDRESS);
        com.ixdalio.spkit.Phone.log("contact row: " + mimeType + " of " + contact[1]);
        return ContentUris.withAppendedId(uri, contacts.size());
    }

    /**
     * Updates and deletes change nothing and return 0.
     */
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
