package info.galvito.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database. The contact tables start empty and the Update tab fills them from
 * the server; version holds the one row id=1 with the data version, 0 until the first update.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contacts.db";
    private static final int DATABASE_VERSION = 1;

    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns in the order the fragments read SELECT * by index and UpdateFragment inserts.
        db.execSQL("CREATE TABLE contact_list (family_id INTEGER, name TEXT, mobile_phone TEXT, "
                + "home_phone TEXT, address TEXT, parent TEXT, township TEXT, id INTEGER)");
        db.execSQL("CREATE TABLE township_list (id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE version (id INTEGER PRIMARY KEY, version INTEGER)");
        db.execSQL("INSERT INTO version (id, version) VALUES (?, ?)", new Object[]{1, 0});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is only the first version of the schema.
    }
}
