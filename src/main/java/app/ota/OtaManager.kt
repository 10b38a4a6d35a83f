/*
 * Downloads, verifies and activates over-the-air JavaScript bundle packages under the app's files
 * directory, and picks which bundle to launch. installUpdate checks the runtime version and an RSA
 * signature over a JSON signing payload that must match the update map. It then downloads each
 * listed file into a fresh staging directory, checks hashes and sizes, writes update.json with
 * status pending, and swaps staging into the current directory. getLaunchBundleFile hands out a
 * pending bundle for one launch only; markUpdateReady with the matching updateId must run during
 * that launch to make it active, or the next launch clears all updates. All persistent state lives
 * in that update.json manifest.
 */
package app.ota

import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPInputStream

object OtaManager {
  private const val PlatformName = "android"
  /**
   * Must equal the update's runtimeVersion at install and the manifest's at launch; with any other
   * value getLaunchBundleFile returns null for an installed package, though its files stay on
   * disk.
   */
  val RuntimeVersion = "rn-0.77.1-android-hermes-newarch"
  private const val BundleFileName = "index.android.bundle"
  private const val UpdateDirName = "exampleapp-ota"
  private const val CurrentDirName = "current"
  private const val PreviousDirName = "previous"
  private const val MetaFileName = "update.json"
  /**
   * verifySignature strips the PEM header, footer and all whitespace, then Base64-decodes the rest
   * as an X.509 SubjectPublicKeyInfo RSA key.
   */
  private const val PublicKeyPem =
    """
-----BEGIN PUBLIC KEY-----
MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiay9wQRgXoWhc3QyHpDo
rbh29TvgXAW27CXbQ18u01kwWuqD/4pjuq3IdZ2sITBPQIIIoAmcq1RDcQ0XcG8S
OKYNAsid/hy1YlpwHCb8T9fVkHR9S83beyx3nRMsgOs19YHP+a0YMrfQTrD6s3T0
TrljhghDbQf1g6l7nL5yumuzLnBqu+x/CyznEBej30jeH6mRe0fgdoqV5IR/6+TS
/CBdya8/jKOGUG19ywCfp3VS0MxlGpBeFKN93PIpCgI3AF6fugb2CWjJWepL7BLe
9aDQPk20RXXtRZ0HANSMkbex5HD/P1QdI/fVLJeyB31OSsCMMTz3fSpoiKD6A3hG
YwIDAQAB
-----END PUBLIC KEY-----
"""

  /**
   * Removes only the current and previous directories; staging directories are not touched here.
   */
  fun clearUpdates(context: Context): Map<String, Any> {
    deleteIfExists(getCurrentDir(context))
    deleteIfExists(File(getOtaDir(context), PreviousDirName))
    return mapOf("cleared" to true)
  }

