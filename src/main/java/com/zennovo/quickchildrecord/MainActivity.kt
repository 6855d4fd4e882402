/*
 * Stand-in for the app's Flutter screen, which is not served here: a plain Activity that shows the
 * link it was opened with. The routing to pages belongs to that screen and is not rebuilt; the end
 * action of a timer notification (action=end) is handled here by stopping that feed type's timer.
 */
package com.zennovo.quickchildrecord

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.zennovo.quickchildrecord.service.FeedTimerService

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
        val link = intent?.data ?: return
        val feedType = link.getQueryParameter("feedType")
        if (link.getQueryParameter("action") == "end" && feedType != null) {
            startService(Intent(this, FeedTimerService::class.java)
                .setAction(FeedTimerService.ACTION_STOP)
                .putExtra("feedType", feedType))
        }
    }
}
