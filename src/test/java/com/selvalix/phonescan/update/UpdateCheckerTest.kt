/*
 * Tests UpdateChecker against a local HTTP server that serves the JSON file kept beside it, then
 * tests parsing and the download-address filter on their own. The checker is pointed at that
 * server through a system property, which the first test puts back in finally.
 */
package com.selvalix.phonescan.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    @Test
    fun checkAgainstTheStandInReturnsOnlyANewerVersion() {
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address.
        val server = UpdateServer.start(0, UpdateServer.VERSION_JSON)
        val url = "http://127.0.0.1:${server.address.port}/version.json"
        val before = System.getProperty(UpdateChecker.URL_PROPERTY)
        System.setProperty(UpdateChecker.URL_PROPERTY, url)
        try {
            // The served version code is 13. Checking from 12 returns it, while 13 and 14 get null
            // because only a newer code counts.
            assertEquals(
                UpdateInfo(13, "1.3.0", "https://www.vendor.example/phonescan/download/1.3.0", "묶음 PDF 공유가 빨라졌습니다."),
                UpdateChecker.check(12)
            )
            assertNull(UpdateChecker.check(13))
            assertNull(UpdateChecker.check(14))
            // Once the server is stopped, the request fails and check returns null.
            server.stop(0)
            assertNull(UpdateChecker.check(12))
        } finally {
            server.stop(0)
            System.setProperty(UpdateChecker.URL_PROPERTY, before)
        }
    }

    @Test
    fun parseRefusesBadJsonAndVersionCodesBelowOne() {
        // Unparseable text, a missing versionCode and codes below 1 each give null. Otherwise the
        // name and notes default to empty and the download address to DEFAULT_DOWNLOAD_URL.
        assertNull(UpdateChecker.parse("not json"))
        assertNull(UpdateChecker.parse("""{"versionName":"1.0"}"""))
        assertNull(UpdateChecker.parse("""{"versionCode":0}"""))
        assertNull(UpdateChecker.parse("""{"versionCode":-3}"""))
        assertEquals(UpdateInfo(2, "", UpdateChecker.DEFAULT_DOWNLOAD_URL, ""), UpdateChecker.parse("""{"versionCode":2}"""))
    }

    @Test
    fun safeUrlKeepsHttpsOnAllowedHostsAndFallsBackForTheRest() {
        // https addresses on the allowed hosts pass unchanged, and host case is ignored (WWW is
        // accepted). Plain http, an unknown host, the cdn subdomain, garbage and empty text fall
        // back to the default.
        for (ok in listOf("https://vendor.example/a", "https://WWW.vendor.example/b", "https://play.google.com/store"))
            assertEquals(ok, UpdateChecker.safeUrl(ok))
        for (bad in listOf("http://vendor.example/a", "https://evil.example/", "https://cdn.vendor.example/", "::garbage", ""))
            assertEquals(UpdateChecker.DEFAULT_DOWNLOAD_URL, UpdateChecker.safeUrl(bad))
    }
}
