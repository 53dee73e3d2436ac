/*
 * Supplies the native modules that JavaScript reaches by name; MainApplication hands this package
 * to the host, which builds each module against the React context it passes in.
 */
package com.sellarel.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.sellarel.app.health.SellarelHealthStepsModule
import com.sellarel.app.livepcm.SellarelLivePcmModule
import com.sellarel.app.share.SellarelShareIntentModule
import com.sellarel.app.update.SellarelApkInstallerModule

/**
 * Creates the app's four native modules for the React Native host.
 */
class SellarelPackage : ReactPackage {
  /**
   * Every module gets the same context; tests later find each one by its name, not by its place in
   * this list.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      SellarelHealthStepsModule(reactContext),
      SellarelLivePcmModule(reactContext),
      SellarelShareIntentModule(reactContext),
      SellarelApkInstallerModule(reactContext),
    )
}
