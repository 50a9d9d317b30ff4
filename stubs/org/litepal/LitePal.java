/*
 * Stand-in for LitePal (org.litepal), which no registry serves: a small working replacement that
 * keeps DataSupport models in an SQLite database through Android's own SQLiteDatabase. Only the
 * members the app calls. No litepal.xml is needed: the database is "litepal.db" and each model
 * class gets its table on first use.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LitePal {
    private static SQLiteOpenHelper helper;

    public static void initialize(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "litepal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The database the models live in, for org.litepal.crud.DataSupport.
     */
    public static SQLiteDatabase getDatabase() {
        if (helper == null)
            throw new IllegalStateException("LitePal.initialize(context) has not been called");
        return helper.getWritableDatabase();
    }
}
