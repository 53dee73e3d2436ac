// Stand-in for React Native's ReactActivity (com.facebook.react): the host activity. It builds the
// modules of the application's packages, keeps the modules' current activity while resumed,
// passes permission results to the module that asked, and invalidates the modules when destroyed.
// JavaScript draws the UI, so it sets no content view; the JavaScript side finds a module by name
// through getNativeModule.
package com.facebook.react

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

abstract class ReactActivity : ComponentActivity(), PermissionAwareActivity {
  lateinit var reactContext: ReactApplicationContext
    private set
  private val modules = LinkedHashMap<String, NativeModule>()
  private var permissionListener: PermissionListener? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactContext = ReactApplicationContext(application)
    (application as ReactApplication).packages
      .flatMap { it.createNativeModules(reactContext) }
      .associateByTo(modules) { it.getName() }
  }

  override fun onResume() {
    super.onResume()
    reactContext.currentActivity = this
  }

  override fun onPause() {
    if (reactContext.currentActivity === this) reactContext.currentActivity = null
    super.onPause()
  }

  override fun onDestroy() {
    modules.values.forEach { it.invalidate() }
    reactContext.active = false
    super.onDestroy()
  }

  fun getNativeModule(name: String): NativeModule? = modules[name]

  override fun requestPermissions(
    permissions: Array<String>,
    requestCode: Int,
    listener: PermissionListener,
  ) {
    permissionListener = listener
    requestPermissions(permissions, requestCode)
  }

  @Deprecated("Deprecated in ComponentActivity")
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
      permissionListener = null
    }
  }
}
