// Stand-in for React Native's ReactApplicationContext (com.facebook.react.bridge): the
// application's context as the native modules see it, with the activity in front and the way to
// the JavaScript side.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  /** The host's activity while it is resumed. */
  @Volatile var currentActivity: Activity? = null

  /** True from the host's start until it is destroyed. */
  @Volatile var active = true

  /** The JavaScript side's event emitter: each device event a module emits reaches it. */
  @Volatile var jsEventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { _, _ -> }

  fun hasActiveReactInstance() = active

  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(jsEventEmitter)
}
