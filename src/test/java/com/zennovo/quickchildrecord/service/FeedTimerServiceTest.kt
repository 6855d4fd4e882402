/*
 * Drives FeedTimerService straight through onStartCommand and checks the notifications it posts
 * via the NotificationManager shadow. The start helper sets startTimestampSeconds a chosen number
 * of seconds in the past, so each elapsed text is known: 95 seconds shows "01:35" and 3725 seconds
 * shows "1:02:05". texts() flattens every notification to "title|text" and sorts the list, so
 * assertions don't depend on posting order. The tests expect one ongoing notification per feed
 * type, titled with the label plus "中", with its text being the optional subLabel, then " · ",
 * then the elapsed time.
 */
package com.zennovo.quickchildrecord.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FeedTimerServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val controller = Robolectric.buildService(FeedTimerService::class.java).create()
    private val service = controller.get()

    /**
     * Whole epoch seconds, the same unit the service reads from startTimestampSeconds.
     */
    private fun now() = System.currentTimeMillis() / 1000

    private fun start(type: String?, label: String, secondsAgo: Long, subLabel: String? = null) {
        val intent = Intent(FeedTimerService.ACTION_START)
            .putExtra("feedTypeLabel", label)
            .putExtra("startTimestampSeconds", now() - secondsAgo)
        // A null type leaves the extra out entirely, which the missing-feedType test relies on.
        type?.let { intent.putExtra("feedType", it) }
        subLabel?.let { intent.putExtra("subLabel", it) }
        service.onStartCommand(intent, 0, 1)
    }

    private fun stop(type: String) =
        service.onStartCommand(Intent(FeedTimerService.ACTION_STOP).putExtra("feedType", type), 0, 2)

    private fun texts() = notifications.allNotifications.map {
        it.extras.getString(Notification.EXTRA_TITLE) + "|" + it.extras.getString(Notification.EXTRA_TEXT)
    }.sorted()

    @Test
    fun startGoesForegroundWithOneOngoingNotificationPerType() {
        start("breast", "亲喂", 95, "左侧")
        start("sleep", "睡眠", 5)
        start("excretion", "排便", 30)

        assertEquals(listOf("亲喂中|左侧 · 01:35", "排便中|00:30", "睡眠中|00:05"), texts())
        val first = notifications.allNotifications.first()
        assertEquals("feed_timer_channel", first.channelId)
        assertTrue(first.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Although two later types were started, the foreground notification is still expected to
        // be the first type's.
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("亲喂中", foreground.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun secondStartOfSameTypeReplacesItsEntry() {
        start("breast", "亲喂", 95, "左侧")
        // Same type again: the test expects the entry replaced, so only the newer subLabel and its
        // 10-second time remain.
        start("breast", "亲喂", 10, "右侧")

        assertEquals(listOf("亲喂中|右侧 · 00:10"), texts())
    }

    @Test
    fun startWithoutFeedTypeChangesNothing() {
        start(null, "亲喂", 95)

        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(null, shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun tickRepostsEachSecondWithHoursPastAnHour() {
        start("sleep", "睡眠", 3725)
        // Clears what start posted, so anything seen afterwards was reposted by the timer tick.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()

        // Advances the main looper clock by one second, running the tick scheduled on it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        // 3725 s is 1 h 2 min 5 s; past an hour the hours appear unpadded. The 05 to 07 window
        // allows for the idled second plus any second that passes between now() and the service's
        // own clock read.
        assertTrue(texts().single(), texts().single().matches(Regex("睡眠中\\|1:02:0[5-7]")))
    }

    @Test
    fun stopCancelsThatTypeAndLastStopEndsService() {
        start("breast", "亲喂", 95, "左侧")
        start("sleep", "睡眠", 5)

        // Stopping one of two types keeps the service in the foreground, and the foreground
        // notification moves to the remaining type.
        stop("breast")
        assertEquals(listOf("睡眠中|00:05"), texts())
        assertFalse(shadowOf(service).isForegroundStopped)
        assertEquals("睡眠中", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        stop("sleep")
        assertTrue(notifications.allNotifications.isEmpty())
        // After the last type stops, the service both leaves the foreground and stops itself.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun stopOfTypeNotRunningDoesNothing() {
        start("sleep", "睡眠", 5)

        // The stop names a type that was never started, so the sleep entry and the service must
        // stay as they were.
        stop("breast")

        assertEquals(listOf("睡眠中|00:05"), texts())
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
