/*
 * Renders TodaySummaryWidget through Robolectric's AppWidgetManager shadow and checks the inflated
 * views by id. Child data is a JSON array stored under "child_list" in "HomeWidgetPreferences",
 * the preferences file HomeWidgetProvider passes to onUpdate, and only the first entry in the
 * array is shown. broadcast calls onReceive on a new provider each time, so update, configuration
 * and options intents all go through the provider's own dispatch. view reads from the view the
 * shadow keeps per widget id, so assertions see the last layout applied.
 */
package com.zennovo.quickchildrecord.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zennovo.quickchildrecord.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TodaySummaryWidgetTest {

    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    private val prefs = app.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

    private fun place() = widgets.createWidget(TodaySummaryWidget::class.java, R.layout.widget_today_summary)

    /**
     * commit() writes synchronously, so the next broadcast reads the new value, and putString with
     * null removes the key, which is how the missing-key case is made.
     */
    private fun store(childList: String?) = prefs.edit().putString("child_list", childList).commit()

    private fun broadcast(intent: Intent) = TodaySummaryWidget().onReceive(app, intent)

    private fun update(id: Int) = broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))

    private fun view(id: Int, viewId: Int): View = widgets.getViewFor(id).findViewById<View>(viewId)!!

    private fun text(id: Int, viewId: Int) = (view(id, viewId) as TextView).text.toString()

    /**
     * createdFromResId gives the drawable resource the background was loaded from, telling the
     * warning background apart from the normal one.
     */
    private fun background(id: Int) =
        shadowOf(view(id, R.id.today_growth_desc).background).createdFromResId

    @Test
    fun rendersFirstChildWithWarningAndTodo() {
        val avatar = File.createTempFile("avatar", ".png")
        // A real 7x7 PNG at a file path, so the width check below proves the widget decoded
        // avatarUrl as a local file.
        avatar.outputStream().use { Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The second child, 二宝, is ignored, because only the first entry is rendered.
        store("""[{"name":"小米","age":"8个月","avatarUrl":"${avatar.path}","todayFeed":5,"todaySleepHours":7.5,
            "todayDiaper":3,"todoCount":2,"todoDetail":"打疫苗","recordDesc":"身高偏低","isWarning":true},{"name":"二宝"}]""")
        val id = place()
        update(id)

        assertEquals(listOf("小米", "8个月 · 今日", "5次", "7.5h", "3次", "2条", "⚠ 身高偏低", "📋 打疫苗"),
            listOf(R.id.today_child_name, R.id.today_child_age, R.id.today_feed_value, R.id.today_sleep_value,
                R.id.today_diaper_value, R.id.today_todo_value, R.id.today_growth_desc, R.id.today_todo_detail).map { text(id, it) })
        assertEquals(R.drawable.today_growth_warn, background(id))
        val shown = (view(id, R.id.today_child_avatar) as ImageView).drawable as BitmapDrawable
        assertEquals(7, shown.bitmap.width)
    }

    @Test
    fun emptyListOrNoKeyShowsDefaultsAndGuidance() {
        // An empty array and an absent key must both give the same defaults, and each pass places
        // a new widget.
        for (stored in listOf("[]", null)) {
            store(stored)
            val id = place()
            update(id)

            assertEquals(listOf("宝宝", "今日", "去记录", "去记录", "去记录", "暂无", "➕ 今天还没有记录，点这里记一笔吧"),
                listOf(R.id.today_child_name, R.id.today_child_age, R.id.today_feed_value, R.id.today_sleep_value,
                    R.id.today_diaper_value, R.id.today_todo_value, R.id.today_growth_desc).map { text(id, it) })
            assertEquals(View.GONE, view(id, R.id.today_todo_detail).visibility)
        }
    }

    @Test
    fun configurationAndOptionChangesRerenderEveryWidget() {
        val ids = listOf(place(), place())

        store("""[{"name":"小米","recordDesc":"长高了"}]""")
        // This intent names no widget ids, yet both placed widgets must be redrawn.
        broadcast(Intent(Intent.ACTION_CONFIGURATION_CHANGED))
        assertEquals(listOf("小米", "小米"), ids.map { text(it, R.id.today_child_name) })
        // Without isWarning, recordDesc gets the 📈 prefix and the normal background.
        assertEquals("📈 长高了", text(ids[1], R.id.today_growth_desc))
        assertEquals(R.drawable.today_growth_ok, background(ids[1]))

        store("""[{"name":"二宝"}]""")
        // The options change names only ids[0], but the assertion expects both widgets to show the
        // new child.
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle()))
        assertEquals(listOf("二宝", "二宝"), ids.map { text(it, R.id.today_child_name) })
    }

    @Test
    fun clickableViewsOpenTheirLinks() {
        store("""[{"todoCount":1,"todoDetail":"喂药"}]""")
        val id = place()
        update(id)
        val record = "quickchildrengrowthhelper://recordpage/record"
        val todo = "quickchildrengrowthhelper://recordpage/todo"
        // The feed tile links with type widgetDefault, while the sleep and diaper tiles use their
        // own types.
        val expected = mapOf(R.id.today_summary_root to record, R.id.today_btn_record to record,
            R.id.today_tile_feed to TodaySummaryWidget.buildFeedUrl("widgetDefault"),
            R.id.today_tile_sleep to TodaySummaryWidget.buildFeedUrl("sleep"),
            R.id.today_tile_diaper to TodaySummaryWidget.buildFeedUrl("excretion"),
            R.id.today_tile_todo to todo, R.id.today_todo_detail to todo, R.id.today_growth_desc to record)

        for ((viewId, link) in expected) {
            // performClick fires the PendingIntent bound to that view, and the resulting activity
            // start is recorded for the next line.
            view(id, viewId).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(link, opened.dataString)
            // Each click intent is pinned to this app's package, so the link cannot resolve to
            // another app.
            assertEquals(app.packageName, opened.`package`)
        }
    }

    @Test
    fun malformedChildListSkipsUpdate() {
        store("""[{"name":"小米"}]""")
        val id = place()
        update(id)

        // Invalid JSON must leave the widget as it was, so the earlier render stays on screen.
        store("{not json")
        update(id)

        assertEquals("小米", text(id, R.id.today_child_name))
    }
}
