/*
 * Tests TsdAppUpdate against a local HttpServer that serves a freshly signed APK to a debug build
 * signed with the "app" certificate. A download must match URL, size, hash, signer and a newer
 * version code before it is kept under the cache's tsd-updates folder. A running download can be
 * cancelled, and installing hands a content URI to the package installer. respond lets each test
 * change what the server sends, and requests counts what reached it.
 */
package ru.ralmerix.tsd.controls

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import com.android.apksig.ApkSigner
import com.android.apksig.KeyConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.HostPromise
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import ru.ralmerix.tsd.AppTest
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The update served by a local server to the app running as a debug build. The APK is the build's
 * update-unsigned.apk (versionCode 2), signed here by the build's keys: "app" is the installed app's.
 */
@RunWith(RobolectricTestRunner::class)
class TsdAppUpdateModuleTest : AppTest() {
  /**
   * The keystore is read when each test instance is constructed, so target/update-keys.p12 must
   * exist before the tests run.
   */
  private val keys = KeyStore.getInstance("PKCS12").apply {
    File("target/update-keys.p12").inputStream().use { load(it, PASSWORD) }
  }
  /**
   * Signed at most once per test instance, on first use.
   */
  private val apk by lazy { sign("app") }
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
  private val url get() = "http://localhost:${server.address.port}/download/tsd.apk"
  private var requests = 0
  private var respond: (HttpExchange) -> Unit = { serve(it, apk) }

  private fun sign(alias: String): ByteArray {
    val key = KeyConfig.Jca(keys.getKey(alias, PASSWORD) as PrivateKey)
    val signer = ApkSigner.SignerConfig.Builder(alias, key, listOf(certificate(alias))).build()
    val signed = File.createTempFile("update", ".apk")
    // Both signed copies come from the same unsigned build output, so apk and other differ only in
    // their signer.
    ApkSigner.Builder(listOf(signer)).setInputApk(File("target/update-unsigned.apk")).setOutputApk(signed).build().sign()
    return signed.readBytes()
  }

  private fun certificate(alias: String) = keys.getCertificate(alias) as X509Certificate

  private fun serve(exchange: HttpExchange, body: ByteArray) {
    exchange.sendResponseHeaders(200, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
  }

  private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * The defaults describe the served APK truthfully, so a case can override one argument to make
   * one check fail.
   */
  private fun download(bytes: ByteArray = apk, versionCode: Int = 2, address: String = url, hash: String = sha256(bytes)) =
    update("downloadUpdate", address, hash, bytes.size, versionCode)

  private fun update(function: String, vararg args: Any?) = host.callAsync("TsdAppUpdate", function, *args).await()

  private val HostPromise.path get() = (value as Map<*, *>)["path"] as String

  private fun updates() = File(app.cacheDir, "tsd-updates").list()!!.toList()

  @Before fun installedAppIsADebugBuildSignedByTheAppKey() {
    // The mutable PackageInfo lets the test set the certificate that UPDATE_SIGNATURE is checked
    // against.
    val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    installed.signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
      shadowOf(it).setSignatures(arrayOf(Signature(certificate("app").encoded)))
    }
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // Each request is counted and then passed to whatever respond holds at that moment; use closes
    // the exchange afterwards.
    server.createContext("/") { exchange -> requests++; exchange.use(respond) }
    server.start()
  }

  @After fun stopServer() = server.stop(0)

  @Test fun installedVersionAndInstallPermissionComeFromThePackageManager() {
    // The map comparison is type-sensitive: versionCode must come back as Long 1 and sdkInt as Int
    // 35.
    val installed = mapOf("versionName" to "1.0", "versionCode" to 1L, "packageName" to app.packageName, "sdkInt" to 35)
    assertEquals(installed, host.call("TsdAppUpdate", "installedVersion"))
    assertEquals(true, host.call("TsdAppUpdate", "canInstallPackages"))
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals(false, host.call("TsdAppUpdate", "canInstallPackages"))
  }

  @Test fun downloadSavesTheCheckedApkAndReportsProgress() {
    val progress = mutableListOf<Any?>()
    host.addListener("TsdAppUpdate", "onDownloadProgress") { synchronized(progress) { progress += it["downloaded"] } }
    val result = download()
    assertEquals(null, result.message)
    assertEquals(2L, (result.value as Map<*, *>)["versionCode"])
    // The saved name carries the version code and the hash, e.g. update-v2-<64 hex>.apk, and the
    // returned path equals the canonical one.
    assertEquals(File(app.cacheDir, "tsd-updates/update-v2-${sha256(apk)}.apk").canonicalPath, result.path)
    assertArrayEquals(apk, File(result.path).readBytes())
    // Only the ends are checked: the first event reports 0 bytes and the last the full size,
    // whatever chunks lie between.
    assertEquals(listOf(0L, apk.size.toLong()), listOf(progress.first(), progress.last()))
  }

