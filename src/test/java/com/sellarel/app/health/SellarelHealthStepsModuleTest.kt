/*
 * Drives the health module through MainActivity against a faked Health Connect that is installed
 * before each activity starts. Records are inserted with the real client, and grants are set on
 * the fake. Each module call gets a JsPromise that the test then awaits. The tests cover
 * availability and permission prompts, and running-workout listings with paging and downsampling.
 * They also cover the three daily reads, with their hourly buckets, bad input and missing grants,
 * and the permission rationale screen.
 */
package com.sellarel.app.health

import android.content.Intent
import android.health.connect.HealthPermissions.READ_ACTIVE_CALORIES_BURNED
import android.health.connect.HealthPermissions.READ_DISTANCE
import android.health.connect.HealthPermissions.READ_EXERCISE
import android.health.connect.HealthPermissions.READ_HEALTH_DATA_HISTORY
import android.health.connect.HealthPermissions.READ_HEART_RATE
import android.health.connect.HealthPermissions.READ_SLEEP
import android.health.connect.HealthPermissions.READ_STEPS
import android.os.ext.SdkExtensions
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseRoute
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_BIKING
import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_RUNNING
import androidx.health.connect.client.records.ExerciseSessionRecord.Companion.EXERCISE_TYPE_RUNNING_TREADMILL
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.SleepSessionRecord.Stage
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import com.facebook.react.bridge.Arguments
import com.sellarel.app.JsPromise
import com.sellarel.app.MainActivity
import com.sellarel.app.waitUntil
import healthconnect.ShadowHealthConnectManager
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SellarelHealthStepsModuleTest {
  /**
   * Kept so a test can pause the activity; activity reads through it on each use.
   */
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var module: SellarelHealthStepsModule
  private val activity get() = controller.get()
  /**
   * The grant that checkPermissions and requestPermissions treat as complete, and that the daily
   * reads need as a whole.
   */
  private val stepPermissions = arrayOf(READ_STEPS, READ_SLEEP, READ_ACTIVE_CALORIES_BURNED)
  /**
   * The workout reads; with the platform's U extension level raised to 16, the workout prompt also
   * asks for history reading.
   */
  private val workoutPermissions = arrayOf(READ_EXERCISE, READ_HEART_RATE, READ_DISTANCE)

  @Before
  fun startApp() {
    // Installed before the activity is built, so the app starts with the faked service in place.
    ShadowHealthConnectManager.install()
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    module = activity.getNativeModule(SellarelHealthStepsModule.NAME) as SellarelHealthStepsModule
  }

  /**
   * Starts a module method with a fresh promise without waiting; callers then await, map, list or
   * read the rejection.
   */
  private fun call(method: (JsPromise) -> Unit) = JsPromise().also(method)

  /**
   * Writes through the real client; runBlocking returns only after the insert completes.
   */
  private fun insert(vararg records: Record) =
    runBlocking { HealthConnectClient.getOrCreate(activity).insertRecords(records.toList()) }

  /**
   * The argument map the daily reads take; the timezone defaults to UTC, so day bounds fall on
   * midnight Z.
   */
  private fun day(day: String, timezone: String = "UTC") =
    Arguments.createMap().apply { putString("day", day); putString("timezone", timezone) }

  private fun at(time: String) = Instant.parse(time)

  /**
   * Every step record spans 600 s from its start, so one starting at 04:59Z runs to 05:09Z.
   */
  private fun steps(start: String, count: Long) =
    StepsRecord(at(start), null, at(start).plusSeconds(600), null, count, Metadata.manualEntry())

  /**
   * Sessions last 30 minutes unless told otherwise and carry no route; the title is built from the
   * start time.
   */
  private fun session(start: String, type: Int, minutes: Long = 30, route: ExerciseRoute? = null) =
    ExerciseSessionRecord(
      at(start), null, at(start).plusSeconds(minutes * 60), null, Metadata.manualEntry(), type,
      "Run $start", null, emptyList(), emptyList(), route,
    )

  /** The user answers Health Connect's open prompt, granting these and denying the rest. */
  private fun answerPrompt(vararg granted: String): Array<String> {
    // The prompt is requested off the calling path, so wait until the activity has actually asked.
    waitUntil { shadowOf(activity).lastRequestedPermission != null }
    val request = shadowOf(activity).lastRequestedPermission
    val asked = request.requestedPermissions
    // Health Connect reports the grant before the result arrives, as on a device where the user
    // just answered.
    ShadowHealthConnectManager.grant(activity, *granted)
    // Result codes are 0 for each permission in granted and -1 for the rest, Android's
    // PERMISSION_GRANTED and PERMISSION_DENIED.
    activity.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { if (asked[it] in granted) 0 else -1 })
    // Returns what the module actually asked for, so tests can check the prompt's content.
    return asked
  }

  @Test
  fun isAvailableAndCheckPermissionsFollowTheUsersGrant() {
    // Availability needs no permission; checkPermissions answers false until the three step reads
    // are granted.
    assertEquals(true, call(module::isAvailable).await().value)
    assertEquals(mapOf("granted" to false), call(module::checkPermissions).map())
    ShadowHealthConnectManager.grant(activity, *stepPermissions)
    assertEquals(mapOf("granted" to true), call(module::checkPermissions).map())
  }

  @Test
  fun withoutTheServiceEveryJobAnswersUnavailable() {
    // Turning off the healthconnect system service makes Health Connect unavailable to the client.
    ShadowServiceManager.setServiceAvailability("healthconnect", false)
    assertEquals(false, call(module::isAvailable).await().value)
    // requestPermissions and getRunningWorkouts resolve quietly with not granted or an empty list,
    // while each daily read rejects with its own unavailable code.
    assertEquals(mapOf("granted" to false), call(module::requestPermissions).map())
    assertEquals(emptyList<Any>(), call { module.getRunningWorkouts("2026-01-01T00:00:00Z", 5.0, it) }.list())
    assertEquals("health_steps_unavailable", call { module.getDailySteps(day("2026-03-08"), it) }.rejection())
    assertEquals("health_energy_unavailable", call { module.getDailyEnergy(day("2026-03-08"), it) }.rejection())
    assertEquals("health_sleep_unavailable", call { module.getDailySleep(day("2026-03-08"), it) }.rejection())
  }

  @Test
  fun requestPermissionsPromptsOnceAndResolvesTheUsersAnswer() {
    // This promise stays pending while the prompt is open.
    val first = call(module::requestPermissions)
    waitUntil { shadowOf(activity).lastRequestedPermission != null }
    // A second request while the prompt is open is rejected rather than queued behind the first.
    assertEquals("health_steps_permission_pending", call(module::requestPermissions).rejection())
    // The prompt asks for exactly the three step reads, in any order.
    assertEquals(stepPermissions.toSet(), answerPrompt(*stepPermissions).toSet())
    // The first promise settles only after the answer above.
    assertEquals(mapOf("granted" to true), first.map())
    // Granted already: no second prompt.
    assertEquals(mapOf("granted" to true), call(module::requestPermissions).map())
  }

  @Test
  fun deniedPromptAndNoActivityResolveNotGranted() {
    val denied = call(module::requestPermissions)
    // With no permissions passed, every asked permission comes back denied.
    answerPrompt()
    assertEquals(mapOf("granted" to false), denied.map())
    // After pause no activity is resumed; the request resolves not granted without showing a
    // prompt.
    controller.pause()
    assertEquals(mapOf("granted" to false), call(module::requestPermissions).map())
  }

  @Test
  fun requestWorkoutPermissionsAddsHistoryOnlyOnce() {
    // With the U extension level at 16, the workout prompt adds READ_HEALTH_DATA_HISTORY.
    ReflectionHelpers.setStaticField(SdkExtensions::class.java, "U_EXTENSION_INT", 16)
    try {
      val first = call(module::requestWorkoutPermissions)
      waitUntil { shadowOf(activity).lastRequestedPermission != null }
      assertEquals("health_workouts_permission_pending", call(module::requestWorkoutPermissions).rejection())
      val prompt = shadowOf(activity).lastRequestedPermission
      // The user grants the workout reads but not history; history is not asked for again.
      val asked = answerPrompt(*workoutPermissions)
      // The prompt asked for the three workout reads plus history.
      assertEquals((workoutPermissions + READ_HEALTH_DATA_HISTORY).toSet(), asked.toSet())
      // Granted is true although history was denied: the workout reads alone are enough.
      assertEquals(mapOf("granted" to true), first.map())
      assertEquals(mapOf("granted" to true), call(module::requestWorkoutPermissions).map())
      // The same request object shows that no new prompt was shown for the denied history
      // permission.
      assertSame(prompt, shadowOf(activity).lastRequestedPermission)
    } finally {
      // Restored in finally because the static field outlives this test.
      ReflectionHelpers.setStaticField(SdkExtensions::class.java, "U_EXTENSION_INT", 0)
    }
  }

  @Test
  fun getRunningWorkoutsListsRunsNewestFirstWithDistanceHeartRateAndRoute() {
    ShadowHealthConnectManager.grant(activity, *workoutPermissions)
    // One route point, a minute into the treadmill run.
    val route = ExerciseRoute(listOf(ExerciseRoute.Location(at("2026-05-02T07:01:00Z"), 52.5, 13.4)))
    insert(
      session("2026-05-01T07:00:00Z", EXERCISE_TYPE_RUNNING),
      session("2026-05-02T07:00:00Z", EXERCISE_TYPE_RUNNING_TREADMILL, route = route),
      session("2026-05-03T07:00:00Z", EXERCISE_TYPE_BIKING),
      session("2026-05-04T07:00:00Z", EXERCISE_TYPE_RUNNING),
      DistanceRecord(at("2026-05-02T07:00:00Z"), null, at("2026-05-02T07:20:00Z"), null, Length.meters(4200.0), Metadata.manualEntry()),
      HeartRateRecord(
        at("2026-05-02T07:00:00Z"), null, at("2026-05-02T07:10:00Z"), null,
        listOf(HeartRateRecord.Sample(at("2026-05-02T07:05:00Z"), 150)), Metadata.manualEntry(),
      ),
    )
    // Since midday on the first session's day: that run is left out, biking is skipped, and two
    // runs remain, both kept by the limit of 2.0.
    val runs = call { module.getRunningWorkouts("2026-05-01T12:00:00Z", 2.0, it) }.list()
    assertEquals(listOf("2026-05-04T07:00:00Z", "2026-05-02T07:00:00Z"), runs.map { it["startDate"] })
    val treadmill = runs[1]
    // A treadmill session is reported as running.
    assertEquals("running", treadmill["activityType"])
    // Distance comes from the distance record covering the run; the other run has none and reports
    // 0.0, checked below.
    assertEquals(4200.0, treadmill["distanceMeters"])
    // On this path samples use time and bpm keys; the listing further down reports a sample's time
    // as t in epoch millis.
    assertEquals(listOf(mapOf("time" to "2026-05-02T07:05:00Z", "bpm" to 150.0)), treadmill["heartRate"])
    assertEquals(
      listOf(mapOf("time" to "2026-05-02T07:01:00Z", "latitude" to 52.5, "longitude" to 13.4)),
      treadmill["route"],
    )
    assertEquals(0.0, runs[0]["distanceMeters"])
    // A since value that is not an ISO instant is rejected.
    assertEquals("health_workouts_invalid_since", call { module.getRunningWorkouts("yesterday", 2.0, it) }.rejection())
  }

  @Test
  fun runningWorkoutsExtensionPagesPastOtherSessionsAndDownsamples() {
    ShadowHealthConnectManager.grant(activity, *workoutPermissions)
    // 205 biking sessions an hour apart, all newer than every run, which the listing must page
    // past to reach the runs.
    val bikes = (0 until 205).map { session(at("2026-06-01T00:00:00Z").plusSeconds(it * 3600L).toString(), EXERCISE_TYPE_BIKING) }
    insert(*bikes.toTypedArray())
    insert(
      session("2026-05-20T07:00:00Z", EXERCISE_TYPE_RUNNING),
      session("2026-05-21T07:00:00Z", EXERCISE_TYPE_RUNNING_TREADMILL, minutes = 60),
      session("2026-05-22T07:00:00Z", EXERCISE_TYPE_RUNNING),
      HeartRateRecord(
        at("2026-05-21T07:00:00Z"), null, at("2026-05-21T07:40:00Z"), null,
        (0 until 2000).map { HeartRateRecord.Sample(at("2026-05-21T07:00:00Z").plusSeconds(it.toLong()), 140) },
        Metadata.manualEntry(),
      ),
    )
    // 1200 more one-sample records put the run's heart rate on a second page.
    val later = (2000 until 3200).map { at("2026-05-21T07:00:00Z").plusSeconds(it.toLong()) }
    // Each of these records holds one sample, one second apart, continuing from where the
    // 2000-sample record stops at 2000 s.
    insert(*later.map { HeartRateRecord(it, null, it.plusSeconds(1), null, listOf(HeartRateRecord.Sample(it, 150)), Metadata.manualEntry()) }.toTypedArray())
    val promise = JsPromise()
    // This call passes an Int limit and runs inside runBlocking, unlike the Double-limit calls
    // elsewhere; its results add durationS, indoor and sourceName.
    runBlocking { module.getRunningWorkouts("2026-05-01T00:00:00Z", 2, promise) }
    val runs = promise.list()
    assertEquals(listOf("2026-05-22T07:00:00Z", "2026-05-21T07:00:00Z"), runs.map { it["startDate"] })
    val treadmill = runs[1]
    // The 60-minute treadmill session gives 3600 s and is marked indoor.
    assertEquals(3600.0, treadmill["durationS"])
    assertEquals(true, treadmill["indoor"])
    // The source is the package that wrote the records, here the app itself.
    assertEquals("com.sellarel.app", treadmill["sourceName"])
    // 3200 samples at a stride of 4 keep 800, the last at 3196 s.
    val heartRate = treadmill["heartRate"] as List<*>
    assertEquals(800, heartRate.size)
    // 3196 s after 07:00:00 is 07:53:16, given as epoch millis in a Double.
    assertEquals(at("2026-05-21T07:53:16Z").toEpochMilli().toDouble(), (heartRate.last() as Map<*, *>)["t"])
  }

  @Test
  fun workoutsWithoutPermissionReject() {
    // With no workout grant at all, the call rejects instead of returning an empty list.
    assertEquals(
      "health_workouts_permission_denied",
      call { module.getRunningWorkouts("2026-05-01T00:00:00Z", 5.0, it) }.rejection(),
    )
  }

  @Test
  fun getDailyStepsSumsTheLocalDayIntoHourlyBucketsAcrossDaylightSaving() {
    ShadowHealthConnectManager.grant(activity, *stepPermissions)
    // 2026-03-08 in New York has 23 hours: 01:00 EST is 06:00Z, and 03:00 EDT is 07:00Z.
    insert(
      steps("2026-03-08T04:59:00Z", 7),
      steps("2026-03-08T06:10:00Z", 100),
      steps("2026-03-08T07:15:00Z", 250),
      steps("2026-03-09T03:59:00Z", 5),
      steps("2026-03-09T04:00:00Z", 9),
    )
    // The New York day runs from 05:00Z to 04:00Z the next morning, 23 hours, yet hourly still has
    // 24 slots.
    val result = call { module.getDailySteps(day("2026-03-08", "America/New_York"), it) }.map()
    // 355 = 100 + 250 + 5. The 7 steps starting a minute before the day and the 9 starting exactly
    // at its end are left out, although the first record runs into the day.
    assertEquals(355, result["steps"])
    assertEquals("2026-03-08T05:00:00Z", result["startAt"])
    assertEquals("2026-03-09T04:00:00Z", result["endAt"])
    val hourly = (result["providerMeta"] as Map<*, *>)["hourly"] as List<*>
    assertEquals(24, hourly.size)
    // Slots count elapsed hours from the start: the 07:15Z record lands in slot 2, though it is
    // 03:15 local, because 02:00 is skipped that night.
    assertEquals(listOf(0, 100, 250), hourly.subList(0, 3))
    // Slot 22 covers 03:00Z to 04:00Z and holds the 5 steps; slot 23 lies past the 23-hour day and
    // stays 0.
    assertEquals(listOf(5, 0), hourly.subList(22, 24))
  }

  @Test
  fun getDailyEnergyKeepsOneDecimalPerHour() {
    ShadowHealthConnectManager.grant(activity, *stepPermissions)
    insert(
      ActiveCaloriesBurnedRecord(
        at("2026-03-08T10:00:00Z"), null, at("2026-03-08T10:30:00Z"), null, Energy.kilocalories(12.37), Metadata.manualEntry(),
      ),
      ActiveCaloriesBurnedRecord(
        at("2026-03-08T11:00:00Z"), null, at("2026-03-08T11:30:00Z"), null, Energy.kilocalories(250.9), Metadata.manualEntry(),
      ),
    )
    val result = call { module.getDailyEnergy(day("2026-03-08"), it) }.map()
    // 263 is the whole part of 12.37 + 250.9 = 263.27.
    assertEquals(263, result["calories"])
    val hourly = (result["providerMeta"] as Map<*, *>)["hourlyCalories"] as List<*>
    // Hour 10 shows 12.3, not 12.4, so the decimal is cut off rather than rounded; hour 12 has no
    // records and shows 0.0.
    assertEquals(listOf(12.3, 250.9, 0.0), hourly.subList(10, 13))
  }

  @Test
  fun getDailySleepLeavesAwakeStagesOutOfTheTotals() {
    ShadowHealthConnectManager.grant(activity, *stepPermissions)
    insert(
      SleepSessionRecord(
        at("2026-03-07T22:00:00Z"), null, at("2026-03-08T06:30:00Z"), null, Metadata.manualEntry(), null, null,
        listOf(
          Stage(at("2026-03-07T22:00:00Z"), at("2026-03-07T22:30:00Z"), SleepSessionRecord.STAGE_TYPE_AWAKE),
          Stage(at("2026-03-07T22:30:00Z"), at("2026-03-08T02:00:00Z"), SleepSessionRecord.STAGE_TYPE_DEEP),
          Stage(at("2026-03-08T02:00:00Z"), at("2026-03-08T06:00:00Z"), SleepSessionRecord.STAGE_TYPE_REM),
          Stage(at("2026-03-08T06:00:00Z"), at("2026-03-08T06:30:00Z"), SleepSessionRecord.STAGE_TYPE_OUT_OF_BED),
        ),
      ),
      SleepSessionRecord(at("2026-03-08T13:00:00Z"), null, at("2026-03-08T13:45:00Z"), null, Metadata.manualEntry()),
      // The previous afternoon's nap and the following night belong to other days.
      SleepSessionRecord(at("2026-03-07T14:00:00Z"), null, at("2026-03-07T15:00:00Z"), null, Metadata.manualEntry()),
      SleepSessionRecord(at("2026-03-08T22:30:00Z"), null, at("2026-03-09T06:00:00Z"), null, Metadata.manualEntry()),
    )
    val result = call { module.getDailySleep(day("2026-03-08"), it) }.map()
    // The start is 22:30Z, the first sleeping stage, not the session's 22:00Z start, since the
    // opening stage is awake.
    assertEquals("2026-03-07T22:30:00Z", result["startAt"])
    // The end is the nap's end, as the nap is the day's last counted session.
    assertEquals("2026-03-08T13:45:00Z", result["endAt"])
    // 210 minutes deep and 240 REM, plus the 45-minute nap that has no stages; the awake and
    // out-of-bed stages add nothing.
    assertEquals(210 + 240 + 45, result["durationMin"])
    // Out of bed is reported as awake, and the stageless nap becomes a single asleep stage.
    assertEquals(listOf("awake", "deep", "rem", "awake", "asleep"), (result["stages"] as List<*>).map { (it as Map<*, *>)["stage"] })
    // Two sessions count: the night ending that morning and the afternoon nap.
    assertEquals(2, (result["providerMeta"] as Map<*, *>)["sessions"])
  }

  @Test
  fun dailyReadsRejectBadInputAndMissingPermission() {
    // The day must be ISO year-month-day and the timezone a known zone ID; a month of 13 fails the
    // same day check.
    assertEquals("health_steps_invalid_day", call { module.getDailySteps(day("08/03/2026"), it) }.rejection())
    assertEquals("health_energy_invalid_timezone", call { module.getDailyEnergy(day("2026-03-08", "Mars/Base"), it) }.rejection())
    assertEquals("health_sleep_invalid_day", call { module.getDailySleep(day("2026-13-01"), it) }.rejection())
    // Steps and calories granted, sleep not: all three reads are refused.
    ShadowHealthConnectManager.grant(activity, READ_STEPS, READ_ACTIVE_CALORIES_BURNED)
    assertEquals("health_steps_permission_denied", call { module.getDailySteps(day("2026-03-08"), it) }.rejection())
    assertEquals("health_sleep_permission_denied", call { module.getDailySleep(day("2026-03-08"), it) }.rejection())
  }

  @Test
  fun rationaleScreenOpensFromHealthConnectsIntentAndDoneClosesIt() {
    // Resolving Health Connect's rationale action against the app's own package shows that the
    // manifest routes it to the rationale activity.
    val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(activity.packageName)
    val target = activity.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    assertEquals(SellarelHealthPermissionsRationaleActivity::class.java.name, target)
    val screen = Robolectric.buildActivity(SellarelHealthPermissionsRationaleActivity::class.java, intent).setup().get()
    // The screen's content is a ScrollView around a LinearLayout of rows, with the Done button as
    // the last child.
    val rows = (screen.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as ScrollView)
      .getChildAt(0) as LinearLayout
    val done = rows.getChildAt(rows.childCount - 1) as Button
    assertEquals("Done", done.text)
    done.performClick()
    assertTrue(screen.isFinishing)
  }
}
