/*
 * Holds one update record built by UpdateChecker.parse and returned by check.
 */
package com.selvalix.phonescan.update

/**
 * parse has already filtered url through safeUrl and cut versionName to 20 characters and notes to
 * 300.
 */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String,
)
