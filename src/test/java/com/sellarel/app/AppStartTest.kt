/*
 * Checks that a started MainActivity exposes all four native modules under their names and is
 * itself the React context's current activity.
 */
package com.sellarel.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithItsFourModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    for (name in listOf("SellarelHealthSteps", "SellarelLivePcm", "SellarelShareIntent", "SellarelApkInstaller")) {
      // !! fails the test at once when a name has no module.
      assertEquals(name, activity.getNativeModule(name)!!.getName())
    }
    assertEquals(activity, activity.reactContext.currentActivity)
  }
}
