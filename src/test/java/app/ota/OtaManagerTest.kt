/*
 * Checks OtaManager through OtaModule on a ReactNativeStandIn host, and its private helpers by
 * reflection. It covers getUpdateInfo's report, refusal of bad install requests before anything is
 * written, matching a request against the signed file list, downloads with gzip and hash checks
 * against a local HttpServer, asset path rules, which bundle a launch gets, and marking and
 * clearing updates. installed() writes the files an install leaves, so tests can start from an
 * installed update without downloading.
 */
package app.ota

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.galbefen.miaodian.MainApplication
import com.galbefen.miaodian.ReactNativeStandIn
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class OtaManagerTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  /**
   * The storage directory the tests expect OtaManager to use; the installed update lives in
   * current.
   */
  private val otaDir = File(context.filesDir, "exampleapp-ota")
  private val current = File(otaDir, "current")
  private val host = ReactNativeStandIn()
  /**
   * Results arrive as JavaOnlyMap, because the host's static Arguments mock makes createMap return
   * one.
   */
  private val ota = host.module<OtaModule>()

  /**
   * Closing ends the host's static Arguments mock, which must happen before the next test builds
   * its own on this thread.
   */
  @After
  fun close() = host.close()

  /** Writes update.json and the bundle into current, as installUpdate leaves them. */
  private fun installed(status: String = "pending", runtimeVersion: String = OtaManager.RuntimeVersion) {
    current.mkdirs()
    File(current, "index.android.bundle").writeText("bundle")
    // update.json names the bundle file relative to current and starts launchCount at 0.
    File(current, "update.json").writeText(
      JSONObject().put("updateId", "u1").put("runtimeVersion", runtimeVersion)
        .put("bundleFile", "index.android.bundle").put("status", status).put("launchCount", 0).toString(),
    )
  }

  /** A map as JavaScript sends it. */
  private fun jsMap(map: Map<String, Any>) = JavaOnlyMap.of(*map.flatMap { listOf(it.key, it.value) }.toTypedArray())

  /**
   * The empty label matters only when printing, which this host does not do.
   */
  private fun call(run: (ReactNativeStandIn.Settled) -> Unit) = host.Settled("").also(run)

  private fun result(run: (ReactNativeStandIn.Settled) -> Unit) = call(run).value as JavaOnlyMap

  private fun privateCall(name: String, vararg args: Any?): Any? {
    // Declared methods include private ones, and making this one accessible lets the test call it
    // on the OtaManager object.
    val method = OtaManager::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }
    try {
      return method.invoke(OtaManager, *args)
    } catch (e: InvocationTargetException) {
      // Rethrowing the cause lets assertThrows see the SecurityException or
      // IllegalArgumentException itself rather than the reflection wrapper.
      throw e.targetException
    }
  }

  /**
   * Lowercase hex, two digits per byte.
   */
  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  @Test
  fun getUpdateInfoReportsTheEmbeddedBundleThenTheInstalledUpdate() {
    val embedded = mapOf(
      "platform" to "android", "runtimeVersion" to "rn-0.77.1-android-hermes-newarch", "channel" to "vivo",
      "appVersion" to "1.0.3", "versionBuild" to "34", "currentUpdateId" to "", "currentStatus" to "embedded",
      "bundleFile" to "index.android.bundle",
    )
    // With nothing installed, currentUpdateId is empty and the status is embedded.
    assertEquals(embedded, result { ota.getUpdateInfo(it.promise) }.toHashMap())

    installed()
    val info = embedded + mapOf("currentUpdateId" to "u1", "currentStatus" to "pending")
    // An installed update changes only the current id and status; the bundleFile name stays the
    // same.
    assertEquals(info, result { ota.getUpdateInfo(it.promise) }.toHashMap())
  }

  @Test
  fun installUpdateRefusesBadRequestsBeforeTouchingStorage() {
    val signed = mapOf(
      "updateId" to "u1", "runtimeVersion" to OtaManager.RuntimeVersion, "files" to JavaOnlyArray(),
      "signingPayload" to "{}", "signature" to "AAAA",
    )
    // Each pair is a request and text its rejection must contain. A missing updateId fails
    // OtaArgs.requireString, whose message quotes the key; the other three are a runtime mismatch,
    // a missing signature and a signature that fails verification.
    val requests = listOf(
      signed - "updateId" to "\"updateId\"",
      signed + ("runtimeVersion" to "rn-0.76.0") to "runtimeVersion mismatch",
      signed - "signature" to "missing signature",
      signed to "verification failed",
    )
    for ((request, reason) in requests) {
      val settled = call { ota.installUpdate(jsMap(request), it.promise) }
      assertEquals("reject", settled.method)
      assertTrue(reason, (settled.value as Exception).message!!.contains(reason))
    }
    // None of the four requests may create the OTA directory.
    assertFalse(otaDir.exists())
  }

  @Test
  fun signedPayloadMustListTheRequestedFiles() {
    val payload = JSONObject().put("schemaVersion", 1).put("updateId", "u1").put("platform", "android")
      .put("runtimeVersion", OtaManager.RuntimeVersion).put("bundleFile", "index.android.bundle")
      .put("files", JSONArray()
        .put(JSONObject().put("path", "index.android.bundle").put("sha256", "aa").put("kind", "bundle").put("size", 1234))
        .put(JSONObject().put("path", "a.png").put("sha256", "bb").put("kind", "asset").put("size", 10)))
      .toString()
    fun request(vararg files: Map<String, Any>) = jsMap(
      mapOf("updateId" to "u1", "runtimeVersion" to OtaManager.RuntimeVersion, "files" to JavaOnlyArray.from(files.map(::jsMap))),
    )
    // Sent as 1234.0, this size is read as "1234" and matches the signed 1234.
    val bundle = mapOf("path" to "index.android.bundle", "sha256" to "aa", "kind" to "bundle", "size" to 1234.0)
    // JavaScript may send the size as a number or as a string.
    val asset = mapOf("path" to "a.png", "sha256" to "bb", "size" to "10")
    // The asset gives no kind yet still matches the signed "asset"; the call passes by throwing
    // nothing.
    privateCall("verifySigningPayload", request(bundle, asset), payload)

    // Each of these fails: a missing file, the right files in the wrong order, a size off by one,
    // and a bundle without its kind.
    val forged = listOf(
      request(bundle),
      request(asset, bundle),
      request(bundle + ("size" to 1235.0), asset),
      request(bundle - "kind", asset),
    )
    for (update in forged) {
      assertThrows(SecurityException::class.java) { privateCall("verifySigningPayload", update, payload) }
    }
  }

  @Test
  fun downloadAssetHandlesGzipHashesAndHttpErrors() {
    val body = "console.log('ota')".toByteArray()
    val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
    // Port 0 lets the system pick a free port, which is read back through server.address.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { exchange ->
        val bytes = when (exchange.requestURI.path) {
          "/main.js" -> body
          "/main.js.gz" -> gzipped
          else -> null
        }
        // A length of -1 tells HttpServer there is no body, which the 404 reply needs.
        exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
      }
      start()
    }
    try {
      val base = "http://127.0.0.1:${server.address.port}"
      val target = File(context.cacheDir, "main.js")
      // A download with empty compression and an empty hash is accepted as plain bytes.
      privateCall("downloadAsset", "$base/main.js", target, "", "")
      assertEquals(sha256(body), privateCall("computeSha256Hex", target))
      target.delete()
      // Compression name and hash match regardless of case. The hash is of the gzipped bytes, and
      // the file ends up decompressed.
      privateCall("downloadAsset", "$base/main.js.gz", target, "GZIP", sha256(gzipped).uppercase())
      assertEquals(body.decodeToString(), target.readText())
      // No temporary .download.gz file is left beside the target.
      assertFalse(File(context.cacheDir, "main.js.download.gz").exists())

      // The gzip case fails because its hash is of the decompressed body, not of the bytes that
      // were sent.
      val failures = listOf(
        listOf("$base/main.js.gz", "gzip", sha256(body)) to "Compressed SHA-256 mismatch",
        listOf("$base/missing.js", "", "") to "HTTP 404",
        listOf("$base/main.js", "br", "") to "Unsupported OTA compression",
      )
      for ((args, reason) in failures) {
        val error = assertThrows(Exception::class.java) { privateCall("downloadAsset", args[0], target, args[1], args[2]) }
        assertTrue(error.message!!, error.message!!.contains(reason))
      }
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun assetPathsStayInsideStaging() {
    // A trailing slash is dropped, while a ".." segment or an empty segment is refused.
    assertEquals("a/b", privateCall("sanitizeAssetPath", "a/b/"))
    for (path in listOf("../x", "a//b")) {
      assertThrows(path, IllegalArgumentException::class.java) { privateCall("sanitizeAssetPath", path) }
    }
  }

  @Test
  fun mainApplicationLaunchesAPendingBundleOnceThenTheEmbeddedOne() {
    val app = MainApplication()
    // MainApplication is built directly, so its base context is attached by reflection before use.
    ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
      .apply { isAccessible = true }.invoke(app, context)
    // getJSBundleFile is protected, so it is called by reflection.
    val getJSBundleFile = ReactNativeHost::class.java.getDeclaredMethod("getJSBundleFile").apply { isAccessible = true }
    installed()
    assertEquals(File(current, "index.android.bundle").absolutePath, getJSBundleFile.invoke(app.reactNativeHost))
    // A pending update is launched once: the second ask gets null, meaning the embedded bundle,
    // and current is removed.
    assertNull(getJSBundleFile.invoke(app.reactNativeHost))
    assertFalse(current.exists())
  }

  @Test
  fun launchBundleRules() {
    installed(status = "active")
    // An active update is launched on every ask.
    repeat(2) { assertEquals(File(current, "index.android.bundle"), OtaManager.getLaunchBundleFile(context)) }

    installed(runtimeVersion = "rn-0.76.0-android-hermes-newarch")
    // A different runtime version, or an update.json that is not valid JSON, gives the embedded
    // bundle.
    assertNull(OtaManager.getLaunchBundleFile(context))
    File(current, "update.json").writeText("{not json")
    assertNull(OtaManager.getLaunchBundleFile(context))
  }

  @Test
  fun markUpdateReadyActivatesOnlyTheInstalledUpdate() {
    assertEquals("no_update", result { ota.markUpdateReady("u1", it.promise) }.getString("reason"))
    installed()
    val mismatch = mapOf("markedReady" to false, "reason" to "update_id_mismatch")
    // A different id leaves the update alone and reports why.
    assertEquals(mismatch, result { ota.markUpdateReady("u0", it.promise) }.toHashMap())
    assertTrue(result { ota.markUpdateReady("u1", it.promise) }.getBoolean("markedReady"))
    // The right id moves the status from pending to active in update.json.
    assertEquals("active", JSONObject(File(current, "update.json").readText()).getString("status"))
  }

  @Test
  fun clearUpdatesRemovesCurrentAndPrevious() {
    installed()
    File(otaDir, "previous").mkdirs()
    assertTrue(result { ota.clearUpdates(it.promise) }.getBoolean("cleared"))
    assertFalse(current.exists())
    assertFalse(File(otaDir, "previous").exists())
  }
}
