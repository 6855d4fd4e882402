/*
 * Keeps a foreground service alive while one or more live timers run, and shows one ongoing
 * notification per feed type with the elapsed time. START and STOP intents arrive through
 * onStartCommand. handleStart records a TimerInfo in timers and, on the first start, promotes the
 * service to foreground; handleStop removes the entry and cancels its notification. A main-thread
 * ticker rebuilds every timer notification each second through buildNotification, which formats
 * the elapsed time and wires open and end deep links into MainActivity. When the last timer stops,
 * the ticker halts, foreground state is dropped and the service stops itself.
 */
package com.zennovo.quickchildrecord.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zennovo.quickchildrecord.MainActivity
import com.zennovo.quickchildrecord.R

/**
 * 前台常驻服务 —— 实时计时卡片的引擎。
 *
 * 设计要点：
 * 1. 自管 N 条独立通知，每类（喂奶/辅食/睡眠/...）一条
 * 2. 每 1000ms 刷新所有运行中计时
 *
 * IPC 协议：
 * - intent action = "com.zennovo.quickchildrecord.feedtimer.START"
 *   extra: feedType / feedTypeLabel / startTimestampSeconds / subLabel
 * - intent action = "com.zennovo.quickchildrecord.feedtimer.STOP"
 *   extra: feedType
 */
class FeedTimerService : Service() {

    /**
     * All ticker work runs on the main looper, the same thread as the service lifecycle callbacks,
     * so timers is only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a tick loop is scheduled; startTicker checks it so that two loops never
     * run at once.
     */
    private var ticker: Runnable? = null
    /**
     * Set once startForeground has been called and cleared in handleStop, so later starts skip the
     * promotion.
     */
    private var foregroundActive = false

    /**
     * 单条计时信息；timers 以 feedType 为 key（同类只允许一条）。
     * startTimestampSeconds 为 epoch 秒，elapsed 用 (now - startTimestampSeconds) 计算。
     */
    private data class TimerInfo(
        val feedType: String,
        val feedTypeLabel: String,
        val startTimestampSeconds: Long,
        val subLabel: String?,
        val notificationId: Int
    )

    /**
     * Keyed by feedType, so a second START for the same type replaces the earlier entry. Insertion
     * order decides which entry first() returns.
     */
    private val timers = LinkedHashMap<String, TimerInfo>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    /**
     * Unknown actions and null intents match the empty branch, so the service stays up without
     * changing any timer.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> handleStart(intent)
            ACTION_STOP -> handleStop(intent)
            else -> {}
        }
        // START_STICKY：服务被意外销毁后由系统重启（带 null intent）
        return START_STICKY
    }

    private fun handleStart(intent: Intent) {
        // A START without feedType is ignored entirely; a missing label falls back to the raw
        // feedType.
        val feedType = intent.getStringExtra("feedType") ?: return
        val feedTypeLabel = intent.getStringExtra("feedTypeLabel") ?: feedType
        // A missing start timestamp reads as 0.
        val startTimestampSeconds = intent.getLongExtra("startTimestampSeconds", 0L)
        val subLabel = intent.getStringExtra("subLabel")
        // The whole hash is added, so types whose hashes share a low byte (such as "sleep" and
        // "excretion") keep separate notifications. The id depends only on the type string, so
        // restarting a type reuses its notification.
        val notificationId = NOTIFICATION_ID_BASE + feedType.hashCode()

        timers[feedType] = TimerInfo(
            feedType = feedType,
            feedTypeLabel = feedTypeLabel,
            startTimestampSeconds = startTimestampSeconds,
            subLabel = subLabel,
            notificationId = notificationId
        )

        // While foregroundActive is false, the map held nothing before this put, so first() is the
        // timer just added. The foreground notification goes out under that timer's own id, so the
        // ticker keeps it up to date.
        if (!foregroundActive) {
            // 第一次启动 → 升前台（携带首条通知）
            promoteToForeground(timers.values.first())
            foregroundActive = true
        }

        // Posts every timer notification at once instead of waiting up to a second for the first
        // tick.
        updateNotifications()
        startTicker()
    }

    private fun handleStop(intent: Intent) {
        val feedType = intent.getStringExtra("feedType") ?: return
        // Stopping a type that has no running timer does nothing.
        val info = timers.remove(feedType) ?: return
        // The foreground moves to a timer that keeps running before the stopped one is cancelled.
        if (timers.isNotEmpty()) promoteToForeground(timers.values.first())
        NotificationManagerCompat.from(this).cancel(info.notificationId)

        // Foreground state is dropped only when no timer is left, so any other running timer keeps
        // the service alive.
        if (timers.isEmpty()) {
            // 全停了 → 停 ticker + 退出前台并移除通知，结束服务
            stopTicker()
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundActive = false
            stopSelf()
        }
    }

    private fun promoteToForeground(info: TimerInfo) {
        val notification = buildNotification(info)
        // From Android 14 the foreground service type must be passed explicitly; the
        // special-use type is given here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(info.notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(info.notificationId, notification)
        }
    }

    /** 每秒刷新所有运行中计时通知 */
    private fun startTicker() {
        // Repeated STARTs share the one running loop.
        if (ticker != null) return
        ticker = object : Runnable {
            override fun run() {
                updateNotifications()
                // Re-posts itself, giving one refresh roughly every second until stopTicker
                // removes the pending callback.
                handler.postDelayed(this, 1000)
            }
        }
        handler.postDelayed(ticker!!, 1000)
    }

