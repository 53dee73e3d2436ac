/*
 * Tests the live microphone module through MainActivity, with the React context's event emitter
 * swapped for a JsEvents recorder. That lets the chunk, route, interruption and error events be
 * read back. Robolectric's AudioRecord is fed from a test function, and the AudioManager shadow
 * records focus requests and devices. Capture is ended after each test. Chunks arrive as base64
 * text holding little-endian 16-bit PCM, which samples decodes back to shorts.
 */
package com.sellarel.app.livepcm

import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.sellarel.app.JsEvents
import com.sellarel.app.JsPromise
import com.sellarel.app.MainActivity
import com.sellarel.app.waitUntil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SellarelLivePcmModuleTest {
  private lateinit var activity: MainActivity
  private lateinit var module: SellarelLivePcmModule
  private val events = JsEvents()

  @Before
  fun startApp() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Set before any capture starts so that every emitted event lands in events.
    activity.reactContext.jsEventEmitter = events
    module = activity.getNativeModule(SellarelLivePcmModule.NAME) as SellarelLivePcmModule
  }

  @After
  fun stopCapture() {
    // Ends any capture still running and clears the fed source, so one test's reads cannot spill
    // into the next.
    module.invalidate()
    ShadowAudioRecord.clearSource()
  }

  /** The microphone: every read fills the buffer with samples from this function. */
  private fun feed(sample: (Int) -> Short) {
    // position counts across reads, so the sample function sees one continuous stream over many
    // buffers.
    var position = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        for (i in 0 until size) data[offset + i] = sample(position++)
        // Reporting size as read means every read succeeds with a full buffer.
        return size
      }
    })
  }

  private fun options(vararg values: Pair<String, Int>) =
    Arguments.createMap().apply { values.forEach { (key, value) -> putInt(key, value) } }

  private fun samples(chunk: Map<String, Any?>): ShortArray {
    // Two bytes per sample, so a 640-byte chunk decodes to 320 shorts.
    val bytes = Base64.decode(chunk["data"] as String, Base64.NO_WRAP)
    return ShortArray(bytes.size / 2).also { ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
  }

  private fun firstChunk(): Map<String, Any?> {
    waitUntil { events.named("SellarelLivePcmChunk").isNotEmpty() }
    return events.named("SellarelLivePcmChunk").first()
  }

  private fun audioManager() = shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

  @Test
  fun permissionIsAskedThroughTheActivityAndReportsTheAnswer() {
    // Before any request the state is undetermined and the user can still be asked.
    assertEquals(mapOf("status" to "undetermined", "canAskAgain" to true), JsPromise().also(module::getPermission).map())
    val granted = JsPromise().also(module::requestPermission)
    // requestPermission asks through the activity, so the request shows on its shadow right away.
    val request = shadowOf(activity).lastRequestedPermission
    assertEquals(listOf(RECORD_AUDIO), request.requestedPermissions.toList())
    // The grant is set on the app before the result is delivered, so the later getPermission also
    // reads granted.
    shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(mapOf("status" to "granted", "canAskAgain" to true), granted.map())
    assertEquals(mapOf("status" to "granted", "canAskAgain" to true), JsPromise().also(module::getPermission).map())
  }

  @Test
  fun deniedForGoodCannotBeAskedAgainAndStartIsRefused() {
    val denied = JsPromise().also(module::requestPermission)
    val request = shadowOf(activity).lastRequestedPermission
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    // A denied answer comes back with canAskAgain false.
    assertEquals(mapOf("status" to "denied", "canAskAgain" to false), denied.map())
    // start rejects with permission_denied while the microphone is not granted.
    assertEquals("permission_denied", JsPromise().also { module.start(options(), it) }.rejection())
  }

  @Test
  fun startEmitsPcm16ChunksWithTheirLevelUntilStopped() {
    shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    feed { 4096 }
    // 20 ms at 16000 Hz is 320 frames per chunk, and capture runs at the requested rate.
    val info = JsPromise().also { module.start(options("sampleRate" to 16000, "chunkMs" to 20), it) }.map()
    assertEquals(mapOf("sampleRate" to 16000, "voiceProcessing" to false, "chunkFrames" to 320, "captureRate" to 16000), info)
    val chunk = firstChunk()
    assertEquals(320, chunk["frames"])
    assertEquals(0.5, chunk["level"])
    // 4096 is 0x1000: little-endian bytes 00 10.
    assertEquals(ByteArray(640) { if (it % 2 == 0) 0 else 0x10 }.toList(), Base64.decode(chunk["data"] as String, 0).toList())
    // Taken from the focus request made by start, to compare with what stop abandons.
    val listener = audioManager().lastAudioFocusRequest.listener
    JsPromise().also(module::stop).await()
    val count = events.named("SellarelLivePcmChunk").size
    // After stop, wait briefly and check that no further chunks arrive.
    Thread.sleep(50)
    assertEquals(count, events.named("SellarelLivePcmChunk").size)
    // Stopping gives up audio focus with the same listener it requested focus with.
    assertSame(listener, audioManager().lastAbandonedAudioFocusListener)
  }

  @Test
  fun optionsAreClampedAndSetTheChunkSize() {
    shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    feed { 0 }
    // 96000 is capped at 48000, and 5 ms gives 960 frames, which is 20 ms at 48 kHz.
    val high = JsPromise().also { module.start(options("sampleRate" to 96000, "chunkMs" to 5), it) }.map()
    assertEquals(listOf(48000, 960), listOf(high["sampleRate"], high["chunkFrames"]))
    // With no chunkMs, 4000 Hz is raised to 8000 and the chunk holds 480 frames, 60 ms at that
    // rate.
    val low = JsPromise().also { module.start(options("sampleRate" to 4000), it) }.map()
    assertEquals(listOf(8000, 480), listOf(low["sampleRate"], low["chunkFrames"]))
  }

  @Test
  fun captureAtAnotherRateIsResampledToTheRequestedOne() {
    // A device that only captures at 48 kHz, for a 16 kHz request: every third input sample.
    feed { (it * 10).toShort() }
    val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 19200)
    recorder.startRecording()
    // The loop is driven by the module's running flag: set here because start is bypassed, and
    // cleared below so the thread can finish.
    val running = SellarelLivePcmModule::class.java.getDeclaredField("running").apply { isAccessible = true }.get(module) as AtomicBoolean
    running.set(true)
    val loop = SellarelLivePcmModule::class.java.getDeclaredMethod(
      "captureLoop", AudioRecord::class.java, Int::class.java, Int::class.java, Int::class.java,
    ).apply { isAccessible = true }
    // The loop gets the recorder, a capture rate of 48000, a requested rate of 16000 and 320
    // frames per chunk.
    val thread = Thread { loop.invoke(module, recorder, 48000, 16000, 320) }.apply { start() }
    val chunk = firstChunk()
    running.set(false)
    thread.join(1000)
    assertEquals(16000, chunk["sampleRate"])
    // With input n fed as 10n, the first five outputs come from inputs 0, 2, 5, 8 and 11; after
    // the first, each is three further on.
    assertEquals(listOf<Short>(0, 20, 50, 80, 110), samples(chunk).take(5))
  }

  @Test
  fun routeReflectsDevicesAndTheirChangesAreEmitted() {
    shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    feed { 0 }
    JsPromise().also { module.start(options(), it) }.map()
    // A wired headset's microphone: the builder leaves the port's role unset.
    val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
    // Sets the port's role to source so the headset counts as an input device.
    ReflectionHelpers.setField(ReflectionHelpers.getField(headset, "mPort"), "mRole", AudioPort.ROLE_SOURCE)
    audioManager().addInputDevice(headset, true)
    audioManager().addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), true)
    // Registering the callback reports the devices present, then one event a change.
    waitUntil { events.named("SellarelLivePcmRoute").size == 3 }
    // The device additions show up as a single route_change interruption with detail device_added.
    assertEquals(listOf(mapOf("kind" to "route_change", "detail" to "device_added")), events.named("SellarelLivePcmInterruption"))
    val route = JsPromise().also(module::getRoute).map()
    // getRoute names the headset microphone as input and the Bluetooth A2DP device as output.
    assertEquals(listOf("wired_headset", "bluetooth_a2dp"), listOf(route["input"], route["output"]))
    // Calls the focus listener directly, as the system would on a transient loss.
    audioManager().lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    // A transient focus loss is reported as a began interruption.
    assertEquals(mapOf("kind" to "began", "detail" to "audio_focus_loss"), events.named("SellarelLivePcmInterruption").last())
  }

  @Test
  fun repeatedReadFailuresEmitAnError() {
    shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
      // Every read returns an error code instead of samples.
      override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean) = AudioRecord.ERROR_INVALID_OPERATION
    })
    JsPromise().also { module.start(options(), it) }.map()
    waitUntil { events.named("SellarelLivePcmError").isNotEmpty() }
    // Checked with single, so by now the failures have produced one error event, not one per
    // failed read.
    assertEquals("audio_read_failed", events.named("SellarelLivePcmError").single()["code"])
  }
}
