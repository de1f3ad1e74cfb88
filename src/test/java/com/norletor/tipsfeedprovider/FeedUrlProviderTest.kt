/*
 * Exercises FeedUrlProvider through the application's ContentResolver under Robolectric; the tests
 * expect every run to start with a database holding only the one default feed row. Helpers build
 * ContentValues, copy a query's cursor into nested string lists, and record change notifications.
 * The tests cover query options and id URIs, the counts and notifications of insert, update and
 * delete, defaults that depend on the device serial, deletions surviving a provider shutdown,
 * unknown URIs and bad SQL giving null or zero, and databases with another version being reset to
 * the defaults.
 */
package com.norletor.tipsfeedprovider

import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.net.Uri

import com.norletor.privilegedproviders.PrivilegedApp

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

import timber.log.Timber

/**
 * SMART is the default row present from the start; TEQ appears only after the serial is set in
 * teqSerialGetsBothFeedsIgnoringCase.
 */
private const val SMART = "https://support.vendor.example/docs/feeds"
private const val TEQ = "https://feeds.partner.example"

@RunWith(RobolectricTestRunner::class)
class FeedUrlProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val resolver = app.contentResolver
    /**
     * Appending an id to this URI addresses a single row.
     */
    private val table = Uri.parse("content://$AUTHORITY/FeedUrls")

    /**
     * Timber's forest is global to the JVM, so trees planted by each test's application are
     * removed before the next test starts.
     */
    @After
    fun uprootTimber() = Timber.uprootAll()

    /**
     * Reads every row as a list of column strings and closes the cursor; the !! turns a null
     * cursor into a failure, so tests that expect null call resolver.query directly.
     */
    private fun rows(
        uri: Uri = table,
        projection: Array<String>? = null,
        selection: String? = null,
        sortOrder: String? = null
    ): List<List<String?>> = resolver.query(uri, projection, selection, null, sortOrder)!!.use { c ->
        generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }
            .toList()
    }

    private fun feed(url: String, title: String = "t") = ContentValues().apply {
        put(FeedReaderContract.FeedEntry.COLUMN_NAME_URL, url)
        put(FeedReaderContract.FeedEntry.COLUMN_NAME_TITLE, title)
    }

    /**
     * Returns a function that reports whether a change notification arrived since its last call;
     * descendants are observed, so changes through id URIs count too.
     */
    private fun observe(): () -> Boolean {
        var changed = false
        resolver.registerContentObserver(table, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                changed = true
            }
        })
        // Reading the flag clears it, so each call reports only changes made since the previous
        // call.
        return { changed.also { changed = false } }
    }

    @Test
    fun appStartsAsPrivilegedAppWithTimberDebugTree() {
        assertTrue(app is PrivilegedApp)
        assertTrue(Timber.forest().any { it is Timber.DebugTree })
    }

    @Test
    fun queryHonoursDefaultsProjectionSelectionSortAndIds() {
        assertEquals(listOf(listOf("1", SMART, "Vendor Tips", "1")), rows())
        resolver.insert(table, feed("https://a.example", "A"))
        resolver.insert(table, feed("https://b.example", "A"))
        assertEquals(
            listOf(listOf("https://b.example"), listOf("https://a.example")),
            rows(projection = arrayOf("url"), selection = "title = 'A'", sortOrder = "url DESC")
        )
        assertEquals(listOf("2"), rows(Uri.withAppendedPath(table, "2"), arrayOf("_id")).single())
        // The selection alone would match both rows, yet only row 2 comes back, so the id from the
        // URI is combined with the selection rather than replaced by it.
        assertEquals(1, rows(Uri.withAppendedPath(table, "2"), selection = "title = 'A' OR 1").size)
        assertEquals(0, rows(Uri.withAppendedPath(table, "2"), selection = "title = 'B'").size)
        assertEquals("text/uri-list", resolver.getType(table))
    }

    @Test
    fun teqSerialGetsBothFeedsIgnoringCase() {
        // Set before the first query, because the default feeds are chosen when the database is
        // first created.
        ShadowBuild.setSerial("teq0000002")
        assertEquals(
            listOf(listOf(SMART, "1"), listOf(TEQ, "0")),
            rows(projection = arrayOf("url", "addParameters"), sortOrder = "_id")
        )
    }

    @Test
    fun deletedDefaultsStayDeletedWhenReopened() {
        assertEquals(1, resolver.delete(table, null, null))
        // Shutdown closes the database, so the next query reopens it; zero rows shows the defaults
        // are not inserted again.
        resolver.acquireContentProviderClient(AUTHORITY)!!.use { it.localContentProvider!!.shutdown() }
        assertEquals(0, rows().size)
    }

    @Test
    fun insertReturnsRowUriAndRefusesDuplicatesAndIdUris() {
        val changed = observe()
        val held = resolver.query(table, null, null, null, null)!!
        assertEquals(Uri.withAppendedPath(table, "2"), resolver.insert(table, feed("https://a.example")))
        assertTrue(changed())
        assertEquals(2, held.use { it.count })
        assertEquals(listOf("https://a.example"), rows(Uri.withAppendedPath(table, "2"), arrayOf("url")).single())
        // A URL already in the table and an insert through an id URI both give null instead of a
        // row URI.
        assertNull(resolver.insert(table, feed(SMART)))
        assertNull(resolver.insert(Uri.withAppendedPath(table, "5"), feed("https://b.example")))
        assertEquals(2, rows().size)
    }

    @Test
    fun updateByIdAndSelectionCountsRows() {
        resolver.insert(table, feed("https://a.example"))
        val held = resolver.query(table, null, null, null, null)!!
        assertEquals(1, resolver.update(Uri.withAppendedPath(table, "2"), feed("https://b.example"), null, null))
        assertEquals(2, held.use { it.count })
        // A selection that matches both rows updates both, and the count says so.
        assertEquals(2, resolver.update(table, ContentValues().apply { put("title", "X") }, "_id > 0", null))
        assertEquals(0, resolver.update(table, feed("https://c.example"), "title = 'none'", null))
        assertEquals(listOf(listOf(SMART), listOf("https://b.example")),
            rows(projection = arrayOf("url"), sortOrder = "_id"))
    }

    @Test
    fun deleteCountsRowsAndNotifiesOnlyWhenRowsWent() {
        resolver.insert(table, feed("https://a.example"))
        val changed = observe()
        val held = resolver.query(table, null, null, null, null)!!
        // Deleting nothing returns 0 and must not notify observers, as checked just below.
        assertEquals(0, resolver.delete(table, "title = 'none'", null))
        assertEquals(2, held.use { it.count })
        assertFalse(changed())
        assertEquals(1, resolver.delete(Uri.withAppendedPath(table, "2"), null, null))
        assertTrue(changed())
        // The selection argument is bound to the ? placeholder.
        assertEquals(1, resolver.delete(table, "url = ?", arrayOf(SMART)))
        assertEquals(0, rows().size)
    }

    @Test
    fun unknownUrisAndBadSqlGiveNullOrZero() {
        val other = Uri.parse("content://$AUTHORITY/Other")
        assertNull(resolver.query(other, null, null, null, null))
        assertNull(resolver.insert(other, feed("https://a.example")))
        assertEquals(0, resolver.update(other, feed("https://a.example"), null, null))
        assertEquals(0, resolver.delete(other, null, null))
        // A projection naming a missing column gives a null cursor instead of an exception.
        assertNull(resolver.query(table, arrayOf("nope"), null, null, null))
        assertEquals(0, resolver.update(table, ContentValues().apply { put("nope", 1) }, null, null))
    }

    /**
     * Builds the database file directly at the given version with one stale row, and marks the
     * preference as initialized so the provider does not treat the run as a first start; only the
     * version mismatch can then remove that stale row.
     */
    private fun assertResetFrom(version: Int) {
        app.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE, null).use { db ->
            db.execSQL(SQL_CREATE_ENTRIES)
            db.execSQL("INSERT INTO FeedUrls (url) VALUES ('https://old.example')")
            db.version = version
        }
        // commit writes synchronously, so the flag is stored before the query opens the provider's
        // database.
        app.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit()
            .putBoolean("database_initialized", true).commit()
        assertEquals(listOf(listOf(SMART)), rows(projection = arrayOf("url")))
    }

    @Test
    fun olderDatabaseIsResetToDefaults() = assertResetFrom(DatabaseHelper.DATABASE_VERSION - 1)

    @Test
    fun newerDatabaseIsResetToDefaults() = assertResetFrom(DatabaseHelper.DATABASE_VERSION + 1)
}
