package com.sellarel.app

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage

/**
 * Hands the app's package to the React Native host.
 */
class MainApplication : Application(), ReactApplication {
  override val packages: List<ReactPackage> = listOf(SellarelPackage())
}