  @Test fun downloadRefusesWhatItMustNotSave() {
    // A request without a query is redirected to the same path with ?mirror=1, which is served;
    // two requests show the redirect was followed.
    respond = { exchange ->
      if (exchange.requestURI.query == null) {
        exchange.responseHeaders.add("Location", "/download/tsd.apk?mirror=1")
        exchange.sendResponseHeaders(302, -1)
      } else serve(exchange, apk)
    }
    assertEquals(null, download().message)
    assertEquals(2, requests)

    respond = { serve(it, apk) }
    assertEquals("UPDATE_HASH", download(hash = "0".repeat(64)).code)
    // After the hash mismatch only the earlier good file remains.
    assertEquals(listOf("update-v2-${sha256(apk)}.apk"), updates())
    val other = sign("other")
    respond = { serve(it, other) }
    // Size and hash are computed from the other APK itself, so only the signer check can fail.
    assertEquals("UPDATE_SIGNATURE", download(other).code)

    // Reset so the check at the end shows these three are refused before any request is made.
    requests = 0
    assertEquals("UPDATE_VERSION", download(versionCode = 1).code)
    assertEquals("UPDATE_METADATA", download(address = "https://elsewhere.example/download/tsd.apk").code)
    assertEquals("UPDATE_METADATA", download(address = url.replace("tsd.apk", "other.apk")).code)
    assertEquals(0, requests)
  }

  @Test fun cancelDownloadRejectsTheRunningDownload() {
    assertEquals(false, host.call("TsdAppUpdate", "cancelDownload"))
    // Released after the first chunk, so cancel lands while the body is still being sent.
    val sending = CountDownLatch(1)
    respond = { exchange ->
      // Without keep-alive, the client's disconnect closes the socket rather than draining the rest.
      exchange.responseHeaders.add("Connection", "close")
      exchange.sendResponseHeaders(200, apk.size.toLong())
      for (offset in apk.indices step 64) {
        // 64-byte chunks 100 ms apart keep the transfer running long enough to cancel in the
        // middle.
        exchange.responseBody.write(apk, offset, minOf(64, apk.size - offset))
        exchange.responseBody.flush()
        sending.countDown()
        Thread.sleep(100)
      }
    }
    val download = host.callAsync("TsdAppUpdate", "downloadUpdate", url, sha256(apk), apk.size, 2)
    assertTrue(sending.await(20, TimeUnit.SECONDS))
    assertEquals(true, host.call("TsdAppUpdate", "cancelDownload"))
    assertEquals("UPDATE_CANCELLED", download.await().code)
    // The partial file is removed, leaving the folder empty.
    assertEquals(emptyList<String>(), updates())
  }

  @Test fun openInstallPermissionSettingsOpensThisPackagesScreen() {
    assertEquals(null, update("openInstallPermissionSettings").code)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
    assertEquals("package:ru.ralmerix.tsd.nativeapp", started.dataString)
    // With the activity destroyed there is nothing to start settings from, so the call rejects
    // with UPDATE_NO_ACTIVITY.
    controller.pause().stop().destroy()
    assertEquals("UPDATE_NO_ACTIVITY", update("openInstallPermissionSettings").code)
  }

  /** The only test that asks FileProvider for a URI: it keeps the first cache folder that it sees. */
  @Test fun installUpdateHandsTheSavedApkToThePackageInstaller() {
    val path = download().path
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals("UPDATE_PERMISSION", update("installUpdate", path).code)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    // A copy with the same name in filesDir is refused, so the file must lie in the update folder.
    val outside = File(app.filesDir, File(path).name).apply { writeBytes(apk) }
    assertEquals("UPDATE_PATH", update("installUpdate", outside.path).code)

    assertEquals(null, update("installUpdate", path).message)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("application/vnd.android.package-archive", started.type)
    // The APK goes out through the app's FileProvider authority, with read permission for the
    // installer.
    assertTrue(started.dataString!!.startsWith("content://ru.ralmerix.tsd.nativeapp.tsd.updates/"))
    assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  private companion object {
    val PASSWORD = "android".toCharArray()
  }
}