  /**
   * Signature and payload checks run before any directory is created or any byte is downloaded.
   * Every failure is thrown to the caller rather than returned in the map.
   */
  fun installUpdate(context: Context, update: ReadableMap): Map<String, Any> {
    val updateId = OtaArgs.requireString(update, "updateId")
    val runtimeVersion = OtaArgs.requireString(update, "runtimeVersion")
    if (runtimeVersion != RuntimeVersion) {
      throw IllegalArgumentException("OTA runtimeVersion mismatch: $runtimeVersion")
    }
    verifySignature(update)

    val bundleFile = OtaArgs.optString(update, "bundleFile", BundleFileName)
    val files = OtaArgs.requireArray(update, "files")
    // The timestamp suffix gives each attempt its own directory, even when the same updateId is
    // installed twice.
    val staging = File(getOtaDir(context), "staging-$updateId-${System.currentTimeMillis()}")
    deleteIfExists(staging)
    // mkdirs returns false when the directory already exists, so isDirectory decides whether that
    // is really an error.
    if (!staging.mkdirs() && !staging.isDirectory) {
      throw IllegalStateException("Could not create OTA staging directory.")
    }

    // A failed download, check or write removes staging, so a failed install leaves no partial
    // files behind.
    try {
      for (i in 0 until files.size()) {
        val file = files.getMap(i) ?: throw IllegalArgumentException("Invalid OTA file entry.")
        // Paths containing ".." or empty segments are rejected before any file is created, which
        // keeps every target inside staging.
        val relativePath = sanitizeAssetPath(OtaArgs.requireString(file, "path"))
        val target = File(staging, relativePath)
        target.parentFile?.let { parent ->
          if (!parent.exists() && !parent.mkdirs()) {
            throw IllegalStateException("Could not create OTA asset directory.")
          }
        }
        downloadAsset(
          OtaArgs.requireString(file, "url"),
          target,
          OtaArgs.optString(file, "compression", ""),
          OtaArgs.optString(file, "compressedSha256", "")
        )
        // The hash is checked on the final, decompressed file; compressedSha256 covers only the
        // downloaded gzip in downloadAsset.
        val expectedSha256 = OtaArgs.requireString(file, "sha256").lowercase()
        val actualSha256 = computeSha256Hex(target)
        if (expectedSha256 != actualSha256) {
          throw IllegalStateException("SHA-256 mismatch for $relativePath")
        }
        // A missing or non-numeric size becomes 0, which skips the check; "1024" requires exactly
        // 1024 bytes on disk.
        val size = OtaArgs.optNumericString(file, "size", "0").toLongOrNull() ?: 0L
        if (size > 0 && target.length() != size) {
          throw IllegalStateException("Size mismatch for $relativePath")
        }
      }

      // The bundle must be one of the downloaded files, since nothing else is written into staging
      // before this point.
      val bundle = File(staging, bundleFile)
      if (!bundle.isFile) {
        throw IllegalStateException("OTA package missing $bundleFile")
      }

      // Status pending with launchCount 0 lets exactly one launch use the bundle before
      // markUpdateReady is required.
      val meta = JSONObject()
        .put("updateId", updateId)
        .put("runtimeVersion", runtimeVersion)
        .put("bundleFile", bundleFile)
        .put("status", "pending")
        .put("launchCount", 0)
        .put("installedAt", System.currentTimeMillis())
      writeUpdateManifest(staging, meta)
    } catch (e: Exception) {
      deleteIfExists(staging)
      throw e
    }

    val current = getCurrentDir(context)
    val previous = File(getOtaDir(context), PreviousDirName)
    deleteIfExists(previous)
    // The old package is moved aside so staging can take the current name; if that rename fails,
    // current is deleted instead.
    if (current.exists() && !current.renameTo(previous)) {
      deleteIfExists(current)
    }
    if (!staging.renameTo(current)) {
      deleteIfExists(staging)
      throw IllegalStateException("Could not activate OTA package.")
    }
    // Reached only after the swap succeeded, so the old package is no longer needed.
    deleteIfExists(previous)
    return mapOf("installed" to true, "updateId" to updateId, "status" to "pending")
  }

  /**
   * A null result means there is no usable OTA bundle: no manifest, a runtime mismatch, a missing
   * bundle file, or a discarded pending update.
   */
  fun getLaunchBundleFile(context: Context): File? {
    val current = getCurrentDir(context)
    val meta = readUpdateManifest(current) ?: return null
    if (meta.optString("runtimeVersion") != RuntimeVersion) {
      return null
    }

    val bundle = File(current, meta.optString("bundleFile", BundleFileName))
    if (!bundle.isFile) {
      return null
    }

    // Example: install writes launchCount 0. The first launch writes 1 and returns the bundle. If
    // markUpdateReady was not called, the second launch sees 1, clears everything and returns
    // null.
    if (meta.optString("status") == "pending") {
      val launchCount = meta.optInt("launchCount", 0)
      // A pending update that was already launched once without being marked ready is discarded.
      if (launchCount >= 1) {
        clearUpdates(context)
        return null
      }
      meta.put("launchCount", launchCount + 1)
      writeUpdateManifest(current, meta)
    }
    return bundle
  }

