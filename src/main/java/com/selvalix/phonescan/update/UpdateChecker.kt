package com.selvalix.phonescan.update

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/**
 * Mobile-version update check. Falls back gracefully (returns null) on any
 * network/parse problem.
 */
object UpdateChecker {
    const val VERSION_URL = "https://www.vendor.example/phonescan/version.json"

    // System property that points the check at another server in place of VERSION_URL
    // (the stand-in in stubs/update-server).
    const val URL_PROPERTY = "phonescan.update.url"

    // Fallback link when the given URL is missing or not allowed.
    const val DEFAULT_DOWNLOAD_URL = "https://www.vendor.example/phonescan/download/"

    // Only these hosts may be the target of the download URL we open.
    private val ALLOWED_HOSTS = setOf("www.vendor.example", "vendor.example", "play.google.com")

    private const val MAX_BYTES = 8 * 1024
    private const val TIMEOUT_MS = 4000

    fun check(currentVersionCode: Int): UpdateInfo? = try {
        // Equal or older versions give null, the same as any failure.
        parse(fetch())?.takeIf { it.versionCode > currentVersionCode }
    } catch (_: Exception) {
        null
    }

    /* Bounded, timed-out read so a stalled/huge server can't hang or OOM us. */
    private fun fetch(): String {
        val conn = (URL(System.getProperty(URL_PROPERTY) ?: VERSION_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            useCaches = false
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            instanceFollowRedirects = false
        }
        try {
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            conn.inputStream.use { input ->
                val buf = ByteArray(MAX_BYTES)
                var off = 0
                // Bodies over 8192 bytes are cut at that length, and the truncated text still goes
                // to parse.
                while (off < MAX_BYTES) {
                    val n = input.read(buf, off, MAX_BYTES - off)
                    if (n <= 0) break
                    off += n
                }
                return String(buf, 0, off, Charsets.UTF_8)
            }
        } finally {
            conn.disconnect()
        }
    }

    /* Parse from a JSON string. Returns null on garbage. */
    fun parse(json: String): UpdateInfo? = try {
        val o = JSONObject(json)
        val vc = o.getInt("versionCode")
        val name = o.optString("versionName", "").take(20)
        val notes = o.optString("notes", "").take(300)
        // A versionCode of zero or less rejects the whole result, but a bad url is replaced rather
        // than rejected.
        UpdateInfo(vc, name, safeUrl(o.optString("url", "")), notes).takeIf { it.versionCode > 0 }
    } catch (_: Exception) {
        null
    }

    /* Keep the URL only if it's https and on the allowlist; otherwise fall back. */
    fun safeUrl(url: String): String = try {
        val u = URI(url)
        // The host must match exactly after lowercasing, so subdomains other than www are refused.
        // An accepted URL is returned unchanged.
        if (u.scheme == "https" && u.host != null &&
            u.host.lowercase() in ALLOWED_HOSTS
        ) url else DEFAULT_DOWNLOAD_URL
    } catch (_: Exception) {
        DEFAULT_DOWNLOAD_URL
    }
}
