/*
 * SQLite helper for ordini.db, which holds the single table ordini. The table's columns are an
 * autoincrement id, a long lastmodify, the text fields nome, dati and note, and an integer stato.
 * The public column-name constants are the names other code uses to query these columns.
 */
package com.calrorel.imyorder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OrdiniDataBaseWrapper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ordini.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String TABLENAME = "ordini";
    public static final String ID = "id";
    public static final String LASTMODIFY = "lastmodify";
    public static final String NOME = "nome";
    public static final String DATI = "dati";
    public static final String NOTE = "note";
    public static final String STATO = "stato";

    private static final String DATABASE_CREATE =
            "create table "
                    + TABLENAME +
                    "(" +
                    ID + " integer primary key autoincrement," +
                    LASTMODIFY + " long," +
                    NOME + " text," +
                    DATI + " text," +
                    NOTE + " text," +
                    STATO + " integer);";

    public OrdiniDataBaseWrapper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
        // An upgrade drops the table and recreates it empty, so every stored order is lost rather
        // than migrated.
        db.execSQL("DROP TABLE IF EXISTS ordini");
        onCreate(db);
    }
}
