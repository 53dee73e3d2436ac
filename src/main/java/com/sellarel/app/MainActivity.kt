package com.sellarel.app

import android.content.Intent
import com.facebook.react.ReactActivity
import com.sellarel.app.share.SellarelShareIntentModule

/**
 * The launcher. A share that arrives while the app runs becomes the current intent and is handed
 * to the share module, which sends it to JavaScript.
 */
class MainActivity : ReactActivity() {
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    SellarelShareIntentModule.emitNewIntent(intent)
  }
}
