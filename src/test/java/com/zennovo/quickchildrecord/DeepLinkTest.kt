/*
 * Checks under Robolectric that the feed timer's notification links open MainActivity, and that
 * only a link carrying action=end makes the activity send a stop request to the timer service.
 * Each test starts a sleep timer on a service instance built in the test and fires one of its
 * notification PendingIntents. It then reads the activity intent Robolectric recorded and, where a
 * stop is expected, hands the recorded service intent back to that same instance by hand. The
 * recorded started-activity and started-service queues are polled in order, and each poll removes
 * the entry it returns.
 */
package com.zennovo.quickchildrecord

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.zennovo.quickchildrecord.service.FeedTimerService
import com.zennovo.quickchildrecord.widget.TodaySummaryWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Robolectric records startService calls instead of delivering them, so this one created
     * instance is what both the start and the forwarded stop intents reach.
     */
    private val service = Robolectric.buildService(FeedTimerService::class.java).create().get()
    /**
     * Query feedType=sleep matches the type started below, and the end action's link is this
     * string with "&action=end" appended.
     */
    private val link = "feed://quick_children_growth_helper_flutter/active-live?feedType=sleep"

    private fun startSleepTimer(): Notification {
        // single() below fails unless exactly one notification was posted, which holds because
        // only one feed type is running.
        service.onStartCommand(Intent(FeedTimerService.ACTION_START).putExtra("feedType", "sleep")
            .putExtra("feedTypeLabel", "睡眠"), 0, 1)
        return shadowOf(notifications).allNotifications.single()
    }

    private fun openedIntent(): Intent {
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        return opened
    }

    /**
     * Forwards the recorded stop intent with startId 2, which is what lets a test observe that the
     * notification was cancelled.
     */
    private fun deliverStartedServiceIntent() {
        val sent = shadowOf(app).nextStartedService
        assertEquals(FeedTimerService::class.java.name, sent.component!!.className)
        service.onStartCommand(sent, 0, 2)
    }

    @Test
    fun tappingTimerNotificationOpensMainActivityWithLink() {
        startSleepTimer().contentIntent.send()

        assertEquals(link, openedIntent().dataString)
    }

    @Test
    fun endActionOnCreateStopsTimer() {
        // actions[0] is the end action, as the asserted link suffix on the next lines shows.
        startSleepTimer().actions[0].actionIntent.send()
        val end = openedIntent()
        assertEquals("$link&action=end", end.dataString)

        // create() runs onCreate, which reads the link and, since action is end and feedType is
        // present, calls startService with ACTION_STOP.
        Robolectric.buildActivity(MainActivity::class.java, end).create()
        deliverStartedServiceIntent()

        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun endActionOnNewIntentStopsTimer() {
        startSleepTimer().actions[0].actionIntent.send()
        val end = openedIntent()
        // Launched with no data, so the link handling returns early and no service start is
        // recorded, as the assertNull checks.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).create()
        assertNull(shadowOf(app).nextStartedService)

        // Drives onNewIntent, which replaces the activity's intent and runs the same link
        // handling.
        activity.newIntent(end)
        deliverStartedServiceIntent()

        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun linkWithoutEndStopsNothing() {
        // The content link has no action parameter, so the activity must start nothing.
        startSleepTimer().contentIntent.send()

        Robolectric.buildActivity(MainActivity::class.java, openedIntent()).create()

        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun widgetLinksAndLauncherResolveToMainActivity() {
        val links = listOf("quickchildrengrowthhelper://recordpage/record", "quickchildrengrowthhelper://recordpage/todo",
            TodaySummaryWidget.buildFeedUrl("excretion"))
        for (url in links) {
            // setPackage limits resolution to this app's manifest filters, so each URL must map to
            // MainActivity and not to another handler.
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.packageName)
            assertEquals(url, MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
        }
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
    }
}
