/*
 * Drives MainActivity through Robolectric and checks tabs, the address bar, navigation buttons,
 * bookmarks and page callbacks by reading views and WebView shadows. Each test builds the activity
 * with start(), then acts the way the system, the user or the page engine would: new intents,
 * clicks, editor actions, or direct calls on the WebView's clients. Dialog confirmations go
 * through positive(), which also drains the main looper. Bookmarks are checked through the JSON
 * file the activity writes in the app's files directory.
 */
package com.brivolor.browser

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val home = "https://www.baidu.com"
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These are getters, so each use looks the views up again and follows a tab switch or a second
     * start().
     */
    private val activity get() = controller.get()
    private val tabBar get() = activity.findViewById<LinearLayout>(R.id.tab_bar)
    private val urlInput get() = activity.findViewById<TextView>(R.id.url_input)
    /**
     * The container holds only the current tab's WebView, so child 0 changes whenever the selected
     * tab changes.
     */
    private val web get() = activity.findViewById<FrameLayout>(R.id.web_container).getChildAt(0) as WebView
    private val bookmarksFile = File(RuntimeEnvironment.getApplication().filesDir, "bookmarks.json")

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /**
     * A file URL that points into the app's own data directory; the tests expect the activity to
     * ignore such links.
     */
    private fun privateFile() = "file://" + RuntimeEnvironment.getApplication().applicationInfo.dataDir + "/files/bookmarks.json"
    private fun button(id: Int) = activity.findViewById<MaterialButton>(id)
    private fun label(i: Int) = tabBar.getChildAt(i) as TextView
    private fun icon(id: Int) = shadowOf(button(id).icon).createdFromResId
    private fun loaded() = shadowOf(web).lastLoadedUrl
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun positive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs any work posted to the main thread by the click so the test sees its effect.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun go(text: String) {
        urlInput.text = text
        urlInput.onEditorAction(EditorInfo.IME_ACTION_GO)
    }
    /**
     * Ends with the second tab opened by the link and the first tab selected again, and returns
     * both WebViews as (first, second).
     */
    private fun twoTabsOnFirst(): Pair<WebView, WebView> {
        start()
        controller.newIntent(view("https://example.org"))
        val second = web
        label(0).performClick()
        return web to second
    }
    // 像页面引擎那样：把地址记入历史，再回调页面加载结束
    private fun visit(url: String) {
        shadowOf(web).pushEntryToHistory(url)
        // The finish callback comes after the history push, so the back and forward buttons read
        // the updated history.
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    @Test
    fun startOpensOneTabOnHomePage() {
        start()
        assertEquals(1, tabBar.childCount)
        assertEquals(home, loaded())
        assertEquals(home, urlInput.text.toString())
        // The label is the first 8 characters of the host plus "..", since no title has been
        // received yet.
        assertEquals("www.baid..", label(0).text)
        assertTrue(label(0).isSelected)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
    }

    @Test
    fun linkAtStartOpensInFirstTabUnlessPrivateFile() {
        start(view("https://example.org/a"))
        assertEquals("https://example.org/a", loaded())
        // A private-file link at start still yields one tab, on the home page.
        start(view(privateFile()))
        assertEquals(1, tabBar.childCount)
        assertEquals(home, loaded())
    }

    @Test
    fun linkWhileRunningOpensNewTabUnlessPrivateFile() {
        start()
        // A running activity opens an incoming link in a new tab; file URLs outside the app's own
        // data are allowed.
        controller.newIntent(view("file:///sdcard/a.html"))
        assertEquals(2, tabBar.childCount)
        assertEquals("file:///sdcard/a.html", loaded())
        controller.newIntent(view(privateFile()))
        assertEquals(2, tabBar.childCount)
    }

    @Test
    fun goKeyLoadsAddressDomainOrSearch() {
        start()
        go("http://example.org/x")
        assertEquals("http://example.org/x", loaded())
        go("example.org")
        assertEquals("https://example.org", loaded())
        assertEquals("https://example.org", urlInput.text.toString())
        // Text that is not an address becomes a search on the home page in the wd parameter,
        // percent-encoded with the space as +.
        go("你好 world")
        assertEquals("$home/s?wd=%E4%BD%A0%E5%A5%BD+world", loaded())
        // Blank input loads nothing, so the last search stays loaded.
        go("  ")
        assertEquals("$home/s?wd=%E4%BD%A0%E5%A5%BD+world", loaded())
    }

    @Test
    fun backAndForwardMoveThroughHistory() {
        start()
        assertFalse(button(R.id.btn_back).isEnabled)
        visit(home)
        visit("https://example.org")
        assertTrue(button(R.id.btn_back).isEnabled)
        assertFalse(button(R.id.btn_forward).isEnabled)
        button(R.id.btn_back).performClick()
        // The shadow runs no callback on goBack, so the finish callback is invoked here to refresh
        // the buttons.
        shadowOf(web).webViewClient.onPageFinished(web, home)
        assertFalse(button(R.id.btn_back).isEnabled)
        assertTrue(button(R.id.btn_forward).isEnabled)
        button(R.id.btn_forward).performClick()
        assertEquals(1, shadowOf(web).goForwardInvocations)
        assertTrue(web.canGoBack())
    }

    @Test
    fun reloadShowsPauseAndStopsWhileLoading() {
        start()
        // Right after start no page has finished, so the reload button shows pause, and a click
        // stops loading instead of reloading.
        assertEquals(R.drawable.ic_pause, icon(R.id.btn_reload))
        button(R.id.btn_reload).performClick()
        assertEquals(0, shadowOf(web).reloadInvocations)
    }

    @Test
    fun homeButtonLoadsHomePage() {
        start(view("https://example.org"))
        button(R.id.btn_home).performClick()
        assertEquals(home, loaded())
        assertEquals(home, urlInput.text.toString())
    }

    @Test
    fun starAddsAndRemovesBookmarkButNotHomePage() {
        start(view("https://example.org"))
        shadowOf(web).webChromeClient.onReceivedTitle(web, "Example")
        button(R.id.btn_bookmark).performClick()
        // The file holds a JSON array of [title, url] pairs, with the title taken from
        // onReceivedTitle.
        assertEquals("[[\"Example\",\"https://example.org\"]]", bookmarksFile.readText())
        assertEquals(R.drawable.ic_star_on, icon(R.id.btn_bookmark))
        button(R.id.btn_bookmark).performClick()
        assertEquals("[]", bookmarksFile.readText())
        assertEquals(R.drawable.ic_star_off, icon(R.id.btn_bookmark))
        // The home page cannot be bookmarked, so the next star click leaves the file empty.
        button(R.id.btn_home).performClick()
        button(R.id.btn_bookmark).performClick()
        assertEquals("[]", bookmarksFile.readText())
    }

    @Test
    fun bookmarksLoadAtStartAndBrokenFileGivesNone() {
        bookmarksFile.writeText("[[\"Example\",\"https://example.org\"]]")
        start(view("https://example.org"))
        assertEquals(R.drawable.ic_star_on, icon(R.id.btn_bookmark))
        // A truncated file is read as no bookmarks rather than failing the start.
        bookmarksFile.writeText("[[\"Example\"")
        start(view("https://example.org"))
        assertEquals(R.drawable.ic_star_off, icon(R.id.btn_bookmark))
    }

    @Test
    fun bookmarkListOpensAndClears() {
        start()
        button(R.id.btn_bookmark).performLongClick()
        assertEquals("暂无书签", ShadowToast.getTextOfLatestToast())
        bookmarksFile.writeText("[[\"Example\",\"https://example.org\"],[\"Other\",\"https://other.org\"]]")
        // Starts again so the activity reads the file just written.
        start()
        button(R.id.btn_bookmark).performLongClick()
        assertEquals("Other", dialog().listView.adapter.getItem(1))
        // A list item is indexed in file order and loads that bookmark's URL.
        shadowOf(dialog().listView).performItemClick(1)
        assertEquals("https://other.org", loaded())
        button(R.id.btn_bookmark).performLongClick()
        // Confirming the list dialog removes all bookmarks.
        positive()
        assertEquals("[]", bookmarksFile.readText())
        button(R.id.btn_bookmark).performLongClick()
        assertEquals("暂无书签", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tabLabelsSwitchAndCloseButNotTheLast() {
        val (first, second) = twoTabsOnFirst()
        assertEquals(home, loaded())
        assertEquals(home, urlInput.text.toString())
        assertTrue(label(0).isSelected)
        assertFalse(label(1).isSelected)
        // A long click asks for confirmation, and closing destroys the tab's WebView and selects
        // its neighbour.
        label(0).performLongClick()
        positive()
        assertEquals(1, tabBar.childCount)
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertEquals(second, web)
        assertEquals("https://example.org", urlInput.text.toString())
        label(0).performLongClick()
        assertEquals("这是最后一个标签页", ShadowToast.getTextOfLatestToast())
        controller.newIntent(view("https://example.org/b"))
        controller.newIntent(view("https://example.org/c"))
        val third = web
        // Three tabs with the third (index 2) current; closing tab 0 keeps the third current, now
        // at index 1.
        label(0).performLongClick()
        positive()
        assertEquals(third, web)
        assertTrue(label(1).isSelected)
    }

    @Test
    fun tabSwitcherListsSwitchesAndAddsTab() {
        start()
        controller.newIntent(view("https://example.org"))
        button(R.id.btn_tabs).performClick()
        // Entries show the host, marked with a dot for the current tab and two spaces for the
        // others.
        assertEquals("  www.baidu.com", dialog().listView.adapter.getItem(0))
        assertEquals("● example.org", dialog().listView.adapter.getItem(1))
        shadowOf(dialog().listView).performItemClick(0)
        assertEquals(home, loaded())
        button(R.id.btn_tabs).performClick()
        // Confirming the switcher adds a tab on the home page at the end and selects it.
        positive()
        assertEquals(3, tabBar.childCount)
        assertTrue(label(2).isSelected)
        assertEquals(home, loaded())
    }

    @Test
    fun pageUpdatesTitleProgressAndAddressBar() {
        start()
        val progressBar = activity.findViewById<View>(R.id.progress_bar)
        shadowOf(web).webChromeClient.onReceivedTitle(web, "一个很长很长的网页标题")
        // Titles are cut to 8 characters plus "..", like hosts.
        assertEquals("一个很长很长的网..", label(0).text)
        shadowOf(web).webViewClient.onPageStarted(web, "https://www.baidu.com/next", null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals("https://www.baidu.com/next", urlInput.text.toString())
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, progressBar.visibility)
        urlInput.text = "我在输入"
        // Text typed into the address bar is kept when a page finishes.
        shadowOf(web).webViewClient.onPageFinished(web, "https://www.baidu.com/last")
        assertEquals("我在输入", urlInput.text.toString())
    }

    @Test
    fun systemBackGoesBackThenClosesTabThenLeaves() {
        start()
        visit(home)
        visit("https://example.org")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        controller.newIntent(view("https://example.org"))
        // The new tab has no history, so back closes it without a dialog.
        activity.onBackPressed()
        assertEquals(1, tabBar.childCount)
        assertFalse(activity.isFinishing)
        // The only tab is left and cannot go back, so back finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadIsHandedToAnotherApp() {
        start()
        // Only the URL and MIME type matter here; the user agent and content disposition are
        // empty.
        shadowOf(web).downloadListener.onDownloadStart("https://example.org/a.zip", "", "", "application/zip", 1)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://example.org/a.zip", sent.dataString)
    }

    @Test
    fun closingScreenDestroysWebViews() {
        val (first, second) = twoTabsOnFirst()
        controller.pause().stop().destroy()
        assertTrue(shadowOf(first).wasDestroyCalled())
        // Destroying the activity destroys every tab's WebView, including the one not in the
        // container.
        assertTrue(shadowOf(second).wasDestroyCalled())
    }
}
