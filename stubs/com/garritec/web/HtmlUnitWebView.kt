/*
 * Stand-in for the WebView engine, which Robolectric does not have: a shadow of
 * android.webkit.WebView, built for the tests and the start only and registered in
 * robolectric.properties. It builds on Robolectric's own WebView shadow, so settings and the
 * WebViewClient keep working, and hands loading and JavaScript to HtmlUnit (http, https and file
 * URLs; JavaScript on, images and CSS off). The client's callbacks arrive on the main looper.
 * HtmlUnit fetches over java.net here: its own Apache HttpClient clashes with the older
 * org.apache.http classes that the Android jar puts first under Robolectric.
 */
package com.garritec.web

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.net.HttpURLConnection
import org.htmlunit.BrowserVersion
import org.htmlunit.WebClient
import org.htmlunit.WebConnection
import org.htmlunit.WebRequest
import org.htmlunit.WebResponse
import org.htmlunit.WebResponseData
import org.htmlunit.corejs.javascript.Undefined
import org.htmlunit.html.HtmlPage
import org.htmlunit.util.NameValuePair
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class HtmlUnitWebView : ShadowWebView() {

    private val ui = Handler(Looper.getMainLooper())
    private var client: WebClient? = null
    private var page: HtmlPage? = null

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        close()
        val web = WebClient(BrowserVersion.CHROME).also { client = it }
        web.options.isJavaScriptEnabled = true
        web.options.isCssEnabled = false
        web.options.isDownloadImages = false
        web.options.isThrowExceptionOnFailingStatusCode = true
        web.options.isThrowExceptionOnScriptError = false
        web.options.isPrintContentOnFailingStatusCode = false
        web.webConnection = Fetch()
        val view = realView as WebView
        try {
            page = web.getPage<org.htmlunit.Page>(url) as? HtmlPage
            val finished = page?.url?.toString() ?: url
            ui.post { webViewClient?.onPageStarted(view, url, null) }
            ui.post { webViewClient?.onPageFinished(view, finished) }
        } catch (e: Exception) {
            ui.post { webViewClient?.onReceivedError(view, MainFrame(url), Failed(e.toString())) }
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        val value = page?.executeJavaScript(script)?.javaScriptResult
        val raw = when (value) {
            null, is Undefined -> "null"
            is CharSequence -> JSONObject.quote(value.toString())
            else -> value.toString()
        }
        ui.post { callback?.onReceiveValue(raw) }
    }

    @Implementation
    fun stopLoading() = close()

    @Implementation
    override fun destroy() {
        super.destroy()
        close()
    }

    private fun close() {
        client?.close()
        client = null
        page = null
    }

    /** HTTP for HtmlUnit through java.net; HtmlUnit itself follows redirects and reads the status. */
    private class Fetch : WebConnection {
        override fun getResponse(request: WebRequest): WebResponse {
            val started = System.currentTimeMillis()
            val conn = request.url.openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.requestMethod = request.httpMethod.name
            // Bodies are read as they come, so no compressed encoding is asked for.
            request.additionalHeaders.filterKeys { !it.equals("Accept-Encoding", true) }
                .forEach { (k, v) -> conn.setRequestProperty(k, v) }
            try {
                val status = conn.responseCode
                val body = (if (status >= 400) conn.errorStream else conn.inputStream)
                    ?.use { it.readBytes() } ?: ByteArray(0)
                val headers = conn.headerFields.filterKeys { it != null }
                    .flatMap { (k, vs) -> vs.map { NameValuePair(k, it) } }
                val data = WebResponseData(body, status, conn.responseMessage.orEmpty(), headers)
                return WebResponse(data, request, System.currentTimeMillis() - started)
            } finally {
                conn.disconnect()
            }
        }

        override fun close() {}
    }

    /** The request of a main frame that could not be had. */
    private class MainFrame(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    private class Failed(private val why: String) : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription(): CharSequence = why
    }
}
