/*
 * Lets React Native check and request permission to install unknown apps, then hand a downloaded
 * APK to the system installer. installDownloadedApk runs its checks in a fixed order: install
 * permission, that the file exists, the .apk extension, an optional SHA-256 match, and only then a
 * FileProvider content URI and an ACTION_VIEW intent. Each failed check rejects the promise with
 * its own error code, and a resolved true means only that an activity was started.
 */
package com.sellarel.app.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.io.File
import java.security.MessageDigest
import java.util.Locale

@ReactModule(name = SellarelApkInstallerModule.NAME)
class SellarelApkInstallerModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val NAME = "SellarelApkInstaller"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
  }

  override fun getName(): String = NAME

  @ReactMethod
  fun canRequestPackageInstalls(promise: Promise) {
    try {
      // Lets JavaScript decide whether to call openInstallPermissionSettings before attempting an
      // install.
      promise.resolve(canInstallPackages())
    } catch (error: Exception) {
      promise.reject("apk_install_permission_check_failed", error.message, error)
    }
  }

  @ReactMethod
  fun openInstallPermissionSettings(promise: Promise) {
    try {
      val packageUri = Uri.parse("package:${reactApplicationContext.packageName}")
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
      } else {
        Intent(Settings.ACTION_SECURITY_SETTINGS)
      }

      // The activity is started from the application context rather than an activity, so it needs
      // its own task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      // Resolves once the settings screen opens, not when the user grants the permission.
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("apk_install_settings_failed", error.message, error)
    }
  }

  @ReactMethod
  fun installDownloadedApk(fileUri: String, expectedSha256: String?, promise: Promise) {
    try {
      if (!canInstallPackages()) {
        promise.reject(
          "install_permission_required",
          "Allow Sellarel to install unknown apps, then tap update again."
        )
        return
      }

      val file = fileFromUri(fileUri)
      if (!file.exists() || !file.isFile) {
        promise.reject("apk_missing", "The downloaded APK could not be found.")
        return
      }

      if (!file.name.lowercase(Locale.US).endsWith(".apk")) {
        promise.reject("apk_invalid_file", "The downloaded file is not an APK.")
        return
      }

      // An empty expected hash skips verification
      val expectedHash = expectedSha256?.trim()?.lowercase(Locale.US).orEmpty()
      // The expected hash is trimmed and lowercased to match sha256's lowercase hex, so " ABC…"
      // compares equal to "abc…".
      if (expectedHash.isNotEmpty() && sha256(file) != expectedHash) {
        promise.reject("apk_hash_mismatch", "The downloaded APK did not match the release hash.")
        return
      }

      // The authority must match a FileProvider declared for this package, and the file must lie
      // under its configured paths, otherwise this throws and ends in apk_install_failed.
      val apkUri = FileProvider.getUriForFile(
        reactApplicationContext,
        "${reactApplicationContext.packageName}.fileprovider",
        file
      )
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, APK_MIME_TYPE)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The installer reads the APK through the content URI, so it needs this temporary read
        // grant.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        putExtra(Intent.EXTRA_RETURN_RESULT, true)
      }

      reactApplicationContext.startActivity(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("apk_install_failed", error.message, error)
    }
  }

  /**
   * canRequestPackageInstalls exists only from Android 8.0, so older versions always report true.
   */
  private fun canInstallPackages(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
    reactApplicationContext.packageManager.canRequestPackageInstalls()

  // Accepts file:// URIs or plain paths without a scheme
  private fun fileFromUri(fileUri: String): File {
    val uri = Uri.parse(fileUri)
    return when (uri.scheme) {
      "file" -> File(uri.path ?: throw IllegalArgumentException("APK file path is missing."))
      null, "" -> File(fileUri)
      else -> throw IllegalArgumentException("APK file must use a file URI.")
    }
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      // Hashes the file in fixed-size chunks so the whole APK is never held in memory.
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lowercase hex digits, giving a 64-character string.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }
}
