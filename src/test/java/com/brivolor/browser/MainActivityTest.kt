package com.brivolor.browser

import android.content.Intent
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun MainActivity.web() = findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView

    @Test
    fun startOpensOneTabOnHomePage() {
        val activity = start().get()
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.tab_bar).childCount)
        assertEquals("https://www.baidu.com", shadowOf(activity.web()).lastLoadedUrl)
        assertEquals("https://www.baidu.com", activity.findViewById<TextView>(R.id.url_input).text.toString())
    }
}
