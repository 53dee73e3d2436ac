// Stand-in for React Native's device event and permission types (com.facebook.react.modules.core).
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  /** The JavaScript module that receives device events. */
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}

/** An activity that asks for runtime permissions on a module's behalf. */
interface PermissionAwareActivity {
  fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener)
}

fun interface PermissionListener {
  fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<String>,
    grantResults: IntArray,
  ): Boolean
}
