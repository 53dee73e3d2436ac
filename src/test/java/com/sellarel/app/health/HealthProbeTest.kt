package com.sellarel.app.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import com.facebook.react.bridge.Arguments
import com.sellarel.app.JsPromise
import com.sellarel.app.MainActivity
import healthconnect.ShadowHealthConnectManager
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthProbeTest {
  @Test
  fun probe() {
    ShadowHealthConnectManager.install()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val module = activity.getNativeModule("SellarelHealthSteps") as SellarelHealthStepsModule
    println("available " + JsPromise().also { module.isAvailable(it) }.await().value)
    println("check " + JsPromise().also { module.checkPermissions(it) }.await().value)
    ShadowHealthConnectManager.grant(activity, "android.permission.health.READ_STEPS", "android.permission.health.READ_SLEEP", "android.permission.health.READ_ACTIVE_CALORIES_BURNED")
    println("check " + JsPromise().also { module.checkPermissions(it) }.await().value)
    runBlocking {
      HealthConnectClient.getOrCreate(activity).insertRecords(listOf(
        StepsRecord(Instant.parse("2026-03-08T10:00:00Z"), null, Instant.parse("2026-03-08T10:30:00Z"), null, 1200, Metadata.manualEntry()),
      ))
    }
    val input = Arguments.createMap().apply { putString("day", "2026-03-08"); putString("timezone", "UTC") }
    val p = JsPromise().also { module.getDailySteps(input, it) }.await()
    println("steps " + p.code + " " + p.value)
  }
}
