package com.norletor.tipsfeedprovider

/**
 * Holds information about a particular url, which includes the link, the title, and if parameters
 * need to be added to the feed link.
 * @param url The url for the feed.
 * @param title The title of the feed.
 * @param addParameters If device parameters need to be added to the feed url.
 */
internal data class FeedUrlInfo(val url: String, val title: String, val addParameters: Boolean)
