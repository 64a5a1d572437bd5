/*
 * Opens a URL in an off-screen WebView on the main thread, waits briefly after the page finishes,
 * runs a bundled script to pull the article text, parses it with Queue.read, and reports at most
 * one outcome to a Watcher. The done flag is shared by the page callbacks, the timeout, the script
 * callback and cancel, so whichever reaches finish first decides the outcome and later arrivals
 * return early. Each path that ends a load also destroys the WebView through the main-thread
 * handler.
 */
package com.garritec.web

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 화면에 붙이지 않은 `WebView` 로 쪽을 열고, extract.js 로 본문을 뽑아 [Queue] 로 읽힌 뒤
 * 결과를 [Watcher] 에 넘긴다.
 */
class Page(private val ctx: Context) {

    interface Watcher {
        fun got(doc: Reader.Doc)
        fun failed(reason: String)
    }

    val ui = Handler(Looper.getMainLooper())
    private var view: WebView? = null
    private var js: String? = null

    /** 한 번 판결하면 끝. 두 번 알리려는 걸 여기서 막는다. */
    private var done = false

    /** Counts loads, so that a later load is not ended by an earlier one's timeout or pull. */
    private var loads = 0

    /**
     * All work is posted to the main looper because WebView must be created and driven on the UI
     * thread. Resetting done and counting the load lets one Page be reused for a later load.
     */
    fun load(url: String, w: Watcher) {
        ui.post {
            done = false
            val n = ++loads
            val v = WebView(ctx)
            view = v
            v.settings.javaScriptEnabled = true
            v.settings.domStorageEnabled = false
            v.settings.databaseEnabled = false
            // 글월만 뽑으므로 이미지는 받지 않는다.
            v.settings.loadsImagesAutomatically = false
            v.settings.blockNetworkImage = true
            v.settings.cacheMode = WebSettings.LOAD_DEFAULT
            v.settings.userAgentString = v.settings.userAgentString + " Glim/0.1"
            v.settings.javaScriptCanOpenWindowsAutomatically = false
            v.settings.setSupportMultipleWindows(false)
            v.settings.mediaPlaybackRequiresUserGesture = true
            v.settings.allowFileAccess = true
            v.settings.allowContentAccess = false

            v.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}
                // The second parameter is the finished page's URL, which pull records on the
                // document, falling back to the requested url when it is null. onPageFinished can
                // fire more than once, for example on redirects, so several pulls may be
                // scheduled. Only the first one to reach finish counts.
                override fun onPageFinished(view: WebView?, finished: String?) {
                    if (done) return
                    // 잠깐 기다린 뒤 본문을 뽑는다.
                    ui.postDelayed({ if (n == loads) pull(finished ?: url, w) }, SETTLE_MS)
                }

                // 주 프레임이 못 열렸을 때만 실패로 끝낸다.
                override fun onReceivedError(
                    view: WebView?, req: WebResourceRequest?, err: WebResourceError?,
                ) {
                    if (done) return
                    // Errors on sub-resources, and callbacks without a request, are ignored. Only
                    // a failed main frame ends the load.
                    if (req == null || !req.isForMainFrame) return
                    finish(w, null, "쪽을 받지 못했습니다. 안경이 Wi-Fi 에 붙어 있는지 보세요")
                }
            }
            v.loadUrl(url)

            // 제한 시간 안에 끝나지 않으면 실패로 끝낸다.
            ui.postDelayed({
                if (!done && n == loads) finish(w, null, "쪽이 너무 늦게 옵니다")
            }, TIMEOUT_MS)
        }
    }

    private fun pull(url: String, w: Watcher) {
        val v = view ?: return
        // The script is read from assets once and cached in js. If reading fails, the load ends as
        // a failure.
        val code = js ?: runCatching {
            ctx.assets.open("extract.js").use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrElse { return finish(w, null, "본문을 뽑는 코드를 읽지 못했습니다") }.also { js = it }

        v.evaluateJavascript(code) { raw ->
            if (done) return@evaluateJavascript
            // The callback receives the script's value as JSON, so it is unquoted before parsing.
            val doc = Queue.read(unquote(raw))
            if (doc == null || doc.blocks.isEmpty()) {
                return@evaluateJavascript finish(w, null, "이 쪽에서 읽을 글을 찾지 못했습니다")
            }
            // The final URL is always stamped on the document. site is derived from the URL only
            // when the script left it empty.
            finish(w, doc.copy(url = url, site = doc.site.ifEmpty { Addr.site(url) }), null)
        }
    }

    private fun finish(w: Watcher, doc: Reader.Doc?, reason: String?) {
        if (done) return
        done = true
        // done is set before the watcher is called. The WebView is torn down in a later
        // main-thread message, so it is destroyed after the watcher returns.
        ui.post { view?.let { it.stopLoading(); it.destroy() }; view = null }
        if (doc != null) w.got(doc) else w.failed(reason ?: "읽지 못했습니다")
    }

    /** 진행 중인 읽기를 멈추고 웹뷰를 치운다. 알림은 보내지 않는다. */
    fun cancel() {
        // Setting done turns any pending pull, error or timeout callback into a no-op, and no
        // watcher method is called.
        done = true
        ui.post { view?.let { it.stopLoading(); it.destroy() }; view = null }
    }

    companion object {
        private const val SETTLE_MS = 350L
        const val TIMEOUT_MS = 20_000L

        /**
         * `evaluateJavascript` 가 돌려주는 건 값의 JSON 표현이다.
         * 문자열이면 따옴표가 씌워져 오므로 한 겹 벗기고 이스케이프를 푼다.
         */
        fun unquote(raw: String?): String {
            val s = raw?.trim().orEmpty()
            // A JavaScript null or undefined result arrives as "null" and becomes an empty string.
            if (s.isEmpty() || s == "null") return ""
            // Values that are not strings, such as numbers or objects, are returned unchanged.
            // Example: the raw text "a\nb" in quotes becomes a, newline, b.
            if (!s.startsWith("\"") || !s.endsWith("\"") || s.length < 2) return s
            val body = s.substring(1, s.length - 1)
            val out = StringBuilder(body.length)
            var i = 0
            while (i < body.length) {
                val c = body[i]
                if (c != '\\') { out.append(c); i++; continue }
                // A lone trailing backslash is dropped.
                if (i + 1 >= body.length) break
                when (val n = body[i + 1]) {
                    'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                    'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                    '"' -> out.append('"'); '\\' -> out.append('\\'); '/' -> out.append('/')
                    'u' -> {
                        val hex = body.substring(i + 2, minOf(i + 6, body.length))
                        val value = hex.toIntOrNull(16)
                        if (value != null && hex.length == 4) {
                            out.append(value.toChar()); i += 6; continue
                        }
                        out.append(n)
                        i += 2; continue
                    }
                    else -> out.append(n)
                }
                i += 2
            }
            return out.toString()
        }
    }
}
