/*
 * Captures microphone audio for a React Native app and streams it to JavaScript as base64 mono
 * PCM16 chunk events, alongside events for audio-focus interruptions, device route changes and
 * read errors. The start method checks permission, opens an AudioRecord at the requested rate or a
 * fallback rate, attaches any available voice effects, and hands the recorder to a dedicated
 * capture thread. That thread reads, resamples when the capture and target rates differ, and
 * slices the output into fixed-size chunks. The shared running flag gates both the loop and chunk
 * emission, and stopCapture must clear it before joining the thread and releasing the listeners,
 * effects and recorder.
 */
package com.sellarel.app.livepcm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min
import kotlin.math.sqrt

/**
 * Native live PCM microphone capture.
 *
 * Records the microphone through the voice-communication source, attaches
 * platform voice effects when the device offers them, converts the stream to
 * mono PCM16 at the requested rate, and emits base64 chunks as events. Audio
 * device changes are reported as interruption and route events.
 */
@ReactModule(name = SellarelLivePcmModule.NAME)
class SellarelLivePcmModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "SellarelLivePcm"
    private const val CHUNK_EVENT = "SellarelLivePcmChunk"
    private const val INTERRUPTION_EVENT = "SellarelLivePcmInterruption"
    private const val ERROR_EVENT = "SellarelLivePcmError"
    private const val PERMISSION_REQUEST_CODE = 19536
  }

  /**
   * Written on the React method thread and read by the capture thread, so it is atomic; it is set
   * only after the recorder starts and cleared first in stopCapture.
   */
  private val running = AtomicBoolean(false)
  private val mainHandler = Handler(Looper.getMainLooper())
  private var recorder: AudioRecord? = null
  private var captureThread: Thread? = null
  /**
   * Effects attached to the current recorder's session; emptied by releaseEffects whenever capture
   * stops or fails to start.
   */
  private val effects = mutableListOf<AudioEffect>()
  private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
  private var deviceCallback: AudioDeviceCallback? = null
  /**
   * Holds at most one outstanding permission request; any earlier holder is resolved as denied
   * before being replaced, so no promise is left hanging.
   */
  private var pendingPermissionPromise: Promise? = null

  override fun getName(): String = NAME

  /**
   * Tears down capture and settles any permission request still waiting, since its listener may
   * never fire once the module is gone.
   */
  override fun invalidate() {
    stopCapture()
    pendingPermissionPromise?.resolve(permissionPayload(granted = false, canAskAgain = true))
    pendingPermissionPromise = null
    super.invalidate()
  }

  private fun hasPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
      reactApplicationContext,
      Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
  }

  private fun permissionPayload(granted: Boolean, canAskAgain: Boolean): WritableMap {
    return Arguments.createMap().apply {
      putString("status", if (granted) "granted" else "denied")
      putBoolean("canAskAgain", canAskAgain)
    }
  }

  @ReactMethod
  fun getPermission(promise: Promise) {
    // Never reports "denied": without the grant the status is "undetermined", because permission
    // state is not tracked between calls.
    if (hasPermission()) {
      promise.resolve(permissionPayload(granted = true, canAskAgain = true))
      return
    }
    promise.resolve(Arguments.createMap().apply {
      putString("status", "undetermined")
      putBoolean("canAskAgain", true)
    })
  }

  @ReactMethod
  fun requestPermission(promise: Promise) {
    if (hasPermission()) {
      promise.resolve(permissionPayload(granted = true, canAskAgain = true))
      return
    }
    // Without an activity that can show the system dialog, the call resolves as not granted but
    // still askable.
    val activity = reactApplicationContext.currentActivity as? PermissionAwareActivity
    if (activity == null) {
      promise.resolve(permissionPayload(granted = false, canAskAgain = true))
      return
    }
    pendingPermissionPromise?.resolve(permissionPayload(granted = false, canAskAgain = true))
    pendingPermissionPromise = promise
    try {
      activity.requestPermissions(
        arrayOf(Manifest.permission.RECORD_AUDIO),
        PERMISSION_REQUEST_CODE,
        PermissionListener { requestCode, _, grantResults ->
          if (requestCode != PERMISSION_REQUEST_CODE) return@PermissionListener false
          // An empty result array, as happens when the dialog is dismissed, counts as not granted.
          val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
          // A null activity makes the comparison with false succeed, so canAskAgain stays true
          // unless the rationale check explicitly returns false after a denial.
          val canAskAgain = granted ||
            reactApplicationContext.currentActivity
              ?.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) != false
          pendingPermissionPromise?.resolve(permissionPayload(granted, canAskAgain))
          pendingPermissionPromise = null
          true
        }
      )
    } catch (error: Exception) {
      pendingPermissionPromise = null
      promise.resolve(permissionPayload(granted = false, canAskAgain = true))
    }
  }

  @ReactMethod
  fun start(options: ReadableMap, promise: Promise) {
    if (!hasPermission()) {
      promise.reject("permission_denied", "Microphone permission has not been granted.")
      return
    }
    // Any earlier session is torn down first, so repeated start calls never leave two recorders or
    // two capture threads.
    stopCapture()

    val requestedRate = if (options.hasKey("sampleRate")) options.getInt("sampleRate") else 16000
    // Rates outside 8000 to 48000 are clamped rather than rejected; the clamped value is both what
    // chunks are emitted at and what the promise reports.
    val sampleRate = requestedRate.coerceIn(8000, 48000)
    val chunkMs = if (options.hasKey("chunkMs")) options.getInt("chunkMs").coerceIn(20, 120) else 60
    val voiceProcessing = if (options.hasKey("voiceProcessing")) {
      options.getBoolean("voiceProcessing")
    } else {
      true
    }
    // Frames per emitted chunk: the default 16000 Hz with 60 ms gives 16000 * 60 / 1000 = 960
    // frames.
    val chunkFrames = maxOf(160, sampleRate * chunkMs / 1000)

    // Prefer capturing at the target rate; otherwise fall back to 48000 or
    // 44100 and resample locally.
    var captureRate = sampleRate
    var minBuffer = AudioRecord.getMinBufferSize(
      captureRate,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    // The fallback rates are tried only when the platform rejects the target rate; the first one
    // with a positive minimum buffer wins.
    if (minBuffer <= 0) {
      for (candidate in intArrayOf(48000, 44100)) {
        val candidateMin = AudioRecord.getMinBufferSize(
          candidate,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT
        )
        if (candidateMin > 0) {
          captureRate = candidate
          minBuffer = candidateMin
          break
        }
      }
    }
    if (minBuffer <= 0) {
      promise.reject("audio_unavailable", "This device cannot capture microphone audio.")
      return
    }
    // captureRate * 2 / 5 bytes is 200 ms of 16-bit mono audio (48000 Hz gives 19200 bytes), so
    // the buffer is at least that or twice the platform minimum, whichever is larger.
    val bufferBytes = maxOf(minBuffer * 2, captureRate * 2 / 5)
    val audioRecord = try {
      AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        captureRate,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        bufferBytes
      )
    } catch (error: Exception) {
      promise.reject("audio_start_failed", error.message ?: "The microphone could not be opened.", error)
      return
    }
    // A constructor that does not throw can still leave the recorder uninitialised, so its state
    // is checked before use.
    if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
      audioRecord.release()
      promise.reject("audio_start_failed", "The microphone could not be initialised.")
      return
    }

    // Effects attach to the recorder's session before recording begins; the returned flag is true
    // if at least one effect was created.
    val effectsEngaged = if (voiceProcessing) attachEffects(audioRecord.audioSessionId) else false
    try {
      audioRecord.startRecording()
    } catch (error: Exception) {
      releaseEffects()
      audioRecord.release()
      promise.reject("audio_start_failed", error.message ?: "The microphone could not start.", error)
      return
    }
    // startRecording can return without throwing while another app holds the microphone, so the
    // recording state is checked as well.
    if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
      releaseEffects()
      audioRecord.release()
      promise.reject("audio_start_failed", "The microphone is busy or unavailable right now.")
      return
    }

    // The recorder is stored and running is set before the thread starts, so the first loop check
    // already sees true.
    recorder = audioRecord
    running.set(true)
    installFocusAndRouteListeners()

    captureThread = Thread({
      captureLoop(audioRecord, captureRate, sampleRate, chunkFrames)
    }, "sellarel-live-pcm").apply {
      priority = Thread.MAX_PRIORITY
      start()
    }

    promise.resolve(Arguments.createMap().apply {
      putInt("sampleRate", sampleRate)
      putBoolean("voiceProcessing", effectsEngaged)
      putInt("chunkFrames", chunkFrames)
      // captureRate differs from sampleRate only when a fallback rate was chosen and the capture
      // thread resamples.
      putInt("captureRate", captureRate)
    })
  }

  @ReactMethod
  fun stop(promise: Promise) {
    stopCapture()
    promise.resolve(null)
  }

  @ReactMethod
  fun getRoute(promise: Promise) {
    promise.resolve(describeRoute())
  }

  private fun describeRoute(): WritableMap {
    val payload = Arguments.createMap()
    val audio = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    var input = "built_in"
    var output = "speaker"
    if (audio != null) {
      // The device the recorder is actually routed to is preferred; without a recorder, a
      // connected Bluetooth SCO input and then a wired headset are assumed, else built-in.
      val routedInput = recorder?.routedDevice
      val inputDevices = audio.getDevices(AudioManager.GET_DEVICES_INPUTS)
      val activeInput = routedInput
        ?: inputDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
        ?: inputDevices.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
      when (activeInput?.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> input = "bluetooth_hfp"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> input = "wired_headset"
        AudioDeviceInfo.TYPE_BUILTIN_MIC, null -> input = "built_in"
        else -> input = "unknown"
      }
      val outputDevices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      // Outputs are judged by which device types are connected, in the priority order A2DP, then
      // SCO, then wired; the current playback route is not queried.
      output = when {
        outputDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP } -> "bluetooth_a2dp"
        outputDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } -> "bluetooth_hfp"
        outputDevices.any {
          it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        } -> "wired_headset"
        else -> "speaker"
      }
    }
    payload.putString("input", input)
    payload.putString("output", output)
    payload.putInt("sampleRate", 16000)
    payload.putBoolean("voiceProcessing", true)
    return payload
  }

  private fun emitRoute() {
    emit("SellarelLivePcmRoute", describeRoute())
  }

  /**
   * Each effect is tried on its own, so one failing or unavailable effect does not stop the others
   * from attaching.
   */
  private fun attachEffects(sessionId: Int): Boolean {
    var attached = false
    try {
      if (NoiseSuppressor.isAvailable()) {
        NoiseSuppressor.create(sessionId)?.let {
          it.enabled = true
          effects.add(it)
          attached = true
        }
      }
    } catch (error: Exception) {
      // Best-effort.
    }
    try {
      if (AutomaticGainControl.isAvailable()) {
        AutomaticGainControl.create(sessionId)?.let {
          it.enabled = true
          effects.add(it)
          attached = true
        }
      }
    } catch (error: Exception) {
      // Best-effort.
    }
    try {
      if (AcousticEchoCanceler.isAvailable()) {
        AcousticEchoCanceler.create(sessionId)?.let {
          it.enabled = true
          effects.add(it)
          attached = true
        }
      }
    } catch (error: Exception) {
      // Best-effort.
    }
    return attached
  }

  private fun releaseEffects() {
    for (effect in effects) {
      try {
        effect.release()
      } catch (error: Exception) {
        // Already released.
      }
    }
    effects.clear()
  }

  private fun installFocusAndRouteListeners() {
    val audio = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      ?: return
    // Both permanent and transient focus loss map to a "began" interruption, gain maps to "ended",
    // and other changes such as ducking are ignored.
    focusListener = AudioManager.OnAudioFocusChangeListener { change ->
      when (change) {
        AudioManager.AUDIOFOCUS_LOSS -> emitInterruption("began", "audio_focus_loss")
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ->
          emitInterruption("began", "audio_focus_loss")
        AudioManager.AUDIOFOCUS_GAIN -> emitInterruption("ended", "audio_focus_gain")
        else -> Unit
      }
    }
    @Suppress("DEPRECATION")
    audio.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN)
    val callback = object : AudioDeviceCallback() {
      override fun onAudioDevicesAdded(devices: Array<out AudioDeviceInfo>?) {
        // An interruption is raised only when an input device appears or disappears, but a route
        // event is emitted for every device change.
        if (devices?.any { it.isSource } == true) {
          emitInterruption("route_change", "device_added")
        }
        emitRoute()
      }

      override fun onAudioDevicesRemoved(devices: Array<out AudioDeviceInfo>?) {
        if (devices?.any { it.isSource } == true) {
          emitInterruption("route_change", "device_removed")
        }
        emitRoute()
      }
    }
    deviceCallback = callback
    // Device callbacks run on the main thread, not on the capture thread.
    audio.registerAudioDeviceCallback(callback, mainHandler)
  }

  /**
   * Tolerates having nothing registered, so stopCapture can call it even when start failed early.
   */
  private fun removeFocusAndRouteListeners() {
    val audio = reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    deviceCallback?.let { callback -> audio?.unregisterAudioDeviceCallback(callback) }
    deviceCallback = null
    @Suppress("DEPRECATION")
    focusListener?.let { listener -> audio?.abandonAudioFocus(listener) }
    focusListener = null
  }

  private fun captureLoop(
    audioRecord: AudioRecord,
    captureRate: Int,
    targetRate: Int,
    chunkFrames: Int
  ) {
    // Each read takes about 20 ms of audio (captureRate / 50, e.g. 960 samples at 48000 Hz), with
    // a floor of 256 samples.
    val readBuffer = ShortArray(maxOf(256, captureRate / 50))
    // Four chunks of headroom, so a whole read can be accepted before complete chunks are flushed
    // out from the front.
    val outBuffer = ShortArray(chunkFrames * 4)
    var read = 0
    // Input samples per output sample: 48000 to 16000 gives 3.0, so one sample in three is kept;
    // 44100 to 48000 gives 0.91875, so some inputs yield two outputs.
    val step = captureRate.toDouble() / targetRate
    var cursor = 0.0
    var previous: Short = 0
    var failures = 0
    while (running.get()) {
      val availableRead = audioRecord.read(readBuffer, 0, readBuffer.size)
      // Negative reads are error codes; more than five in a row raise an error event and end the
      // loop, though the recorder is released only by stopCapture.
      if (availableRead < 0) {
        failures += 1
        if (failures > 5) {
          emitError("audio_read_failed", "The microphone stopped delivering audio.")
          break
        }
        continue
      }
      failures = 0
      if (availableRead == 0) continue

      if (captureRate == targetRate) {
        // Capture already at the target rate: frames pass straight through.
        var offset = 0
        while (offset < availableRead) {
          // Copies no more than the free space in outBuffer, then flushes full chunks before
          // copying the rest of the read.
          val toCopy = minOf(availableRead - offset, outBuffer.size - read)
          System.arraycopy(readBuffer, offset, outBuffer, read, toCopy)
          read += toCopy
          offset += toCopy
          while (read >= chunkFrames) {
            emitChunk(outBuffer, chunkFrames, targetRate)
            read -= chunkFrames
            // Shifts the leftover partial chunk to the front so the next chunk always starts at
            // index 0.
            System.arraycopy(outBuffer, chunkFrames, outBuffer, 0, read)
          }
        }
      } else {
        // Linear-interpolation resampling, carrying the last sample across reads.
        var index = 0
        // cursor is the fractional position of the next output between the previous input and
        // readBuffer[index]; it and previous carry over between reads so chunk boundaries do not
        // click.
        while (index < availableRead) {
          // With step 3.0, a cursor of 0 emits a sample at index 0, moves to 3, and after
          // decrementing by one per input reaches 0 again three inputs later.
          while (cursor < 1.0) {
            // At the start of a read, the last sample of the previous read stands in as the left
            // neighbour.
            val base = if (index == 0) previous else readBuffer[index - 1]
            val sampleValue = (base + (readBuffer[index] - base) * cursor)
              .toInt()
              .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
              .toShort()
            // Outputs past the end of outBuffer are dropped rather than overrunning it.
            if (read < outBuffer.size) {
              outBuffer[read] = sampleValue
              read += 1
            }
            cursor += step
          }
          cursor -= 1.0
          previous = readBuffer[index]
          index += 1
          while (read >= chunkFrames) {
            emitChunk(outBuffer, chunkFrames, targetRate)
            read -= chunkFrames
            System.arraycopy(outBuffer, chunkFrames, outBuffer, 0, read)
          }
        }
      }
    }
  }

  private fun emitChunk(samples: ShortArray, frames: Int, sampleRate: Int) {
    // Chunks produced after stop has cleared the flag are discarded.
    if (!running.get()) return
    val bytes = ByteArray(frames * 2)
    var energy = 0.0
    var energySamples = 0
    for (i in 0 until frames) {
      val value = samples[i].toInt()
      // Samples are written little-endian, low byte first, which is the usual PCM16 layout.
      bytes[i * 2] = (value and 0xff).toByte()
      bytes[i * 2 + 1] = ((value shr 8) and 0xff).toByte()
      // Only every fourth sample feeds the level estimate, which is enough for a meter.
      if (i % 4 == 0) {
        val normalized = value / 32768.0
        energy += normalized * normalized
        energySamples += 1
      }
    }
    val rms = if (energySamples > 0) sqrt(energy / energySamples) else 0.0
    // RMS is scaled by four and capped at 1, so an RMS of 0.1 reports 0.4 and anything from 0.25
    // upward reports 1.0.
    val level = min(1.0, rms * 4.0)
    emit(CHUNK_EVENT, Arguments.createMap().apply {
      putString("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
      putInt("frames", frames)
      putDouble("level", level)
      putInt("sampleRate", sampleRate)
    })
  }

  private fun emitInterruption(kind: String, detail: String) {
    emit(INTERRUPTION_EVENT, Arguments.createMap().apply {
      putString("kind", kind)
      putString("detail", detail)
    })
  }

  private fun emitError(code: String, message: String) {
    emit(ERROR_EVENT, Arguments.createMap().apply {
      putString("code", code)
      putString("message", message)
    })
  }

  /**
   * Called from the capture thread as well as the main and React threads; with no active React
   * instance the event is dropped silently.
   */
  private fun emit(event: String, payload: WritableMap) {
    val reactContext = reactApplicationContext
    if (!reactContext.hasActiveReactInstance()) return
    try {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(event, payload)
    } catch (error: Exception) {
      // React context torn down mid-emit.
    }
  }

  private fun stopCapture() {
    // The flag is cleared first so the capture loop exits after its current read and emitChunk
    // stops emitting.
    running.set(false)
    val thread = captureThread
    captureThread = null
    if (thread != null) {
      try {
        // Waits at most 500 ms for the thread; the teardown below runs whether or not it finished.
        thread.join(500)
      } catch (error: InterruptedException) {
        // Resources are released below regardless.
      }
    }
    removeFocusAndRouteListeners()
    releaseEffects()
    recorder?.let { audioRecord ->
      try {
        // stop is called only while the recorder is recording, because a recorder that never
        // started or has already stopped skips straight to release.
        if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
          audioRecord.stop()
        }
      } catch (error: Exception) {
        // Already stopped.
      }
      try {
        audioRecord.release()
      } catch (error: Exception) {
        // Already released.
      }
    }
    recorder = null
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required by the NativeEventEmitter contract; emission is push-only.
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required by the NativeEventEmitter contract.
  }
}
