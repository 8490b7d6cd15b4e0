package com.norrotia.carpool.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norrotia.carpool.Models.Ruta;

import java.util.LinkedList;
import java.util.List;

/**
 * Local store of rutas rows. Each public method opens the database itself, and create, update and
 * delete close it when they finish.
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    // Database Info
    private static final String database_NAME = "BEJDB";
    /**
     * Raising this number runs onUpgrade, which drops the table along with every stored row.
     */
    private static final int database_VERSION = 1;

    // Table Names
    private static final String table_RUTAS = "rutas";

    // Ruta Table Columns
    private static final String ruta_ID = "id";
    private static final String ruta_OBJECTID = "objectId";
    private static final String ruta_ACTIVA = "activa";

    /**
     * Order matters: readRuta reads positions 0, 1 and 2 as id, objectId and activa.
     */
    private static final String[] COLUMNS = {ruta_ID, ruta_OBJECTID, ruta_ACTIVA};


    public SQLiteHelper(Context context) {
        super(context, database_NAME, null, database_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here must match COLUMNS, because the SELECT * queries also read columns
        // by position.
        String CREATE_RUTAS_TABLE = "CREATE TABLE " + table_RUTAS + " ( " +
                ruta_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ruta_OBJECTID + " TEXT, " +
                ruta_ACTIVA + " TEXT )";

        db.execSQL(CREATE_RUTAS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        if (oldVersion != newVersion) {
            // There is no migration: all rows are lost and the table is rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + table_RUTAS);

            // Create tables again
            onCreate(db);
        }
    }

    /**
     * CRUD operations (create "add", read "get", update, delete) on the rutas table
     */

    // Add a new row to the table
    public void createRuta(Ruta ruta) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();

        // id is left out so SQLite assigns the next AUTOINCREMENT value.
        values.put(ruta_OBJECTID, ruta.getObjectId()); // get objectId
        values.put(ruta_ACTIVA, ruta.getActiva()); // get activa

        // 3. insert
        db.insert(table_RUTAS, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        // 4. close
        db.close();
    }

    // Get a Ruta
    public Ruta readRuta(int id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Cursor is instance to read through returned rows
        // this SQL query get data from rows and columns
        Cursor cursor =
                db.query(table_RUTAS,       // a. table
                        COLUMNS,            // b. column names
                        " id = ?",          // c. selections
                        new String[]{String.valueOf(id)},   // d. selections args
                        null,               // e. group by
                        null,               // f. having
                        null,               // g. order by
                        null);              // h. limit

        // With no row for that id, ruta stays null.
        Ruta ruta = null;
        if (cursor.moveToFirst()) {
            ruta = new Ruta();
            ruta.setId(Integer.parseInt(cursor.getString(0)));
            ruta.setObjectId(cursor.getString(1));
            ruta.setActiva(cursor.getString(2));
        }
        cursor.close();

        return ruta;
    }

    public List getAllRutas() {
        List rutas = new LinkedList();

        //Build a query
        String query = "SELECT  * FROM " + table_RUTAS;

        //read database as required
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        Ruta ruta = null;
        // An empty table gives an empty list, never null.
        if (cursor.moveToFirst()) {
            do {
                ruta = new Ruta();
                ruta.setId(Integer.parseInt(cursor.getString(0)));
                ruta.setObjectId(cursor.getString(1));
                ruta.setActiva(cursor.getString(2));

                // add to list
                rutas.add(ruta);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return rutas;
    }

    // Get a Ruta by its objectId, or null if there is none
     public Ruta getRuta(String objectId) {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor  = db.rawQuery(
                "SELECT * FROM " + table_RUTAS + " WHERE " + ruta_OBJECTID + " = ?; ",
                new String[]{objectId });

        Ruta ruta = null;
        // If several rows share the objectId, the last one read is returned. With no match, ruta
        // stays null.
        if (cursor.moveToFirst()) {
            do {
                ruta = new Ruta();
                ruta.setId(Integer.parseInt(cursor.getString(0)));
                ruta.setObjectId(cursor.getString(1));
                ruta.setActiva(cursor.getString(2));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ruta;
    }

    public int updateRuta(Ruta ruta, String activa) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "ruta" column/value
        ContentValues values = new ContentValues();
        // Only activa changes. The row is matched by ruta.getId(), not by objectId.
        values.put(ruta_ACTIVA, activa );

        // 3. updating row
        int i = db.update(table_RUTAS, //table
                values, // column/value
                ruta_ID + " = ?", // selections
                new String[]{String.valueOf(ruta.getId())}); //selection args

        // 4. close
        db.close();

        // This is the number of rows changed: 0 when no row has that id, otherwise 1, since id is
        // the primary key.
        return i;

    }

    // Deleting single Ruta
    public void deleteRuta(Ruta ruta) {
        //1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. delete
        db.delete(table_RUTAS,
                ruta_ID + " = ?",
                new String[]{String.valueOf(ruta.getId())});

        // 3. close
        db.close();
    }
}
