package com.norletor.tipsfeedprovider

import android.provider.BaseColumns

/**
 * Defines the data in the database so it can be easily accessed.
 */
object FeedReaderContract {

    /** Defines the FeedEntry table and fields. */
    object FeedEntry : BaseColumns {
        /**
         * TABLE_NAME is also the URI path matched by sUriMatcher, so renaming it changes the
         * provider URIs.
         */
        const val TABLE_NAME = "FeedUrls"
        const val COLUMN_NAME_URL = "url"
        const val COLUMN_NAME_TITLE = "title"
        const val COLUMN_NAME_ADD_PARAMETERS = "addParameters"
    }
}
