package com.norletor.tipsfeedprovider

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import timber.log.Timber

private const val SQL_DELETE_ENTRIES =
    "DROP TABLE IF EXISTS " + FeedReaderContract.FeedEntry.TABLE_NAME

/**
 * DatabaseHelper is able to create, upgrade, and delete the database cached in the app. When
 * upgrading the existing database will be deleted, and then the schema and data is reinitialized.
 * @param context Requires a context to access resources.
 */
class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Reset the database.
        context.deleteSharedPreferences(PREFERENCE)
        // The initialized flag is cleared just above, so onOpen reinserts the default rows into
        // the recreated table.
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    /**
     * A downgrade also drops and rebuilds the table, so any version change resets it to the
     * defaults.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        onUpgrade(db, oldVersion, newVersion)

    override fun onOpen(db: SQLiteDatabase?) {
        super.onOpen(db)
        if (db == null) {
            Timber.e("Database is null in onOpen.")
        } else {
            // onOpen runs on every open, so initializeDatabase relies on its preference flag to
            // insert the rows only once.
            context.initializeDatabase(db)
        }
    }

    companion object {
        // If you change the database schema, you must increment the database version.
        const val DATABASE_VERSION = 11
        const val DATABASE_NAME = "FeedUrls.db"
    }
}
