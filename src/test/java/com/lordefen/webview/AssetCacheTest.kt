/*
 * Checks asset caching for the web view: each request goes through a new RNCWebViewClient, so the
 * request interceptor set on that class decides it, against a local HTTPS server that answers for
 * the CDN host. The server logs the path and Origin of each hit and replies with the current
 * status, so tests can tell a network fetch from a disk hit and can force failures. The last test
 * drives HashedAssetCache directly with a stub fetcher to check eviction by byte cap.
 */
package com.lordefen.webview

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.reactnativecommunity.webview.RNCWebViewClient
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The web view's requests through the client the app set up, against a local HTTPS server for the
 * CDN host (src/test/hosts, given to the JVM in the pom, points that host at this machine).
 */
@RunWith(RobolectricTestRunner::class)
class AssetCacheTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Cache entries are expected under this directory; the bypass and failure tests require it to
   * stay empty.
   */
  private val cacheDir = File(app.cacheDir, "lordefen-web-assets")
  /**
   * Synchronised because the server's handler runs on its own threads while the test thread reads
   * the list.
   */
  private val hits: MutableList<String> = Collections.synchronizedList(mutableListOf())
  /**
   * The handler reads this on every request, so a test can switch to a failing status and back.
   */
  private var status = 200
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    httpsConfigurator = HttpsConfigurator(tls)
    createContext("/") { exchange ->
      hits += "${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Origin")}"
      val body = "console.log('${exchange.requestURI.path}')".toByteArray()
      exchange.responseHeaders.add("Content-Type", "text/javascript; charset=utf-8")
      // The two response headers expected back on the cached answer; Content-Type instead becomes
      // mimeType and encoding.
      exchange.responseHeaders.add("Access-Control-Allow-Origin", ORIGIN)
      exchange.responseHeaders.add("Timing-Allow-Origin", "*")
      exchange.responseHeaders.add("Cache-Control", "public, max-age=31536000")
      exchange.sendResponseHeaders(status, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    start()
  }

  init {
    // Makes HttpsURLConnection trust the self-signed certificate for the CDN host.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
  }

  @After
  fun stopServer() = server.stop(0)

  private fun asset(name: String, scheme: String = "https", host: String = HOST) =
    "$scheme://$host:${server.address.port}/static/assets/$name"

  private fun load(url: String, method: String = "GET", headers: Map<String, String> = mapOf("Origin" to ORIGIN)): WebResourceResponse? {
    val request = object : WebResourceRequest {
      override fun getUrl(): Uri = Uri.parse(url)
      override fun isForMainFrame() = false
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = method
      override fun getRequestHeaders() = headers
    }
    // A null response means the client lets the web view load the request from the network itself.
    return RNCWebViewClient().shouldInterceptRequest(WebView(app), request)
  }

  @Test
  fun hashedAssetIsFetchedOnceThenServedFromTheDiskCache() {
    val url = asset("main-a1B2c3D4.js")
    // Both loads must return the same body, type and headers, yet the server logs a single hit, so
    // the second answer comes from disk.
    repeat(2) {
      val answer = load(url)!!
      assertEquals("console.log('/static/assets/main-a1B2c3D4.js')", answer.data.use { it.reader().readText() })
      assertEquals("text/javascript", answer.mimeType)
      assertEquals("utf-8", answer.encoding)
      assertEquals(200, answer.statusCode)
      assertEquals(mapOf("Access-Control-Allow-Origin" to ORIGIN, "Timing-Allow-Origin" to "*"), answer.responseHeaders)
    }
    assertEquals(listOf("/static/assets/main-a1B2c3D4.js $ORIGIN"), hits)
  }

  @Test
  fun otherRequestsGoToTheNetworkAndLeaveTheCacheEmpty() {
    // Each request differs from a cacheable one in one way (another host, plain http, a name with
    // no hash, POST, a Range header), and each must pass through without a fetch or a cache entry.
    assertNull(load(asset("main-a1B2c3D4.js", host = "cdn.other.example")))
    assertNull(load(asset("main-a1B2c3D4.js", scheme = "http")))
    assertNull(load(asset("logo.png")))
    assertNull(load(asset("main-a1B2c3D4.js"), method = "POST"))
    assertNull(load(asset("main-a1B2c3D4.js"), headers = mapOf("range" to "bytes=0-9")))
    assertTrue(hits.isEmpty())
    assertTrue(cacheDir.list().isNullOrEmpty())
  }

  @Test
  fun failedFetchIsNotCachedAndFallsThroughToTheNetwork() {
    // A 503 reply resolves to null and leaves the cache empty; after switching back to 200, the
    // same URL is fetched again, making two hits.
    status = 503
    assertNull(load(asset("main-a1B2c3D4.js")))
    assertTrue(cacheDir.list().isNullOrEmpty())
    status = 200
    assertNotNull(load(asset("main-a1B2c3D4.js")))
    assertEquals(2, hits.size)

    // With the server stopped the fetch fails to connect, which must also resolve to null rather
    // than throw.
    server.stop(0)
    assertNull(load(asset("chunk-x_9Y-7zQ.css")))
  }

  @Test
  fun pastItsCapTheCacheDropsTheLeastRecentlyUsedEntries() {
    val fetched = mutableListOf<String>()
    // A 250-byte cap with 100-byte entries holds two; "big" is 300 bytes.
    val cache = HashedAssetCache(File(app.cacheDir, "lru"), 250) { url, _ ->
      fetched += url
      FetchedAsset(200, "text/css", null, emptyMap(), ByteArray(if (url == "big") 300 else 100).inputStream())
    }
    // Spaces the accesses apart in time so their order of recency is distinct.
    fun resolve(url: String) = cache.resolve(url, emptyMap()).also { Thread.sleep(20) }

    // The second "a" is a hit; adding "c" would reach 300 bytes, so "b", the least recently used,
    // is dropped, leaving "a" and "c".
    listOf("a", "b", "a", "c").forEach(::resolve)
    assertEquals(listOf("a", "b", "c"), fetched)
    resolve("a")
    resolve("c")
    assertEquals(3, fetched.size)
    // "a" and "c" were hits, but "b" was evicted, so it is fetched a fourth time.
    assertNotNull(resolve("b"))
    assertEquals(listOf("a", "b", "c", "b"), fetched)

    // An entry larger than the whole cap resolves to null.
    assertNull(resolve("big"))
  }

  companion object {
    private const val HOST = "cdn.assets.example"
    private const val ORIGIN = "https://app.lordefen.test"
    private val PASSWORD = "changeit".toCharArray()

    /** A self-signed certificate for the CDN host, made with the JDK's keytool for this run. */
    private val tls: SSLContext by lazy {
      // The temp file is deleted so that only its path remains for keytool to write a new
      // keystore.
      val store = File.createTempFile("cdn", ".p12").apply { delete() }
      val keytool = ProcessBuilder(
        "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", store.path,
        "-storetype", "PKCS12", "-storepass", String(PASSWORD), "-alias", "cdn", "-keyalg", "RSA",
        "-dname", "CN=$HOST", "-ext", "SAN=dns:$HOST", "-validity", "2",
      ).inheritIO().start()
      assertEquals(0, keytool.waitFor())
      val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD) } }
      SSLContext.getInstance("TLS").apply {
        init(
          KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers,
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
          null,
        )
      }
    }
  }
}
