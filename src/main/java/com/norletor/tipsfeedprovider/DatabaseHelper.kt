package com.norletor.tipsfeedprovider

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.provider.BaseColumns
import android.text.TextUtils

import com.norletor.privilegedproviders.R

import java.io.BufferedReader
import java.io.InputStreamReader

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

private const val FEED_URL_SMART = "https://support.vendor.example/docs/feeds"
private const val FEED_TITLE_SMART = "Vendor Tips"
private const val FEED_URL_TEQ = "https://feeds.partner.example"
private const val FEED_TITLE_TEQ = "Partner"

// SharedPreferences variables.
internal const val PREFERENCE = "databasePreference"
private const val PREFERENCE_KEY_DB_INITIALIZED = "database_initialized"

// SQL to create/init database.
internal const val SQL_CREATE_ENTRIES =
    "CREATE TABLE " + FeedReaderContract.FeedEntry.TABLE_NAME + " (" +
            BaseColumns._ID + " INTEGER PRIMARY KEY," +
            FeedReaderContract.FeedEntry.COLUMN_NAME_URL + " TEXT NOT NULL UNIQUE," +
            FeedReaderContract.FeedEntry.COLUMN_NAME_TITLE + " TEXT," +
            FeedReaderContract.FeedEntry.COLUMN_NAME_ADD_PARAMETERS + " INTEGER DEFAULT 0)"

/**
 * Array order is insert order, so on a freshly created table the Smart feed becomes row 1.
 */
private val FEED_URLS_WITH_TEQ = arrayOf(
    FeedUrlInfo(FEED_URL_SMART, FEED_TITLE_SMART, true),
    FeedUrlInfo(FEED_URL_TEQ, FEED_TITLE_TEQ, false)
)

private val FEED_URLS_SMART = arrayOf(
    FeedUrlInfo(FEED_URL_SMART, FEED_TITLE_SMART, true)
)

/** @return The serial number of the device, if supported. */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
private fun getSerial(): String {
    // Build.SERIAL is used up to API 25. Newer versions need Build.getSerial, which requires a
    // phone state permission.
    return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
        Build.SERIAL
    } else {
        Build.getSerial()
    }
}

/**
 * A Teq serial will be in the file, check that the passed in serial is in the file.
 * @return If the passed in string is a Teq serial, true, false otherwise.
 */
private fun Context.isTeqSerial(serial: String): Boolean {
    resources.openRawResource(R.raw.serials).use { stream ->
        BufferedReader(InputStreamReader(stream)).use { reader ->
            try {
                // Blank lines are skipped, the match ignores case, and the first match returns
                // straight away.
                while (true) {
                    val line = reader.readLine() ?: break
                    if (TextUtils.isEmpty(line)) {
                        continue
                    }
                    if (line.equals(serial, true)) {
                        return true
                    }
                }
            } catch (e: Exception) {
                // A read error ends the scan, and the serial then counts as not Teq.
                Timber.e(e, "Exception reading Teq serials file.")
            }
        }
    }
    return false
}

/**
 * @return The urls and titles for the tips and tricks feed.
 */
private fun Context.getFeedUrl(): Array<FeedUrlInfo> {
    val serial = getSerial()
    Timber.d("Serial is: %s", serial)
    // Teq devices get both feeds. All others get only the Smart feed, which is the only one with
    // addParameters set.
    return if (isTeqSerial(serial)) {
        FEED_URLS_WITH_TEQ
    } else {
        FEED_URLS_SMART
    }
}

/**
 * Initializes the database with predefined values. This is done once, until the preference that
 * tracks it is cleared when SQLiteOpenHelper.onUpgrade is called.
 * @param db The sqlite database instance to use.
 */
@Synchronized
fun Context.initializeDatabase(db: SQLiteDatabase) {
    // @Synchronized on a top-level function locks the file class, so calls from any context are
    // serialized and two opens cannot both pass the flag check.
    val sharedPreferences = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
    // The default is false, so a missing or cleared preference leads to a fresh insert.
    val initialized = sharedPreferences.getBoolean(PREFERENCE_KEY_DB_INITIALIZED, false)
    // Already initialized, nothing to do.
    if (initialized) {
        return
    }

    try {
        // Depending on the current serial the proper urls will be filled out.
        for (urlInfo in getFeedUrl()) {
            val values = ContentValues()
            values.put(
                FeedReaderContract.FeedEntry.COLUMN_NAME_URL,
                urlInfo.url
            )
            values.put(
                FeedReaderContract.FeedEntry.COLUMN_NAME_TITLE,
                urlInfo.title
            )
            values.put(
                FeedReaderContract.FeedEntry.COLUMN_NAME_ADD_PARAMETERS,
                urlInfo.addParameters
            )

            // insert returns -1 instead of throwing on failure, for example a duplicate url
            // against the UNIQUE column, so the loop continues.
            db.insert(FeedReaderContract.FeedEntry.TABLE_NAME, null, values)
        }

        // Mark the database as initialized.
        val editor = sharedPreferences.edit()
        // The flag is set only if nothing threw. Otherwise the next open retries, and the UNIQUE
        // url column rejects rows that are already present.
        editor.putBoolean(PREFERENCE_KEY_DB_INITIALIZED, true)
        editor.apply()
    } catch (e: Exception) {
        Timber.e(e, "Exception initializing database.")
    }
}
