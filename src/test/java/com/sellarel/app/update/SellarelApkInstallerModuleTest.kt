/*
 * Robolectric tests for the APK installer module. Before each test the app is started, the module
 * is fetched by name, and a small fake apk is written to the cache directory. Module calls go
 * through an awaited JsPromise. The shadow package manager plays the install-unknown-apps switch,
 * and the shadow application records each activity the module starts.
 */
package com.sellarel.app.update

import android.content.Intent
import android.provider.Settings
import com.sellarel.app.JsPromise
import com.sellarel.app.MainActivity
import com.sellarel.app.clearFileProviderRoots
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SellarelApkInstallerModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var module: SellarelApkInstallerModule
  private lateinit var apk: File

  @Before
  fun startApp() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    module = activity.getNativeModule(SellarelApkInstallerModule.NAME) as SellarelApkInstallerModule
    // Its bytes are not a real package, yet it passes every check. The .zip case below is refused,
    // so the apk is judged without being parsed.
    apk = File(activity.cacheDir, "sellarel-2.0.apk").apply { writeText("apk bytes") }
    // Both outlive a test in the same sandbox.
    allowInstalls(false)
    clearFileProviderRoots()
  }

  /** The user's "install unknown apps" switch. */
  private fun allowInstalls(allowed: Boolean = true) = shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)

  private fun install(uri: String, sha256: String?) = JsPromise().also { module.installDownloadedApk(uri, sha256, it) }.await()

  /**
   * Robolectric pops the recorded intent, so each call returns the next activity launched.
   */
  private fun startedActivity() = shadowOf(activity.application).nextStartedActivity

  @Test
  fun installPermissionIsReadAndItsSettingsScreenOpens() {
    // The switch is off from setup, so false comes first.
    assertEquals(false, JsPromise().also(module::canRequestPackageInstalls).await().value)
    allowInstalls()
    assertEquals(true, JsPromise().also(module::canRequestPackageInstalls).await().value)
    assertEquals(true, JsPromise().also(module::openInstallPermissionSettings).await().value)
    val settings = startedActivity()
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.sellarel.app", settings.dataString)
  }

  @Test
  fun checkedApkIsHandedToTheInstallerThroughTheFileProvider() {
    allowInstalls()
    // Lowercase hex SHA-256 of the apk's bytes, two digits per byte.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    assertEquals(true, install("file://${apk.path}", " ${sha256.uppercase()} ").value)
    val installer = startedActivity()
    assertEquals(Intent.ACTION_VIEW, installer.action)
    // The file in cacheDir is exposed under the provider's cache path, so the installer gets a
    // content uri, not the file path.
    assertEquals("content://com.sellarel.app.fileprovider/cache/sellarel-2.0.apk", installer.dataString)
    assertEquals("application/vnd.android.package-archive", installer.type)
    // Only the read-grant bit is masked, so other flags may be set too.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // No expected hash: the check is skipped.
    assertEquals(true, install(apk.path, "").value)
  }

  @Test
  fun eachFailedCheckRejectsWithItsCode() {
    // The switch is still off from setup, so even this valid apk is refused.
    assertEquals("install_permission_required", install(apk.path, null).code)
    allowInstalls()
    assertEquals("apk_missing", install(File(activity.cacheDir, "gone.apk").path, null).code)
    val zip = File(activity.filesDir, "update.zip").apply { writeText("zip") }
    assertEquals("apk_invalid_file", install(zip.path, null).code)
    // Thirty-two zero bytes written as 64 hex digits: the right length but the wrong hash.
    assertEquals("apk_hash_mismatch", install(apk.path, "00".repeat(32)).code)
    // A remote https uri is expected to end as apk_install_failed, not apk_missing.
    assertEquals("apk_install_failed", install("https://example.invalid/sellarel.apk", null).code)
  }
}
