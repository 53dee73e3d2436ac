// Stand-in for React Native's package and application types (com.facebook.react): a package
// creates native modules, and the application lists the packages its host loads.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
  val packages: List<ReactPackage>
}
