package com.norletor.tipsfeedprovider

/**
 * The Authority is partially used to define URIs to permit the system to
 * locate the desired Content Provider. It must be unique. We use the
 * Java-style scoping to enforced that.
 */
const val AUTHORITY = "com.norletor.tips.feedurlprovider"
