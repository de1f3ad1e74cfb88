package com.norletor.tipsfeedprovider

import android.content.UriMatcher

/**
 * Helper functionality to retrieve URIs that are receiving a database command.
 */
internal val sUriMatcher = UriMatcher(-1).apply {
    // Code 1 is the whole table, code 2 is a single row by numeric id, and unmatched URIs give -1.
    addURI(
        AUTHORITY,
        FeedReaderContract.FeedEntry.TABLE_NAME,
        1
    )
    addURI(
        AUTHORITY,
        FeedReaderContract.FeedEntry.TABLE_NAME + '/'.toString() + "#",
        2
    )
}
