/*
 * Robolectric tests for the share module. Each test launches MainActivity with an intent, then
 * reads what the module reports. It does so either by calling getInitialShare through an awaited
 * JsPromise, or by recording the device events the module emits. The helpers below build a
 * plain-text ACTION_SEND intent, start the activity, and unwrap the promise's value as a map or
 * null.
 */
package com.sellarel.app.share

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.sellarel.app.JsEvents
import com.sellarel.app.JsPromise
import com.sellarel.app.MainActivity
import com.sellarel.app.clearFileProviderRoots
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SellarelShareIntentModuleTest {
  private fun textShare(text: String) = Intent(Intent.ACTION_SEND)
    .setType("text/plain")
    .putExtra(Intent.EXTRA_TEXT, text)
    .putExtra(Intent.EXTRA_SUBJECT, "Run")

  /**
   * setup() drives the activity through create, start and resume, so the host has built its native
   * modules before a test looks one up.
   */
  private fun openedBy(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  /**
   * A share that resolves as null comes back as a null map, which the no-share test relies on.
   */
  private fun initialShare(activity: MainActivity) = JsPromise().also {
    (activity.getNativeModule(SellarelShareIntentModule.NAME) as SellarelShareIntentModule).getInitialShare(it)
  }.await().value as Map<*, *>?

  @Test
  fun getInitialShareReadsTheTextThatOpenedTheApp() {
    val share = initialShare(openedBy(textShare("5 km in 25 min")).get())!!
    assertEquals(Intent.ACTION_SEND, share["action"])
    assertEquals("text/plain", share["mimeType"])
    assertEquals("Run", share["subject"])
    assertEquals("5 km in 25 min", share["text"])
    // A text share carries no files, so streams is expected as an empty list rather than a missing
    // key.
    assertEquals(emptyList<Any>(), share["streams"])
  }

  @Test
  fun getInitialShareReadsSharedFilesThroughTheirProvider() {
    // Cleared first because the provider's cached roots outlive a test in the same sandbox.
    clearFileProviderRoots()
    val context = RuntimeEnvironment.getApplication()
    val uris = listOf("route.gpx", "photo.png").map { name ->
      val file = File(context.filesDir, name).apply { writeText("data") }
      FileProvider.getUriForFile(context, "com.sellarel.app.fileprovider", file)
    }
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
      .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(uris))
    val streams = initialShare(openedBy(intent).get())!!["streams"] as List<*>
    assertEquals(
      listOf(
        mapOf("uri" to uris[0].toString(), "mimeType" to "application/octet-stream", "fileName" to "route.gpx"),
        mapOf("uri" to uris[1].toString(), "mimeType" to "image/png", "fileName" to "photo.png"),
      ),
      streams,
    )
  }

  @Test
  fun otherIntentsAndEmptySharesGiveNull() {
    assertNull(initialShare(openedBy(Intent(Intent.ACTION_MAIN)).get()))
    // Text that is only a space counts as empty, so this share is null as well.
    assertNull(initialShare(openedBy(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " ")).get()))
  }

  @Test
  fun shareArrivingWhileTheAppRunsReachesJavaScriptWithAStableId() {
    // ACTION_MAIN leaves no initial share, so every event recorded below comes from newIntent.
    val controller = openedBy(Intent(Intent.ACTION_MAIN))
    val events = JsEvents()
    // The emitter is swapped in after startup, so only the later intents' events are captured.
    controller.get().reactContext.jsEventEmitter = events
    controller.newIntent(textShare("first"))
    // Two identical shares are expected to get the same id, and a different text a different id.
    controller.newIntent(textShare("first"))
    controller.newIntent(textShare("second"))
    val ids = events.named(SellarelShareIntentModule.EVENT_NAME).map { it["id"] }
    assertEquals(3, ids.size)
    assertEquals(ids[0], ids[1])
    assertNotEquals(ids[0], ids[2])
    // The latest share replaces the one getInitialShare reports.
    assertEquals("second", initialShare(controller.get())!!["text"])
  }
}
