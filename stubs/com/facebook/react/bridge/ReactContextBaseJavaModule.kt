// Stand-in for React Native's native module base types (com.facebook.react.bridge): a module has
// a name that JavaScript looks it up by, its context, and is invalidated when the host goes.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule {
  override fun invalidate() {}
}

/** Marks a method that JavaScript can call. */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

object UiThreadUtil {
  private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

  @JvmStatic fun runOnUiThread(runnable: Runnable) {
    mainHandler.post(runnable)
  }
}
