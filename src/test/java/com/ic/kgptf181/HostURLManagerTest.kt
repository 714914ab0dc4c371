/*
 * Tests HostURLManager against the local BackendServer. Init verifies a host, keeps it as the
 * current host and stores it under CURRENT_URL, and the stored URL wins on the next init. A host
 * that stops answering is replaced, App.fromK switches the verify path, and a failing host is
 * skipped for the next one. Only a response code of 10000 passes, and a host list may arrive
 * Base64 encoded. Host fields are reset and the server started before each test; fromK is cleared
 * and the server stopped after it.
 */
package com.ic.kgptf181

import android.util.Base64
import backend.BackendServer
import com.ic.kgptf181.utils.MMKVUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostURLManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Start.resetHosts()
        BackendServer.start()
    }

    @After
    fun tearDown() {
        App.fromK = false
        BackendServer.stop()
    }

    @Test
    fun verifiedHostIsKeptAndStoredAndTheStoredUrlIsTriedFirstNextTime() {
        runBlocking { HostURLManager.init(app) }
        assertTrue(HostURLManager.isVerify)
        assertEquals("/api/v/app/valid", BackendServer.lastVerifyPath)
        assertEquals(Start.HOST, HostURLManager.getCurrentHost(app))
        assertEquals(Start.HOST, MMKVUtils.getString("CURRENT_URL"))

        val stored = Start.HOST + "#/index"
        MMKVUtils.putString("CURRENT_URL", stored)
        // Only the in-memory fields are reset; the stored value survives, so the next init starts
        // from it.
        Start.resetHosts()
        runBlocking { HostURLManager.init(app) }
        assertEquals(stored, HostURLManager.getCurrentHost(app))
    }

    @Test
    fun aSecondInitReplacesTheHostThatStoppedAnswering() {
        // An earlier init in this process verified [::1] (and stored it), which no longer answers.
        HostURLManager.isVerify = true
        // The current host is set as if an earlier init had verified it, but nothing answers
        // there.
        HostURLManager.setCurrentHost(0, "https://[::1]")
        runBlocking { HostURLManager.init(app) }
        assertEquals(Start.HOST, HostURLManager.getCurrentHost(app))
        assertEquals(Start.HOST, MMKVUtils.getString("CURRENT_URL"))
    }

    @Test
    fun fromKPicksTheKcEndpoint() {
        App.fromK = true
        runBlocking { HostURLManager.init(app) }
        assertTrue(HostURLManager.isVerify)
        assertEquals("/api/grape/callback/common/app/valid", BackendServer.lastVerifyPath)
    }

    @Test
    fun aHostThatFailsIsSkippedForTheNextOne() {
        // api.localhost: this machine, by the tests' hosts file; a name starting with "api" stays whole.
        val hosts = HostURLManager.parseAndTrimHosts("https://[::1]/,https://api.localhost/")
        HostURLManager.hosts = hosts
        assertTrue(runBlocking { HostURLManager.verifyHostMap(hosts) })
        assertEquals("https://api.localhost/", HostURLManager.getCurrentHost(app))
        // A map holding only the failing host makes verifyHostMap return false.
        assertFalse(runBlocking { HostURLManager.verifyHostMap(mapOf("x" to "https://[::1]")) })
    }

    @Test
    fun onlyCode10000Accepts() {
        assertTrue(HostURLManager.checkServiceResult("""{"code":10000}"""))
        assertFalse(HostURLManager.checkServiceResult("""{"code":10001}"""))
        assertFalse(HostURLManager.checkServiceResult("""{"msg":"ok"}"""))
        // A JSON body without code fails, and so does a non-JSON body, even one containing 10000.
        assertFalse(HostURLManager.checkServiceResult("<html>10000</html>"))
    }

    @Test
    fun hostListIsDecodedFromBase64AndParsedWithPorts() {
        val list = "https://a.example.com/#/index, b.example.com:8443/x,,https://a.example.com/#/index,"
        val encoded = Base64.encodeToString(list.toByteArray(), Base64.NO_WRAP)
        assertEquals(list, HostURLManager.decodeUrlIfNeeded(encoded))
        // Text that is not Base64 passes through unchanged.
        assertEquals(list, HostURLManager.decodeUrlIfNeeded(list))
        // Parsing splits on commas, trims spaces, and drops empty and repeated entries. Each entry
        // is keyed as written and mapped to scheme, host and port, with https added when missing
        // and the path and fragment dropped.
        assertEquals(
            mapOf("https://a.example.com/#/index" to "https://a.example.com", "b.example.com:8443/x" to "https://b.example.com:8443"),
            HostURLManager.parseAndTrimHosts(list)
        )
    }
}
