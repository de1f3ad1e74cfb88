package com.norletor.tipsfeedprovider

/**
 * The purpose of this class is to give a way to return a pair of results with more descriptive
 * access: the selection statement and whether the URI was not recognized.
 */
data class UriMatchResult(val selection: String?, val error: Boolean)
