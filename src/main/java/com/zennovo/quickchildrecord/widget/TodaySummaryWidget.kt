/*
 * Renders a home-screen summary of today's records for the first child in a JSON list stored under
 * "child_list" in the widget preferences. onUpdate runs updateWidget for each widget id.
 * updateWidget parses the list, fills the header, stat tiles, description lines and click targets
 * in one RemoteViews, then pushes it. Each bind step reads the same child object on its own and
 * may receive null, in which case defaults and prompt texts are shown. onReceive also re-runs the
 * update on configuration or widget-option changes, opening the preferences file itself.
 */
package com.zennovo.quickchildrecord.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.zennovo.quickchildrecord.R
import es.antonborri.home_widget.HomeWidgetProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class TodaySummaryWidget : HomeWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId, widgetData)
        }
    }

    private fun updateWidget(context: Context, manager: AppWidgetManager, widgetId: Int, prefs: SharedPreferences) {
        val views = RemoteViews(context.packageName, R.layout.widget_today_summary)

        try {
            // A missing key is treated as an empty list. Only index 0 is ever displayed, and an
            // empty list gives a null child.
            val childListJson = prefs.getString("child_list", "[]")
            val children = JSONArray(childListJson ?: "[]")
            val child = if (children.length() > 0) children.getJSONObject(0) else null

            bindChildHeader(context, views, child)
            bindTodayStats(views, child)
            bindGrowthDesc(views, child)
            bindClickIntents(context, views)

            // Reached only if every bind step succeeded; on an exception the widget keeps whatever
            // it last showed for this id.
            manager.updateAppWidget(widgetId, views)
        } catch (e: Exception) {
            Log.e("TodaySummaryWidget", "update failed: ${e.message}")
        }
    }

    private fun bindChildHeader(context: Context, views: RemoteViews, child: JSONObject?) {
        // With no child, the name falls back to the default and the age line shows just the today
        // label.
        val name = child?.optString("name", "宝宝") ?: "宝宝"
        val age = child?.optString("age", "") ?: ""

        views.setTextViewText(R.id.today_child_name, name)
        views.setTextViewText(R.id.today_child_age, if (age.isNotEmpty()) "$age · 今日" else "今日")

        // Avatar — 仅加载本地文件路径；http(s) URL 跳过
        val avatarUrl = child?.optString("avatarUrl", "") ?: ""
        // Empty values and the literal string "null" are skipped. Anything starting with "http" is
        // never fetched, so only an existing local file can set the avatar.
        if (avatarUrl.isNotEmpty() && avatarUrl != "null" && !avatarUrl.startsWith("http")) {
            val file = File(avatarUrl)
            if (file.exists()) {
                try {
                    // If decoding returns null or throws, the layout's own avatar image stays in
                    // place.
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.today_child_avatar, bitmap)
                    }
                } catch (_: Exception) {
                }
            }
        }
    }

    private fun bindTodayStats(views: RemoteViews, child: JSONObject?) {
        val feedCount = child?.optInt("todayFeed", 0) ?: 0
        val sleepHours = child?.optDouble("todaySleepHours", 0.0) ?: 0.0
        val diaperCount = child?.optInt("todayDiaper", 0) ?: 0
        val todoCount = child?.optInt("todoCount", 0) ?: 0

        // Zero or missing counts show a prompt instead of a number, so a tile never reads as zero.
        views.setTextViewText(R.id.today_feed_value, if (feedCount > 0) "${feedCount}次" else "去记录")
        views.setTextViewText(R.id.today_sleep_value, if (sleepHours > 0) "${formatSleepHours(sleepHours)}h" else "去记录")
        views.setTextViewText(R.id.today_diaper_value, if (diaperCount > 0) "${diaperCount}次" else "去记录")
        views.setTextViewText(R.id.today_todo_value, if (todoCount > 0) "${todoCount}条" else "暂无")
    }

    private fun formatSleepHours(hours: Double): String {
        if (hours <= 0) return "0"
        // Under 10 hours one decimal is kept, e.g. 7.5 gives "7.5"; from 10 up the value is
        // truncated, e.g. 12.8 gives "12".
        return if (hours < 10) "%.1f".format(hours) else hours.toInt().toString()
    }

    private fun bindGrowthDesc(views: RemoteViews, child: JSONObject?) {
        val todoCount = child?.optInt("todoCount", 0) ?: 0
        val todoDetail = child?.optString("todoDetail", "") ?: ""
        val descStr = child?.optString("recordDesc", "") ?: ""
        val isWarning = child?.optBoolean("isWarning", false) ?: false

        // Read again here because the guidance text below is shown only when all of today's stats
        // are empty.
        val feedCount = child?.optInt("todayFeed", 0) ?: 0
        val sleepHours = child?.optDouble("todaySleepHours", 0.0) ?: 0.0
        val diaperCount = child?.optInt("todayDiaper", 0) ?: 0

        // Line 1 = 生长描述（有描述时显示）
        val showDesc = descStr.isNotEmpty()
        if (showDesc) {
            views.setViewVisibility(R.id.today_growth_desc, View.VISIBLE)
            val prefix = if (isWarning) "⚠ " else "📈 "
            views.setTextViewText(R.id.today_growth_desc, prefix + descStr)
            views.setInt(R.id.today_growth_desc, "setBackgroundResource",
                if (isWarning) R.drawable.today_growth_warn else R.drawable.today_growth_ok)
        } else {
            views.setViewVisibility(R.id.today_growth_desc, View.GONE)
        }

        // Line 2 = 待办（有待事项时独立一行）
        val showTodo = todoCount > 0 && todoDetail.isNotEmpty() && todoDetail != "暂无待办"
        if (showTodo) {
            views.setViewVisibility(R.id.today_todo_detail, View.VISIBLE)
            views.setTextViewText(R.id.today_todo_detail, "📋 $todoDetail")
        } else {
            views.setViewVisibility(R.id.today_todo_detail, View.GONE)
        }

        // 无生长描述且今日各项均为空 → 引导文案
        if (todoCount == 0 && !showDesc && feedCount == 0 && sleepHours <= 0 && diaperCount == 0) {
            // Runs after the description block and requires showDesc to be false, so it only ever
            // overrides the GONE state set above, reusing the description view for the prompt.
            views.setViewVisibility(R.id.today_growth_desc, View.VISIBLE)
            views.setTextViewText(R.id.today_growth_desc, "➕ 今天还没有记录，点这里记一笔吧")
            views.setInt(R.id.today_growth_desc, "setBackgroundResource", R.drawable.today_growth_ok)
        }
    }

    /**
     * Request codes 1000 to 1007 give each clickable view its own PendingIntent, even where links
     * repeat, such as the three record-page ones.
     */
    private fun bindClickIntents(context: Context, views: RemoteViews) {
        // 顶部区域 → 记录页
        views.setOnClickPendingIntent(R.id.today_summary_root,
            buildPendingIntent(context, "quickchildrengrowthhelper://recordpage/record", 1000))

        // 主按钮 → 记录页
        views.setOnClickPendingIntent(R.id.today_btn_record,
            buildPendingIntent(context, "quickchildrengrowthhelper://recordpage/record", 1001))

        // 数据格 → 直接进入活动页（ACTIVE_LIVE）
        views.setOnClickPendingIntent(R.id.today_tile_feed,
            buildPendingIntent(context, buildFeedUrl("widgetDefault"), 1002))
        views.setOnClickPendingIntent(R.id.today_tile_sleep,
            buildPendingIntent(context, buildFeedUrl("sleep"), 1003))
        views.setOnClickPendingIntent(R.id.today_tile_diaper,
            buildPendingIntent(context, buildFeedUrl("excretion"), 1004))

        // 待办格 → 进 App 待办页
        views.setOnClickPendingIntent(R.id.today_tile_todo,
            buildPendingIntent(context, "quickchildrengrowthhelper://recordpage/todo", 1005))
        // 待办 detail 行 → 同样进待办页
        views.setOnClickPendingIntent(R.id.today_todo_detail,
            buildPendingIntent(context, "quickchildrengrowthhelper://recordpage/todo", 1006))

        // "生长"描述行 → 进 App 记录页
        views.setOnClickPendingIntent(R.id.today_growth_desc,
            buildPendingIntent(context, "quickchildrengrowthhelper://recordpage/record", 1007))
    }

    private fun buildPendingIntent(context: Context, url: String, requestCode: Int): PendingIntent {
        // No explicit component is set, and setPackage keeps this implicit intent from resolving
        // to other apps' activities. The URL must therefore match one of this app's own intent
        // filters.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // 限定跳转宿主 App
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // FLAG_IMMUTABLE keeps the intent from being altered by whoever fires it.
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has the same request code.
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass still handles the normal widget broadcasts, including the update that
        // reaches onUpdate.
        super.onReceive(context, intent)
        // Android system broadcasts we care about
        if (intent.action == Intent.ACTION_CONFIGURATION_CHANGED ||
            intent.action == AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, TodaySummaryWidget::class.java))
            // The preferences file is opened by name here because these broadcasts do not come
            // with widgetData.
            val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)
            onUpdate(context, manager, ids, prefs)
        }
    }

    /**
     * buildFeedUrl inserts feedType exactly as given, with no URL encoding; the tiles above pass
     * plain values such as "sleep" and "excretion".
     */
    companion object {
        /**
         * 活动详情 deep link 结构:
         * 固定 host + path，feedType 通过 query 传入。
         */
        fun buildFeedUrl(feedType: String): String =
            "feed://quick_children_growth_helper_flutter/active-live?feedType=$feedType"
    }
}
