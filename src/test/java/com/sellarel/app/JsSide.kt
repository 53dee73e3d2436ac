package com.sellarel.app

import android.os.Looper
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the JavaScript side for tests and the example: promises it awaits and events it hears.
 */
class JsPromise : Promise {
  @Volatile var settled = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) = settle(Arguments.toJs(value), null)
  override fun reject(code: String, message: String?) = settle(message, code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(message, code)

  private fun settle(value: Any?, code: String?) {
    check(!settled) { "settled twice" }
    this.value = value
    this.code = code
    settled = true
  }

  /** Runs the main looper until the promise settles, as JavaScript awaits it. */
  fun await(): JsPromise {
    waitUntil { settled }
    return this
  }

  @Suppress("UNCHECKED_CAST")
  fun map() = await().also { check(code == null) { "rejected $code: $value" } }.value as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  fun list() = await().also { check(code == null) { "rejected $code: $value" } }.value as List<Map<String, Any?>>

  fun rejection() = await().code
}

class JsEvents : DeviceEventManagerModule.RCTDeviceEventEmitter {
  val received = CopyOnWriteArrayList<Pair<String, Any?>>()

  override fun emit(eventName: String, data: Any?) {
    received.add(eventName to Arguments.toJs(data))
  }

  @Suppress("UNCHECKED_CAST")
  fun named(name: String) = received.filter { it.first == name }.map { it.second as Map<String, Any?> }
}

/** Idles the main looper and lets background threads run until the condition holds (10 s at most). */
fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < deadline) { "timed out" }
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
}

/** FileProvider caches its roots statically, while each test gets new app folders. */
fun clearFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
