/*
 * Keeps frame catalog rows (name, category, integer photo count, type) in one SQLite table,
 * "frames", in frames.db. Rows are added by insertData on a database the caller has already
 * opened. deleteAll empties the table, and getNameByCategoryAndPhotoAndType groups a category's
 * frame names by photo count. Both of those open their own database through DbHelper and close it
 * before returning.
 */
package mivevo.instapicaso.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The frame table that Library fills from the catalog and reads per category and type.
 */
public class FrameHelper {
    static final String TABLE = "frames";
    /**
     * Public so that a caller can open the writable database itself and pass it to insertData for
     * a batch of rows.
     */
    public DbHelper mDbHelper;

    public FrameHelper(Context context) {
        mDbHelper = new DbHelper(context);
    }

    /**
     * Inserts on the caller's open database, inside its transaction.
     */
    public void insertData(FrameGetterSetter frame, SQLiteDatabase database) {
        ContentValues values = new ContentValues();
        values.put("name", frame.getName());
        values.put("category", frame.getCategory());
        // The photo text must parse as an int; otherwise NumberFormatException is thrown before
        // any insert happens.
        values.put("photo", Integer.parseInt(frame.getPhoto()));
        values.put("type", frame.getType());
        database.insert(TABLE, null, values);
    }

    public void deleteAll() {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // A null where clause deletes every row.
        database.delete(TABLE, null, null);
        database.close();
    }

    /**
     * Photo count to the names of the category's frames of the type ("All" = any type), by name.
     */
    public TreeMap<Integer, ArrayList> getNameByCategoryAndPhotoAndType(String category, String type) {
        TreeMap<Integer, ArrayList> map = new TreeMap<>();
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        // "All" leaves out the type condition; category and type are passed as bound arguments,
        // not joined into the SQL.
        Cursor cursor = "All".equals(type)
                ? database.rawQuery("SELECT name, photo FROM " + TABLE + " WHERE category = ? ORDER BY name", new String[]{category})
                : database.rawQuery("SELECT name, photo FROM " + TABLE + " WHERE category = ? AND type = ? ORDER BY name", new String[]{category, type});
        // Rows arrive sorted by name, so each list stays in name order, and the TreeMap keeps
        // photo counts ascending. For example, rows (b2,2), (p1,1), (p2,2) give {1: [p1], 2: [b2,
        // p2]}.
        while (cursor.moveToNext()) {
            int photo = cursor.getInt(1);
            if (!map.containsKey(photo)) {
                map.put(photo, new ArrayList<String>());
            }
            map.get(photo).add(cursor.getString(0));
        }
        cursor.close();
        database.close();
        return map;
    }

    public static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Raising the version number from 1 makes SQLiteOpenHelper call onUpgrade.
            super(context, "frames.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (name TEXT, category TEXT, photo INTEGER, type TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops all rows and recreates an empty table; no rows are carried over.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