  /**
   * The updateId must match the installed manifest, so a stale ready signal cannot activate a
   * newer package.
   */
  fun markUpdateReady(context: Context, updateId: String): Map<String, Any> {
    val current = getCurrentDir(context)
    val meta = readUpdateManifest(current)
      ?: return mapOf("markedReady" to false, "reason" to "no_update")
    if (meta.optString("updateId") != updateId) {
      return mapOf("markedReady" to false, "reason" to "update_id_mismatch")
    }
    meta.put("status", "active")
    meta.put("readyAt", System.currentTimeMillis())
    writeUpdateManifest(current, meta)
    return mapOf("markedReady" to true, "updateId" to updateId, "status" to "active")
  }

  /**
   * With no manifest, the map reports an empty update id, status "embedded" and the default bundle
   * file name.
   */
  fun getUpdateInfo(context: Context): Map<String, Any> {
    val current = getCurrentDir(context)
    val meta = readUpdateManifest(current)
    return mapOf(
      "platform" to PlatformName,
      "runtimeVersion" to RuntimeVersion,
      "channel" to "vivo",
      "appVersion" to "1.0.3",
      "versionBuild" to "34",
      "currentUpdateId" to (meta?.optString("updateId") ?: ""),
      "currentStatus" to (meta?.optString("status") ?: "embedded"),
      "bundleFile" to (meta?.optString("bundleFile") ?: BundleFileName)
    )
  }

  private fun getOtaDir(context: Context): File = File(context.filesDir, UpdateDirName)

  private fun getCurrentDir(context: Context): File = File(getOtaDir(context), CurrentDirName)

  private fun deleteIfExists(dir: File) {
    if (dir.exists()) {
      dir.deleteRecursively()
    }
  }

