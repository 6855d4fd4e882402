/*
 * Stand-in for the app's Flutter screen, which is not served here: a plain Activity that shows the
 * link it was opened with. The routing to pages belongs to that screen and is not rebuilt.
 */
package com.zennovo.quickchildrecord

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {

    private lateinit var linkView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        linkView = TextView(this)
        setContentView(linkView)
        handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLink(intent)
    }

    private fun handleLink(intent: Intent?) {
        linkView.text = intent?.dataString ?: ""
    }
}