    private fun stopTicker() {
        ticker?.let { handler.removeCallbacks(it) }
        ticker = null
    }

    private fun updateNotifications() {
        val mgr = NotificationManagerCompat.from(this)
        // Each timer is posted under its own id, so an update replaces that timer's notification
        // instead of adding a new one.
        for (info in timers.values) {
            try {
                mgr.notify(info.notificationId, buildNotification(info))
            } catch (_: SecurityException) {
                // POST_NOTIFICATIONS 被拒时静默
            }
        }
    }

    /**
     * 构造某一条计时的通知。elapsed 用 wall-clock（System.currentTimeMillis）
     * 减去 startTimestampSeconds 计算，最小为 0。
     */
    private fun buildNotification(info: TimerInfo): Notification {
        val nowSeconds = System.currentTimeMillis() / 1000
        // Clamped so that a start time in the future shows 00:00 rather than a negative time.
        val elapsedSeconds = (nowSeconds - info.startTimestampSeconds).coerceAtLeast(0)
        val elapsedFormatted = formatElapsed(elapsedSeconds)

        // 副标题：subLabel + elapsed（如 "左侧 · 12:35"）；缺 subLabel 仅 elapsed
        val subText = if (!info.subLabel.isNullOrEmpty()) {
            "${info.subLabel} · $elapsedFormatted"
        } else {
            elapsedFormatted
        }

        // 「结束」按钮 → 跳主 App（deep link 带 action=end），由 App 处理结束
        val endIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(
                "feed://quick_children_growth_helper_flutter/active-live" +
                    "?feedType=${info.feedType}" +
                    "&action=end"
            )
        ).apply {
            setClass(this@FeedTimerService, MainActivity::class.java)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val endPendingIntent = PendingIntent.getActivity(
            this,
            info.notificationId,
            endIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 「打开」走 ACTIVE_LIVE deep link
        val openIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("feed://quick_children_growth_helper_flutter/active-live?feedType=${info.feedType}")
        ).apply {
            setClass(this@FeedTimerService, MainActivity::class.java)
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
        }
        // The request code differs from the end action's, so the two PendingIntents for one timer
        // stay separate under FLAG_UPDATE_CURRENT.
        val openPendingIntent = PendingIntent.getActivity(
            this,
            info.notificationId + 1000,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The ongoing and only-alert-once settings let the ticker re-post this every second
        // without alerting again, and keep it from being swiped away.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("${info.feedTypeLabel}中")
            .setContentText(subText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openPendingIntent)
            // ── 作用按钮 ──
            .addAction(0, "结束", endPendingIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .build()
    }

    private fun formatElapsed(seconds: Long): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        // Hours appear only from 3600 s on: 3725 s gives h=1, m=2, s=5 and "1:02:05", while 95 s
        // gives "01:35".
        return if (h > 0) "%d:%02d:%02d".format(h, m, s)
        else "%02d:%02d".format(m, s)
    }

    private fun createChannel() {
        // 静默融入系统：IMPORTANCE_LOW = 无声音、无横幅弹窗，
        // 通知只静静躺在通知栏，不打扰用户当前操作
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so running this on every onCreate does not reset
        // changes the user made to it.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "记录中",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "亲喂、睡眠等计时类记录的持续通知"
            setShowBadge(false)
            enableVibration(false)
            enableLights(false)
        }
        mgr.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        stopTicker()
        // Each timer's notification is cancelled before the map is cleared.
        for (info in timers.values) {
            NotificationManagerCompat.from(this).cancel(info.notificationId)
        }
        timers.clear()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.zennovo.quickchildrecord.feedtimer.START"
        const val ACTION_STOP = "com.zennovo.quickchildrecord.feedtimer.STOP"

        /** 所有计时共用同一 channel — 用户在系统设置里一次性控制 */
        private const val CHANNEL_ID = "feed_timer_channel"

        /**
         * 通知 ID 规则：计时通知用 BASE + hash(feedType)，FGS 用其中一条计时的 ID。
         * 同类型计时覆盖更新。
         */
        private const val NOTIFICATION_ID_BASE = 9100
    }
}