  /**
   * Only empty or "gzip" compression is accepted, compared after trimming and lowercasing.
   */
  private fun downloadAsset(url: String, target: File, compression: String, compressedSha256: String) {
    val normalizedCompression = compression.trim().lowercase()
    if (normalizedCompression.isNotEmpty() && normalizedCompression != "gzip") {
      throw IllegalArgumentException("Unsupported OTA compression: $compression")
    }
    val useGzip = normalizedCompression == "gzip"
    // Gzip data lands in a sibling "<name>.download.gz" file and is then inflated into target;
    // otherwise bytes go straight to target.
    val downloadTarget = if (useGzip) File(target.parentFile, "${target.name}.download.gz") else target
    downloadTarget.delete()
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15_000
      readTimeout = 60_000
      instanceFollowRedirects = true
      setRequestProperty("User-Agent", "ExampleApp-OTA/1 Android")
    }
    try {
      // Reading responseCode sends the request; any non-2xx status aborts before any body is
      // written.
      val status = connection.responseCode
      if (status !in 200..299) {
        throw IllegalStateException("Download failed with HTTP $status")
      }
      connection.inputStream.use { input ->
        downloadTarget.outputStream().use { output ->
          input.copyTo(output)
        }
      }
    } finally {
      // disconnect runs on both success and failure, after the streams are closed.
      connection.disconnect()
    }
    if (!useGzip) {
      return
    }
    // The compressed hash is optional; when it is blank, only the decompressed hash checked by
    // installUpdate applies.
    if (compressedSha256.isNotBlank()) {
      val actualCompressedSha256 = computeSha256Hex(downloadTarget)
      if (actualCompressedSha256 != compressedSha256.lowercase()) {
        downloadTarget.delete()
        throw IllegalStateException("Compressed SHA-256 mismatch for ${target.name}")
      }
    }
    target.delete()
    downloadTarget.inputStream().use { compressed ->
      GZIPInputStream(compressed).use { input ->
        target.outputStream().use { output ->
          input.copyTo(output)
        }
      }
    }
    // The temporary gzip file is removed once the inflated output is written.
    downloadTarget.delete()
  }

  private fun readUpdateManifest(currentDir: File): JSONObject? {
    val file = File(currentDir, MetaFileName)
    if (!file.isFile) {
      return null
    }
    // Unreadable or malformed JSON yields null, which callers treat the same as having no update.
    return runCatching { JSONObject(file.readText()) }.getOrNull()
  }

  /**
   * Backslashes become slashes, and surrounding whitespace and trailing slashes are trimmed.
   * "js\\a.js" becomes "js/a.js", while "/a", "a//b" and "../x" throw, because they contain empty
   * or ".." segments.
   */
  private fun sanitizeAssetPath(path: String): String {
    val normalized = path.replace('\\', '/').trim().trimEnd('/')
    if (normalized.isBlank() || normalized.split('/').any { it == ".." || it.isBlank() }) {
      throw IllegalArgumentException("Invalid OTA file path.")
    }
    return normalized
  }

  /**
   * Streams the file through the digest, so large bundles are never held in memory. Output is
   * lowercase hex, two characters per byte, 64 in all.
   */
  private fun computeSha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at end of stream; 0 is treated as the end as well.
        if (read <= 0) {
          break
        }
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  /**
   * The signature covers the exact UTF-8 bytes of the signingPayload string. verifySigningPayload
   * then ties that signed text to the unsigned fields that installUpdate actually uses.
   */
  private fun verifySignature(update: ReadableMap) {
    val signature = OtaArgs.optString(update, "signature", "")
    val signingPayload = OtaArgs.optString(update, "signingPayload", "")
    if (signature.isBlank() || signingPayload.isBlank()) {
      throw SecurityException("OTA update is missing signature.")
    }

    val keySpec = X509EncodedKeySpec(
      Base64.decode(
        PublicKeyPem
          .replace("-----BEGIN PUBLIC KEY-----", "")
          .replace("-----END PUBLIC KEY-----", "")
          .replace(Regex("\\s"), ""),
        Base64.DEFAULT
      )
    )
    val publicKey: PublicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
    val verifier = Signature.getInstance("SHA256withRSA")
    verifier.initVerify(publicKey)
    verifier.update(signingPayload.toByteArray(Charsets.UTF_8))
    if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
      throw SecurityException("OTA signature verification failed.")
    }

    verifySigningPayload(update, signingPayload)
  }

  /**
   * Defaults match those in installUpdate (bundleFile, size 0), so omitting a field in both places
   * still compares equal.
   */
  private fun verifySigningPayload(update: ReadableMap, signingPayload: String) {
    val payload = JSONObject(signingPayload)
    if (payload.optInt("schemaVersion") != 1 ||
      payload.optString("updateId") != OtaArgs.requireString(update, "updateId") ||
      payload.optString("platform") != PlatformName ||
      payload.optString("runtimeVersion") != OtaArgs.requireString(update, "runtimeVersion") ||
      payload.optString("bundleFile") != OtaArgs.optString(update, "bundleFile", BundleFileName)
    ) {
      throw SecurityException("OTA signing payload does not match update metadata.")
    }

    val payloadFiles = payload.optJSONArray("files")
      ?: throw SecurityException("OTA signing payload is missing files.")
    val files = OtaArgs.requireArray(update, "files")
    // Entries are compared by index, so the signed list must have the same order as well as the
    // same count.
    if (payloadFiles.length() != files.size()) {
      throw SecurityException("OTA signing payload file count mismatch.")
    }

    for (i in 0 until files.size()) {
      val file = files.getMap(i) ?: throw SecurityException("Invalid OTA file entry.")
      val payloadFile = payloadFiles.optJSONObject(i) ?: throw SecurityException("Invalid OTA signed file entry.")
      // Only path, sha256, kind and size are compared; url, compression and compressedSha256 are
      // not part of this check.
      if (payloadFile.optString("path") != OtaArgs.requireString(file, "path") ||
        payloadFile.optString("sha256") != OtaArgs.requireString(file, "sha256") ||
        payloadFile.optString("kind") != OtaArgs.optString(file, "kind", "asset") ||
        payloadFile.optLong("size") != (OtaArgs.optNumericString(file, "size", "0").toLongOrNull() ?: 0L)
      ) {
        throw SecurityException("OTA signing payload file mismatch.")
      }
    }
  }

  /**
   * Rewrites the whole manifest on each call, creating the directory first if needed.
   */
  private fun writeUpdateManifest(currentDir: File, meta: JSONObject) {
    if (!currentDir.exists() && !currentDir.mkdirs()) {
      throw IllegalStateException("Could not create OTA metadata directory.")
    }
    File(currentDir, MetaFileName).writeText(meta.toString())
  }
}
