// Stand-in for the app's back end (not reachable here): a small HTTPS server on this machine, at the
// port of R.string.webUrl. Both verify endpoints decrypt the POST body with the app's private key and
// answer {"code":10000} only when it is a UUID; "/" serves the home page (the wallet page is its
// #/wallet/recharge fragment); "/download/app.apk" serves the update APK (the app's package as the build
// makes it, target/resources.ap_). Its certificate is made by build-tools/resources.sh; the JVM trusts it
// through the trust store that pom.xml passes (javax.net.ssl.trustStore), as a device trusts an
// installed CA.
package backend

import com.ic.kgptf181.utils.SecureKeyManager
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object BackendServer {
    const val PORT = 443
    private val PASSWORD = "changeit".toCharArray()
    private val UUID_TEXT = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private var server: HttpsServer? = null

    /** The path of the last verify request (which endpoint the app chose). */
    @Volatile
    var lastVerifyPath: String? = null

    /** Starts the server (once) with the key store named by -Dbackend.keystore. */
    @JvmStatic
    @Synchronized
    fun start(port: Int = PORT) {
        if (server != null) return
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("backend.keystore", "target/backend/server.p12")).use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/api/v/app/valid", ::verify)
            createContext("/api/grape/callback/common/app/valid", ::verify)
            createContext("/download/app.apk", ::apk)
            createContext("/", ::home)
            start()
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun verify(exchange: HttpExchange) {
        lastVerifyPath = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        val plain = try {
            val key = KeyFactory.getInstance("RSA").generatePrivate(
                PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(SecureKeyManager.getObfuscatedPrivateKey()))
            )
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
            String(cipher.doFinal(Base64.getMimeDecoder().decode(body)), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
        val code = if (UUID_TEXT.matches(plain)) 10000 else 10001
        respond(exchange, 200, "application/json", """{"code":$code}""")
    }

    private fun home(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/") return respond(exchange, 404, "text/plain", "not found")
        respond(exchange, 200, "text/html; charset=utf-8", HOME_PAGE)
    }

    private fun apk(exchange: HttpExchange) {
        val bytes = java.io.File("target/resources.ap_").readBytes()
        exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun respond(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private const val HOME_PAGE = """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width"><title>Home</title></head>
<body style="background:#1A1A2E;color:#fff;font-family:sans-serif">
<h1 id="page">Home</h1>
<script>
function show() {
  document.getElementById('page').textContent =
    location.hash.indexOf('#/wallet/recharge') === 0 ? 'Wallet recharge' : 'Home';
}
window.onhashchange = show;
show();
</script>
</body></html>
"""
}
