/*
 * Launches MainActivity under Robolectric and prints what it shows: every tab label, with the
 * current one marked, then the address bar text and the last URL given to the visible WebView.
 */
package com.brivolor.browser

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * 启动器（不是测试）：Robolectric 在此充当 Android，像系统一样启动 MainActivity，
 * 有 -Durl 时带上 ACTION_VIEW 链接，然后打印屏幕所示内容。
 * 用法：mvn -q test -Dtest=Launch -Durl=https://example.org ；普通的 mvn test 不运行它。
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val url = System.getProperty("url")
        // An empty or missing url property starts the app as the launcher would; otherwise the
        // link arrives as a view intent, as if sent by another app.
        val intent = if (url.isNullOrEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val tabBar = activity.findViewById<LinearLayout>(R.id.tab_bar)
        for (i in 0 until tabBar.childCount) {
            val label = tabBar.getChildAt(i) as TextView
            println("标签页 ${i + 1}: ${label.text}" + if (label.isSelected) " (当前)" else "")
        }
        println("地址栏: ${activity.findViewById<TextView>(R.id.url_input).text}")
        // Child 0 of the container is the WebView on screen, and lastLoadedUrl is what
        // Robolectric's shadow recorded, not a fetched page.
        val webView = activity.findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView
        println("WebView 加载: ${shadowOf(webView).lastLoadedUrl}")
    }
}
