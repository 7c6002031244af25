/*
 * Stores favorite singers in a SQLite table of three text columns (name, picture and id), where
 * the name is unique. insert adds a row, or replaces the one with the same name. deleteByName
 * removes a row, and loadAll reads every row back as Singer objects in the order the query returns
 * them. The table is created on first open, and it is dropped and rebuilt on a version change.
 */
package com.fenrevex.savesmuledown.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenrevex.savesmuledown.model.Singer;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class FavoritesDbHelper extends SQLiteOpenHelper {
    /**
     * The create statement and every query share these names; onCreate runs only when the database
     * file is first made, so a changed name reaches only fresh installs.
     */
    private final String tableName = "fav_list";
    private final String nameColumn = "name";
    private final String picColumn = "profilePic";
    private final String idColumn= "userId";

    public final List<Singer> loadAll() {

        List<Singer> contentsList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + tableName;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursorDB = db.rawQuery(selectQuery, null);
        if(cursorDB.moveToFirst()) {
            Singer singer;
            do {
                // Columns are read by position, so the order name, profilePic, userId in onCreate
                // must match the Singer arguments; the third column is read as an int.
                singer = new Singer(cursorDB.getString(0), cursorDB.getString(1), cursorDB.getInt(2));
                contentsList.add(singer);
            } while(cursorDB.moveToNext());
        }
        cursorDB.close();

        return contentsList;
    }

    public final void insert(Singer contentsModel) {
        Intrinsics.checkNotNullParameter(contentsModel, "contentsModel");
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(this.nameColumn, contentsModel.getHandle());
        values.put(this.picColumn, contentsModel.getPicUrl());
        // The Singer count is written into the userId column.
        values.put(this.idColumn, contentsModel.getCount());
        // Replaces the row that holds the same name
        db.insertWithOnConflict(this.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public final void deleteByName(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        SQLiteDatabase db = this.getWritableDatabase();
        // The name is matched exactly through a bound argument; a name not in the table deletes
        // nothing.
        db.delete(this.tableName, this.nameColumn + " = ?", new String[]{title});
        db.close();
    }

    public void onCreate(SQLiteDatabase db) {
        // UNIQUE on name is what lets insert's CONFLICT_REPLACE swap out an existing row for the
        // same name.
        String createTable = "CREATE TABLE " + this.tableName + "(" + this.nameColumn + " TEXT UNIQUE," + this.picColumn + " TEXT," + idColumn + " TEXT)";
        if (db != null) {
            db.execSQL(createTable);
        } else {
            Intrinsics.throwNpe();
        }

    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            // Any version change drops the table, so every saved favorite is lost before onCreate
            // rebuilds it empty.
            db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        } else {
            Intrinsics.throwNpe();
        }

        this.onCreate(db);
    }

    public FavoritesDbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
        super(context, dbName, null, dbVersion);
    }
}
