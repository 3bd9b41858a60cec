package com.renlalin.vpnsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value registry in SQLite, used for the cached server lists and their timestamps.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "vpnsdk.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_REGISTRY = "registry";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_REGISTRY + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REGISTRY);
        onCreate(db);
    }

    /**
     * Returns null when no value is stored under the name.
     */
    public String getRegistryValue(String name) {
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query(TABLE_REGISTRY, new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Inserts the value, or replaces the one already stored under the name.
     */
    public void setRegistryValue(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(TABLE_REGISTRY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
