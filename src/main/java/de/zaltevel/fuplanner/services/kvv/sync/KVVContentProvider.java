package de.zaltevel.fuplanner.services.kvv.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class KVVContentProvider extends ContentProvider {
    public static final String PROVIDER_NAME = "de.zaltevel.fuplanner.contentprovider.kvv.modules";
    private static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/" + "modules");

    private static final int MODULE = 1;
    private static final int MODULE_ID = 2;

    /*
     * Map dynamic content URIs to types
     */
    private static final UriMatcher uriMatcher = getUriMatcher();

    private static UriMatcher getUriMatcher() {
        UriMatcher m = new UriMatcher(UriMatcher.NO_MATCH);
        m.addURI(PROVIDER_NAME, "modules", MODULE);
        // '#' matches a single numeric path segment, so modules/42 maps to MODULE_ID while
        // modules/abc gives NO_MATCH.
        m.addURI(PROVIDER_NAME, "modules" + "/#", MODULE_ID);
        return m;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as created.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The collection URI gets the cursor.dir type, a single id gets cursor.item, and unmatched
        // URIs get null.
        switch (uriMatcher.match(uri)){
            case MODULE:
                return "vnd.android.cursor.dir/vnd.com" + "." + PROVIDER_NAME;
            case  MODULE_ID:
                return "vnd.android.cursor.item/vnd.com" + "." + PROVIDER_NAME;
            default: return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Returns null, so no URI for a new row is ever given back.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null instead of a Cursor, so queries yield no rows.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports zero rows changed.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows removed.
        return 0;
    }
}
