/*
 * Exposes the seven cache tables of DatabaseHelper through content URIs, with the URI path naming
 * the table. Each CRUD method first passes the URI through resolveTable, which rejects any name
 * outside TABLES. It then hands the selection, values and sort order straight to SQLiteDatabase.
 * The helper is built in onCreate, and each call opens the database: writable for changes,
 * readable for queries.
 */
package com.game.drisk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DatabaseContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.game.drisk.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Allow-list checked by resolveTable; a table added in DatabaseHelper stays unreachable here
     * until it is listed too.
     */
    private static final Set<String> TABLES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            DatabaseHelper.TABLE_GAMES,
            DatabaseHelper.TABLE_CHAT,
            DatabaseHelper.TABLE_TRANSIENT,
            DatabaseHelper.TABLE_TRANS_STAT,
            DatabaseHelper.TABLE_TRANS_REPLAY_TURN,
            DatabaseHelper.TABLE_TRANS_REPLAY_EVENT,
            DatabaseHelper.TABLE_FRIENDS)));

    private DatabaseHelper mDBHelper;

    public static String getTableName(Uri uri) {
        return uri.getPath().replace("/", "");
    }

    /**
     * Throws IllegalArgumentException before any database is opened when the name is not in
     * TABLES.
     */
    private static String resolveTable(Uri uri) {
        String tableName = getTableName(uri);
        if (!TABLES.contains(tableName)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return tableName;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = resolveTable(uri);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.delete(tableName, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + uri.toString();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = resolveTable(uri);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // The returned URI carries the row ID but no table name; when SQLite rejects the row, for
        // example on a duplicate primary key, insert returns -1 and the URI ends in /-1.
        long id = db.insert(tableName, null, values);
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    @Override
    public boolean onCreate() {
        this.mDBHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName = resolveTable(uri);
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = resolveTable(uri);
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        return db.update(tableName, values, selection, selectionArgs);
    }

}
