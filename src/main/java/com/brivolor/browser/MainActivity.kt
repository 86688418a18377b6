/*
 * A tabbed browser in one activity. Each tab is a BrivolorWebView in webViews, a TabInfo in
 * tabInfos and a TextView label in tabBar, and the three stay aligned by list position. Only the
 * active tab's WebView is attached to webContainer. Address-bar text passes through sanitizeUrl
 * into navigateTo, while WebView callbacks feed URL, title and progress back into tabInfos and the
 * toolbar buttons. Bookmarks are (title, url) pairs stored as JSON in filesDir; they are loaded
 * once in onCreate and rewritten after every change. Closing a tab renumbers the tabIndex and
 * label tags of the tabs that remain, so positions stay consistent.
 */
package com.brivolor.browser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Loaded by new tabs and by the home button, and toggleBookmark refuses to bookmark it.
         */
        private const val HOME_URL = "https://www.baidu.com"
    }

    // UI 组件
    private lateinit var tabBar: LinearLayout
    private lateinit var urlInput: TextInputEditText
    private lateinit var webContainer: FrameLayout
    private lateinit var btnBack: MaterialButton
    private lateinit var btnForward: MaterialButton
    private lateinit var btnReload: MaterialButton
    private lateinit var btnHome: MaterialButton
    private lateinit var btnBookmark: MaterialButton
    private lateinit var btnTabs: MaterialButton
    private lateinit var progressBar: ProgressBar

    // 标签页管理 — 只维护一个 WebView 在容器中显示
    private val webViews = mutableListOf<BrivolorWebView>()
    private val tabInfos = mutableListOf<TabInfo>()
    /**
     * Position of the tab shown in webContainer, or -1 when none is shown; every button handler
     * checks for -1 before indexing.
     */
    private var activeTabIndex = -1
    /**
     * Only ever grows, and its value is captured in each tab's close-dialog message even after
     * updateTabLabels replaces the visible label text.
     */
    private var tabCounter = 0

    // 书签
    private val gson = Gson()
    /**
     * Each pair is (title, url); lookup, de-duplication and the star icon all go by the url, the
     * second element.
     */
    private var bookmarks = mutableListOf<Pair<String, String>>()
    /**
     * A getter, so a new File is built on every access.
     */
    private val bookmarksFile get() = File(filesDir, "bookmarks.json")

    // URL 输入状态标志
    private var isUrlEditing = false

    // 用户修改地址栏文本时标记为编辑状态
    private val urlWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable?) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Fires for programmatic changes too, which is why updateUrlBar detaches this watcher
            // around its own setText.
            isUrlEditing = true
        }
    }

    // ---- 生命周期 ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tabBar = findViewById(R.id.tab_bar)
        urlInput = findViewById(R.id.url_input)
        webContainer = findViewById(R.id.web_container)
        btnBack = findViewById(R.id.btn_back)
        btnForward = findViewById(R.id.btn_forward)
        btnReload = findViewById(R.id.btn_reload)
        btnHome = findViewById(R.id.btn_home)
        btnBookmark = findViewById(R.id.btn_bookmark)
        btnTabs = findViewById(R.id.btn_tabs)
        progressBar = findViewById(R.id.progress_bar)

        // Loaded before the first tab, so the updateBookmarkButton call inside switchToTab already
        // sees the saved list.
        loadBookmarks()
        setupListeners()

        // 处理外部传入的 URL
        if (intent?.action == Intent.ACTION_VIEW && intent.data != null && isExternalUrlAllowed(intent.data.toString())) {
            // Only a VIEW intent whose URI passes isExternalUrlAllowed opens here; anything else
            // falls back to the home page, so a tab always exists after onCreate.
            addTab(intent.data.toString())
        } else {
            addTab(HOME_URL)
        }
    }

    // ---- 事件监听 ----

    private fun setupListeners() {
        btnBack.setOnClickListener {
            if (activeTabIndex >= 0) webViews[activeTabIndex].goBack()
        }

        btnForward.setOnClickListener {
            if (activeTabIndex >= 0) webViews[activeTabIndex].goForward()
        }

        btnReload.setOnClickListener {
            if (activeTabIndex >= 0) {
                // Progress below 100 means a load is running, so the same button acts as stop;
                // updateReloadButton swaps its icon to match.
                if (webViews[activeTabIndex].progress < 100) {
                    webViews[activeTabIndex].stopLoading()
                } else {
                    webViews[activeTabIndex].reload()
                }
            }
        }

        btnHome.setOnClickListener { navigateTo(HOME_URL) }

        btnBookmark.setOnClickListener { toggleBookmark() }
        btnBookmark.setOnLongClickListener { showBookmarks(); true }

        btnTabs.setOnClickListener { showTabSwitcher() }

        // URL 输入框 — 回车导航
        urlInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                // Pressing Go on an empty field still consumes the action but loads nothing.
                val url = urlInput.text.toString().trim()
                if (url.isNotEmpty()) navigateTo(sanitizeUrl(url))
                true
            } else false
        }

        // URL 输入框 — 编辑追踪
        urlInput.setOnFocusChangeListener { _, hasFocus ->
            isUrlEditing = hasFocus
            // Focusing shows the active tab's full stored URL, all selected so typing replaces it;
            // losing focus clears isUrlEditing so page events may overwrite the bar again.
            if (hasFocus && activeTabIndex >= 0) {
                urlInput.setText(tabInfos[activeTabIndex].url)
                urlInput.selectAll()
            }
        }

        urlInput.addTextChangedListener(urlWatcher)
    }

    /** 外部传入的 file:// 地址不得指向应用私有目录 */
    private fun isExternalUrlAllowed(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!"file".equals(uri.scheme, ignoreCase = true)) return true
        // A file URI with no path is rejected.
        val path = uri.path ?: return false
        return try {
            // canonicalFile resolves ".." and symlinks on both sides, so a path that only reaches
            // the data directory through such steps is still caught.
            val base = File(applicationInfo.dataDir).canonicalFile
            val target = File(path).canonicalFile
            // The separator suffix stops a sibling such as "/data/data/pkgx" from matching base
            // "/data/data/pkg", and the equality test covers the data directory itself.
            target != base && !target.path.startsWith(base.path + File.separator)
        } catch (_: Exception) {
            // Any failure while resolving the paths rejects the URL.
            false
        }
    }

    private fun sanitizeUrl(input: String): String {
        return when {
            input.startsWith("http://") || input.startsWith("https://") || input.startsWith("file://") -> input
            input.contains(".") && !input.contains(" ") -> "https://$input"
            else -> "https://www.baidu.com/s?wd=${URLEncoder.encode(input, "UTF-8")}"
        }
    }

    // ---- WebView 配置 ----

    /** 自定义 WebView，携带标签索引 */
    private class BrivolorWebView(context: Context) : WebView(context) {
        /**
         * List position of this WebView; callbacks compare it with activeTabIndex, and closeTab
         * rewrites it when an earlier tab is removed.
         */
        var tabIndex = -1
    }

    private fun createWebView(index: Int): BrivolorWebView {
        return BrivolorWebView(this).apply {
            tabIndex = index
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
                setSupportZoom(true)
                // HTTPS pages never load HTTP subresources.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // file: pages may open, but scripts in them can read neither other file URLs nor
                // content from any other origin.
                allowFileAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                allowContentAccess = true
                cacheMode = WebSettings.LOAD_DEFAULT
            }

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // Background tabs keep loading but never write the bar, because updateUrlBar
                    // stores its URL into tabInfos[activeTabIndex] and would credit the wrong tab.
                    if (url != null && tabIndex == activeTabIndex) updateUrlBar(url, false)
                    // The progress bar is shared, so events from any tab show or hide it.
                    progressBar.visibility = View.VISIBLE
                }
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    if (url != null && tabIndex == activeTabIndex) updateUrlBar(url, false)
                    progressBar.visibility = View.GONE
                    // These refresh from the active tab, whichever tab actually finished loading.
                    updateNavButtons()
                    updateReloadButton()
                    updateBookmarkButton()
                }
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    progressBar.visibility = View.GONE
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    // 直接用 view 引用，不需要遍历
                    if (view != null && title != null && title.isNotEmpty()) {
                        // Every WebView given this client is a BrivolorWebView; the range check
                        // skips an index that tabInfos no longer holds.
                        val idx = (view as BrivolorWebView).tabIndex
                        if (idx in tabInfos.indices) {
                            tabInfos[idx] = tabInfos[idx].copy(title = title)
                            updateTabLabels()
                        }
                    }
                }
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    progressBar.progress = newProgress
                    // Hides the bar at 100 even before onPageFinished arrives.
                    if (newProgress >= 100) progressBar.visibility = View.GONE
                }
            }

            // Downloads are handed to another app as a VIEW intent on the raw URL.
            setDownloadListener { url, _, _, _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }

    // ---- 标签页管理 ----

    private data class TabInfo(var url: String, var title: String)

    fun addTab(url: String) {
        /**
         * Tabs are only ever appended, so the new index is the current size and all three lists
         * grow together.
         */
        val index = webViews.size
        val wv = createWebView(index)
        webViews.add(wv)
        tabInfos.add(TabInfo(url, url))

        addTabLabel(index, (++tabCounter).toString())
        /**
         * Switching before loadUrl makes this tab active when its first callbacks arrive; the URL
         * is sanitized here because it may be raw intent data.
         */
        switchToTab(index)
        wv.loadUrl(sanitizeUrl(url))
    }

    private fun addTabLabel(index: Int, label: String) {
        val tabView = layoutInflater.inflate(R.layout.tab_item, tabBar, false) as TextView
        tabView.text = label
        // The position is read from the tag at click time rather than captured, because closeTab
        // rewrites tags.
        tabView.tag = index
        tabView.setOnClickListener { switchToTab(it.tag as Int) }
        tabView.setOnLongClickListener { v ->
            if (tabBar.childCount > 1) {
                MaterialAlertDialogBuilder(this)
                    .setTitle("关闭标签页")
                    .setMessage("确定要关闭标签页 $label 吗？")
                    .setPositiveButton("关闭") { _, _ -> closeTab(v.tag as Int) }
                    .setNegativeButton("取消", null)
                    .show()
            } else {
                Toast.makeText(this, "这是最后一个标签页", Toast.LENGTH_SHORT).show()
            }
            true
        }
        tabBar.addView(tabView)
    }

    private fun switchToTab(index: Int) {
        // closeTab sets activeTabIndex to -1 first, so this early return does not block
        // re-attaching the same position.
        if (index == activeTabIndex) return
        if (index !in webViews.indices) return

        // 从容器中移除旧 WebView
        webContainer.removeAllViews()

        activeTabIndex = index

        // 将新 WebView 添加到容器
        val wv = webViews[index]
        webContainer.addView(wv)

        // 更新 UI
        updateUrlBar(tabInfos[index].url, true)
        updateTabLabels()
        updateNavButtons()
        updateReloadButton()
        updateBookmarkButton()
    }

    private fun updateUrlBar(url: String, force: Boolean) {
        // During a user edit, unforced page events leave the text alone, but the stored URL is
        // updated either way.
        if (!isUrlEditing || force) {
            urlInput.removeTextChangedListener(urlWatcher)
            urlInput.setText(url)
            urlInput.setSelection(0)
            urlInput.addTextChangedListener(urlWatcher)
        }
        // Always writes to the active tab, so callers pass only URLs that belong to it.
        tabInfos[activeTabIndex] = tabInfos[activeTabIndex].copy(url = url)
    }

    private fun updateTabLabels() {
        for (i in 0 until tabBar.childCount) {
            val child = tabBar.getChildAt(i)
            if (child is TextView) {
                val tabIdx = child.tag as? Int ?: continue
                if (tabIdx in tabInfos.indices) {
                    val info = tabInfos[tabIdx]
                    var label = info.title
                    if (label == info.url) {
                        try { Uri.parse(label).host?.let { label = it } } catch (_: Exception) { }
                    }
                    child.text = if (label.length > 10) label.take(8) + ".." else label
                    child.isSelected = (tabIdx == activeTabIndex)
                }
            }
        }
    }

    private fun updateNavButtons() {
        // With no active tab, both buttons are disabled.
        val wv = if (activeTabIndex >= 0) webViews[activeTabIndex] else null
        btnBack.isEnabled = wv?.canGoBack() ?: false
        btnForward.isEnabled = wv?.canGoForward() ?: false
    }

    private fun updateReloadButton() {
        val wv = if (activeTabIndex >= 0) webViews[activeTabIndex] else null
        if (wv != null && wv.progress < 100) {
            btnReload.setIconResource(R.drawable.ic_pause)
        } else {
            btnReload.setIconResource(R.drawable.ic_reload)
        }
    }

    private fun updateBookmarkButton() {
        // toggleBookmark never saves a blank URL.
        val url = if (activeTabIndex >= 0) tabInfos[activeTabIndex].url else ""
        val isBookmarked = bookmarks.any { it.second == url }
        btnBookmark.setIconResource(if (isBookmarked) R.drawable.ic_star_on else R.drawable.ic_star_off)
    }

    fun navigateTo(url: String) {
        val safeUrl = sanitizeUrl(url)
        if (activeTabIndex >= 0) {
            val wv = webViews[activeTabIndex]
            wv.loadUrl(safeUrl)
            // Forced so the bar shows the target at once, before onPageStarted arrives.
            updateUrlBar(safeUrl, true)
        } else {
            // Reached only when no tab is active.
            addTab(safeUrl)
        }
    }

    // ---- 书签管理 ----

    private fun toggleBookmark() {
        if (activeTabIndex < 0) return
        val url = tabInfos[activeTabIndex].url
        if (url.isBlank() || url == HOME_URL) return

        val idx = bookmarks.indexOfFirst { it.second == url }
        if (idx >= 0) {
            bookmarks.removeAt(idx)
            Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show()
        } else {
            // The title may still equal the URL if the page has not reported one.
            bookmarks.add(tabInfos[activeTabIndex].title to url)
            Toast.makeText(this, "已添加书签", Toast.LENGTH_SHORT).show()
        }
        saveBookmarks()
        updateBookmarkButton()
    }

    private fun loadBookmarks() {
        try {
            if (bookmarksFile.exists()) {
                val json = bookmarksFile.readText()
                val type = object : TypeToken<List<List<String>>>() {}.type
                val list: List<List<String>> = gson.fromJson(json, type)
                bookmarks = list.map { it[0] to it[1] }.toMutableList()
            }
        } catch (_: Exception) { }
    }

    private fun saveBookmarks() {
        try {
            val list = bookmarks.map { listOf(it.first, it.second) }
            // Write errors are ignored, and the in-memory list keeps the change.
            bookmarksFile.writeText(gson.toJson(list))
        } catch (_: Exception) { }
    }

    fun showBookmarks() {
        if (bookmarks.isEmpty()) {
            Toast.makeText(this, "暂无书签", Toast.LENGTH_SHORT).show()
            return
        }
        val titles = bookmarks.map { it.first }.toTypedArray()
        MaterialAlertDialogBuilder(this)
            .setTitle("书签 (${bookmarks.size})")
            .setItems(titles) { _, which -> navigateTo(bookmarks[which].second) }
            .setPositiveButton("清除全部") { _, _ ->
                bookmarks.clear()
                saveBookmarks()
                updateBookmarkButton()
                Toast.makeText(this, "已清除所有书签", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    // ---- 标签页切换面板 ----

    private fun showTabSwitcher() {
        if (tabInfos.isEmpty()) return
        val items = tabInfos.mapIndexed { i, info ->
            val label = if (info.title == info.url) {
                try { Uri.parse(info.url).host ?: info.url } catch (_: Exception) { info.url }
            } else {
                info.title
            }
            (if (i == activeTabIndex) "● " else "  ") + label
        }.toTypedArray()

        MaterialAlertDialogBuilder(this)
            .setTitle("标签页 (${tabInfos.size})")
            .setItems(items) { _, which -> switchToTab(which) }
            .setPositiveButton("新建标签页") { _, _ -> addTab(HOME_URL) }
            .setNegativeButton("关闭", null)
            .show()
    }

    private fun closeTab(index: Int) {
        // With only one label left, everything is reset and a fresh home tab is built at position
        // 0.
        if (tabBar.childCount <= 1) {
            webViews.clear()
            tabInfos.clear()
            tabBar.removeAllViews()
            webContainer.removeAllViews()
            activeTabIndex = -1
            addTab(HOME_URL)
            return
        }

        val wv = webViews[index]
        webViews.removeAt(index)
        tabInfos.removeAt(index)
        tabBar.removeViewAt(index)

        if (index == activeTabIndex) {
            webContainer.removeAllViews()
        }
        // Destroyed only after it has left the lists and the container.
        wv.destroy()

        // 重新分配后续 WebView 的 tabIndex
        for (i in index until webViews.size) {
            webViews[i].tabIndex = i
        }
        // 重新分配标签标签的 tag
        for (i in 0 until tabBar.childCount) {
            tabBar.getChildAt(i).tag = i
        }

        // With tabs 0–3 and tab 2 active: closing 0 gives 1, the same page shifted down; closing 2
        // gives 1; closing 3 changes nothing. Closing 0 while 0 is active gives 0, the former tab
        // 1.
        if (index <= activeTabIndex) {
            val newIndex = when {
                index < activeTabIndex -> activeTabIndex - 1
                index > 0 -> index - 1
                else -> 0
            }
            // Reset so switchToTab's same-index check cannot skip re-attaching the view.
            activeTabIndex = -1
            switchToTab(newIndex)
        }
    }

    // ---- 生命周期回调 ----

    override fun onBackPressed() {
        // Back steps through page history first, then closes the tab, and leaves the activity only
        // when one tab remains.
        if (activeTabIndex >= 0 && webViews[activeTabIndex].canGoBack()) {
            webViews[activeTabIndex].goBack()
        } else if (tabInfos.size > 1) {
            closeTab(activeTabIndex)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Every tab is stopped and destroyed, detached ones included.
        webViews.forEach {
            it.stopLoading()
            it.destroy()
        }
        webViews.clear()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Later VIEW intents pass the same filter and open in a new tab; rejected ones are
        // ignored.
        if (intent?.action == Intent.ACTION_VIEW && intent.data != null && isExternalUrlAllowed(intent.data.toString())) {
            addTab(intent.data.toString())
        }
    }
}
