package com.norletor.tipsfeedprovider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri

import java.lang.reflect.Method

import timber.log.Timber

/**
 * The content provider for the tips feed urls.
 *
 * Example uris:
 *
 * content://[AUTHORITY]/FeedUrls, or content://[AUTHORITY]/FeedUrls/# for a single row.
 *
 * The provider provides add, delete, update and query operations.
 *
 * The database used to store the data is located in the database folder of the
 * application.
 *
 * To reset the database, increment the DATABASE_VERSION variable.
 *
 * To initialize default values, edit initializeDatabase.
 */
class FeedUrlProvider : ContentProvider() {
    private var dbHelper: DatabaseHelper? = null

    override fun onCreate(): Boolean {
        // If context is null, dbHelper stays null and the operations below return null or 0.
        context?.let { ctxt ->
            dbHelper = DatabaseHelper(ctxt)
        }
        // The database file is not opened here; SQLiteOpenHelper opens it on the first readable or
        // writable access.
        return true
    }

    /**
     * A general wrapping function to show an error happened and null was returned.
     * @return block().
     */
    private fun <T> errorReturnNull(
        block: () -> T?
    ): T? = try {
        block()
    } catch (e: Exception) {
        Timber.e(e, "Exception performing query.")
        null
    }

    /**
     * Updates selection to include the URI id specified in the Uri.
     * Different verbs will also invoke this function as it the same logic used to specify what
     * rows are modified/deleted/retrieved.
     * @param uri The URI passed by the user.
     * @param selection The selection to update
     * @return A [UriMatchResult] holding the selection statement, with error true if the URI was
     * not recognized or false if it was.
     */
    private fun matchUri(
        uri: Uri,
        selection: String?
    ): UriMatchResult {
        // A null selection becomes an empty string, which SQLiteDatabase treats as no WHERE
        // clause, matching all rows.
        var sel = selection ?: ""
        when (sUriMatcher.match(uri)) {
            1 -> {
            }
            // For example, FeedUrls/5 with selection "title = ?" becomes "(title = ?) AND _ID =
            // 5". The parentheses keep an OR in the caller's selection inside the id filter, and
            // the '#' pattern only accepts digits.
            2 -> {
                // Restrict the selection to the row with the id given in the URI.
                sel = if (sel.isEmpty()) {
                    " _ID = " + uri.lastPathSegment
                } else {
                    "($sel) AND _ID = " + uri.lastPathSegment
                }
            }
            else -> {
                Timber.e("URI: %s not recognized.", uri)
                // The selection is null when error is true, so callers must check error first.
                return UriMatchResult(null, true)
            }
        }
        return UriMatchResult(sel, false)
    }

    private fun queryHelper(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        context ?: return null

        val (sel, error) = matchUri(uri, selection)
        if (error) {
            Timber.e("URI: %s not recognized.", uri)
            return null
        }

        // The first access may create or upgrade the file, which runs onOpen and the default
        // insert.
        val database = dbHelper?.readableDatabase

        return database?.query(
            FeedReaderContract.FeedEntry.TABLE_NAME,
            projection,
            sel,
            selectionArgs,
            null,
            null,
            sortOrder
        )
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = errorReturnNull {
        // errorReturnNull turns any exception into a null cursor for the caller.
        queryHelper(uri, projection, selection, selectionArgs, sortOrder)
    }

    private fun insertHelper(uri: Uri, values: ContentValues?): Uri? {
        if (context == null) {
            return null
        }
        // Inserts accept only the table URI. An id URI such as FeedUrls/3 is rejected.
        if (sUriMatcher.match(uri) != 1) {
            Timber.e("insert, URI: %s not recognized.", uri)
            return null
        }

        dbHelper?.readableDatabase?.let { database ->
            val rowId = database.insert(
                FeedReaderContract.FeedEntry.TABLE_NAME,
                null,
                values
            )
            // -1 covers constraint failures such as a duplicate url, and no change is notified
            // then.
            if (rowId == -1L) {
                Timber.e("insert returned -1.")
                return null
            }
            notifyChangeAllUsers(uri)
            return ContentUris.withAppendedId(uri, rowId)
        }
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = errorReturnNull {
        insertHelper(uri, values)
    }

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        context ?: return 0

        val (sel, error) = matchUri(uri, selection)
        if (error) {
            Timber.e("URI: %s not recognized.", uri)
            return 0
        }

        dbHelper?.writableDatabase?.let { db ->
            try {
                val rowsDeleted = db.delete(
                    FeedReaderContract.FeedEntry.TABLE_NAME,
                    sel,
                    selectionArgs
                )
                // Observers are notified only when rows actually changed.
                if (rowsDeleted > 0) {
                    notifyChangeAllUsers(uri)
                }
                return rowsDeleted
            } catch (e: Exception) {
                Timber.e(e, "Exception deleting rows.")
            }
        }

        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        context ?: return 0

        val (sel, error) = matchUri(uri, selection)
        if (error) {
            Timber.e("URI: %s not recognized.", uri)
            return 0
        }

        dbHelper?.writableDatabase?.let { db ->
            try {
                val rowsUpdated = db.update(
                    FeedReaderContract.FeedEntry.TABLE_NAME,
                    values,
                    sel,
                    selectionArgs
                )
                if (rowsUpdated > 0) {
                    notifyChangeAllUsers(uri)
                }
                return rowsUpdated
            } catch (e: Exception) {
                Timber.e(e, "Exception updating rows.")
            }
        }

        return 0
    }

    override fun shutdown() {
        // Closing the helper releases the cached database connection.
        dbHelper?.close()
        super.shutdown()
    }

    /**
     * Notifies the observers of all users about a change, falling back to the public
     * notifyChange if that fails.
     * @param uri The URI to notify about.
     */
    private fun notifyChangeAllUsers(uri: Uri) {
        try {
            // The notifyChange variant taking a user handle is called by reflection.
            val method: Method = context!!.contentResolver.javaClass.getMethod("notifyChange",
                Uri::class.java, ContentObserver::class.java,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
            // No flags, user handle -1 for all users.
            method.invoke(context!!.contentResolver, uri, null, 0, -1)
        } catch (e: Exception) {
            // The public overload reaches only the calling user's observers.
            context!!.contentResolver.notifyChange(uri, null)
            Timber.e(e, "Exception notifying all users.")
        }
    }

    /**
     * The standard Url MIME type is used to represent URL types.
     * @return text/uri-list
     */
    override fun getType(uri: Uri) = "text/uri-list"
}

/**
 * Helper functionality to retrieve URIs that are receiving a database command.
 */
internal val sUriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
    // Code 1 is the whole table, code 2 is a single row by numeric id, and unmatched URIs give -1.
    addURI(
        AUTHORITY,
        FeedReaderContract.FeedEntry.TABLE_NAME,
        1
    )
    addURI(
        AUTHORITY,
        FeedReaderContract.FeedEntry.TABLE_NAME + "/#",
        2
    )
}
