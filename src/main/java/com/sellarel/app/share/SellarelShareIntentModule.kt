/*
 * Turns Android share intents (ACTION_SEND and ACTION_SEND_MULTIPLE) into React Native maps
 * holding an id, text, subject, MIME type, arrival time and the shared stream URIs with their
 * types and display names. JavaScript can pull a share with getInitialShare, or receive one as an
 * event when emitNewIntent reaches a live module. The companion object keeps the newest module and
 * the newest intent across instances. Both paths go through readShareIntent, which returns null
 * for anything that is not a non-empty share.
 */
package com.sellarel.app.share

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule

@ReactModule(name = SellarelShareIntentModule.NAME)
class SellarelShareIntentModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val NAME = "SellarelShareIntent"
    const val EVENT_NAME = "SellarelShareIntentReceived"

    /**
     * Set by each new module and cleared only by that same module's invalidate, so an older
     * instance cannot clear a newer one.
     */
    private var activeModule: SellarelShareIntentModule? = null
    /**
     * Kept even when no module is live, so a later getInitialShare can still read it.
     */
    private var latestIntent: Intent? = null

    fun emitNewIntent(intent: Intent) {
      latestIntent = intent
      activeModule?.emitShareIntent(intent)
    }
  }

  init {
    activeModule = this
  }

  override fun getName(): String = NAME

  override fun invalidate() {
    if (activeModule === this) {
      activeModule = null
    }
    super.invalidate()
  }

  @ReactMethod
  fun getInitialShare(promise: Promise) {
    try {
      // Prefers the intent of the activity on screen and falls back to the last intent passed to
      // emitNewIntent; a non-share intent resolves to null rather than rejecting.
      val currentIntent = reactApplicationContext.currentActivity?.intent ?: latestIntent
      promise.resolve(readShareIntent(currentIntent))
    } catch (error: Exception) {
      promise.reject(
        "share_intent_failed",
        error.message ?: "Could not read the shared content.",
        error
      )
    }
  }

  private fun emitShareIntent(intent: Intent) {
    // Intents that are not shares send no event.
    val payload = readShareIntent(intent) ?: return

    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_NAME, payload)
  }

  private fun readShareIntent(intent: Intent?): WritableMap? {
    val action = intent?.action ?: return null
    if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
      return null
    }

    val streamUris = readStreams(intent)
    val text = intent.getStringExtra(Intent.EXTRA_TEXT)
    val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)

    // A share with only a subject of "Hi" passes this check and yields a payload whose streams
    // array is empty.
    if (text.isNullOrBlank() && subject.isNullOrBlank() && streamUris.isEmpty()) {
      return null
    }

    // Stable id derived from the share contents, so the same share yields the same id
    val id = listOf(
      action,
      intent.type.orEmpty(),
      subject.orEmpty(),
      text.orEmpty(),
      streamUris.joinToString("|") { it.toString() }
    )
      .joinToString("|")
      .hashCode()
      .toString()

    val payload = Arguments.createMap().apply {
      putString("id", id)
      putString("action", action)
      putString("mimeType", intent.type)
      putString("subject", subject)
      putString("text", text)
      // Bridge maps have no long type, so the millisecond timestamp goes across as a double.
      putDouble("receivedAt", System.currentTimeMillis().toDouble())
    }

    val streams = Arguments.createArray()
    streamUris.forEach { uri ->
      val stream = Arguments.createMap().apply {
        putString("uri", uri.toString())
        putString("mimeType", mimeTypeFor(uri, intent.type))
        putString("fileName", displayNameFor(uri))
      }
      streams.pushMap(stream)
    }
    payload.putArray("streams", streams)

    return payload
  }

  private fun readStreams(intent: Intent): List<Uri> = when (intent.action) {
    Intent.ACTION_SEND -> readSingleStream(intent)?.let { listOf(it) }.orEmpty()
    Intent.ACTION_SEND_MULTIPLE -> readMultipleStreams(intent)
    else -> emptyList()
  }

  private fun readSingleStream(intent: Intent): Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
  } else {
    // The older untyped getter is paired with a safe cast, so a non-Uri parcelable becomes null
    // instead of throwing.
    @Suppress("DEPRECATION")
    intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
  }

  private fun readMultipleStreams(intent: Intent): List<Uri> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
  } else {
    @Suppress("DEPRECATION")
    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
  }
    ?.filterNotNull()
    .orEmpty()

  private fun mimeTypeFor(uri: Uri, fallback: String?): String? = try {
    // The content provider's type wins, and the intent-wide type is used when it returns null or
    // throws.
    reactApplicationContext.contentResolver.getType(uri) ?: fallback
  } catch (_: Exception) {
    fallback
  }

  private fun displayNameFor(uri: Uri): String? = try {
    reactApplicationContext.contentResolver.query(
      uri,
      arrayOf(OpenableColumns.DISPLAY_NAME),
      null,
      null,
      null
    )?.use { cursor ->
      if (cursor.moveToFirst()) {
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // A null result covers no row, a missing column or a failed query; the file name is
        // optional in the payload.
        if (index >= 0) cursor.getString(index) else null
      } else {
        null
      }
    }
  } catch (_: Exception) {
    null
  }

  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Double) {}
}
