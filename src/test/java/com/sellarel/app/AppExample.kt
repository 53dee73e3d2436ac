/*
 * Installs a faked Health Connect before the activity exists. It then records data through the
 * real client against the started app and grants read access, and only after that calls the
 * modules, so each call sees stored data and the user's grant. The local js helper creates a
 * promise, hands it to one module call and waits on the main looper until it settles. It then
 * prints either the value or the rejection code followed by the message.
 */
package com.sellarel.app

import android.content.Intent
import android.health.connect.HealthPermissions
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.facebook.react.bridge.Arguments
import com.sellarel.app.health.SellarelHealthStepsModule
import com.sellarel.app.livepcm.SellarelLivePcmModule
import com.sellarel.app.share.SellarelShareIntentModule
import com.sellarel.app.update.SellarelApkInstallerModule
import healthconnect.ShadowHealthConnectManager
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's example, kept out of the default test run: starts the app as a text share opens it,
 * then plays the JavaScript side, calling each module once by its name and printing the answer.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
  @Test
  fun run() {
    // The device's Health Connect, with one walk another app recorded and the user's grant.
    ShadowHealthConnectManager.install()
    // The launching intent carries the plain-text share that getInitialShare is asked about
    // further down.
    val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Morning run, 5 km")
    val app = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
    // The walk lasts 1800 s, from 09:00Z to 09:30Z, which falls inside the Berlin day asked about
    // below.
    val walk = Instant.parse("2026-12-15T09:00:00Z")
    // runBlocking returns only after the insert completes, so the record exists before any module
    // reads.
    runBlocking {
      HealthConnectClient.getOrCreate(app).insertRecords(
        listOf(StepsRecord(walk, null, walk.plusSeconds(1800), null, 3200, Metadata.manualEntry())),
      )
    }
    // Granted after the insert; these three reads are the set the steps module's checkPermissions
    // treats as a full grant.
    ShadowHealthConnectManager.grant(
      app, HealthPermissions.READ_STEPS, HealthPermissions.READ_SLEEP, HealthPermissions.READ_ACTIVE_CALORIES_BURNED,
    )

    // Prints "name -> value" on success, or "name -> rejected code: message" on rejection, since a
    // rejected JsPromise keeps the message in value.
    fun js(name: String, call: (JsPromise) -> Unit) {
      // also(call) hands the fresh promise to the module method first; await then runs the main
      // looper until it settles, failing after 10 s.
      val promise = JsPromise().also(call).await()
      println("$name -> ${promise.code?.let { "rejected $it: " } ?: ""}${promise.value}")
    }

    // Each module is looked up by the NAME it exposes, then cast so its methods can be called
    // directly.
    val health = app.getNativeModule(SellarelHealthStepsModule.NAME) as SellarelHealthStepsModule
    // The same day-and-timezone map JavaScript passes for a daily read; the day's bounds follow
    // Berlin time, not UTC.
    val day = Arguments.createMap().apply { putString("day", "2026-12-15"); putString("timezone", "Europe/Berlin") }
    js("SellarelHealthSteps.getDailySteps") { health.getDailySteps(day, it) }
    js("SellarelLivePcm.getRoute") { (app.getNativeModule(SellarelLivePcmModule.NAME) as SellarelLivePcmModule).getRoute(it) }
    js("SellarelShareIntent.getInitialShare") {
      (app.getNativeModule(SellarelShareIntentModule.NAME) as SellarelShareIntentModule).getInitialShare(it)
    }
    js("SellarelApkInstaller.canRequestPackageInstalls") {
      (app.getNativeModule(SellarelApkInstallerModule.NAME) as SellarelApkInstallerModule).canRequestPackageInstalls(it)
    }
  }
}
