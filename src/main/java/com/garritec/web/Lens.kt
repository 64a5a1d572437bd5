/*
 * The launcher Activity and the lens itself. It routes the starting intent (a URL, a document, or
 * nothing for the file list), shows a document page by page in the five views of the lens layout,
 * and turns key presses into page turns, link jumps and the return to the list.
 */
package com.garritec.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.widget.TextView

/** 안경 화면 하나: 목록이거나, 읽는 문서의 한 쪽. */
class Lens : Activity(), Page.Watcher, Open.Watcher {

    private lateinit var title: TextView
    private lateinit var head: TextView
    private lateinit var body: TextView
    private lateinit var foot: TextView
    private lateinit var addr: TextView
    private lateinit var page: Page

    /**
     * The document on screen; non-null means reading mode, and wait, say and list all set it back
     * to null.
     */
    private var doc: Reader.Doc? = null
    private var pages = emptyList<Reader.Page>()
    /**
     * Index into pages, kept in 0 until pages.size by turn and reset to 0 by got.
     */
    private var at = 0
    private var items = emptyList<Files.Item>()
    /**
     * Page index into Files.pages(items); turn changes it without limit and showList clamps it.
     */
    private var listAt = 0
    private var listing = false
    /**
     * Set by wait and cleared by got, failed and list; got and failed drop any result that arrives
     * while it is false, so a load that finishes after a hold went back to the list does not
     * replace the list.
     */
    private var loading = false

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.lens)
        title = findViewById<TextView>(R.id.title)!!
        head = findViewById<TextView>(R.id.head)!!
        body = findViewById<TextView>(R.id.body)!!
        foot = findViewById<TextView>(R.id.foot)!!
        addr = findViewById<TextView>(R.id.addr)!!
        // One Page serves every web load of this Activity; it is cancelled on a hold and in
        // onDestroy.
        page = Page(this)
        // 지난번에 복사해 둔 문서부터 치운다.
        Open.clean(this)
        route(intent)
    }

    override fun onDestroy() {
        page.cancel()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun route(i: Intent) {
        // The intent's data comes first, then a shared stream.
        val uri = i.data ?: i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val text = i.getStringExtra(Intent.EXTRA_TEXT)?.let { URL.find(it)?.value }
        when {
            uri?.scheme == "http" || uri?.scheme == "https" -> web(uri.toString())
            uri != null -> {
                val src = Open.of(this, uri)
                // When Open.of gives nothing, a name or MIME type of a known kind means the file
                // was not found, and any other means an unknown kind.
                if (src != null) return open(src)
                val mime = runCatching { contentResolver.getType(uri) }.getOrNull()
                say(if (Files.kindOf(uri.lastPathSegment.orEmpty(), mime) == null) UNKNOWN else MISSING)
            }
            text != null -> web(text)
            else -> list()
        }
    }

    private fun web(url: String) {
        // wait comes first so that got and failed, which return unless loading is set, accept this
        // load's answer.
        wait(url)
        page.load(url, this)
    }

    private fun open(src: Open.Src) {
        wait(src.name)
        Open.open(this, src, page, this)
    }

    private fun wait(what: String) {
        loading = true; listing = false; doc = null
        title.text = getString(R.string.app_name); head.text = ""; body.text = "…"; foot.text = ""
        addr.text = what
    }

    override fun got(doc: Reader.Doc) {
        if (!loading) return
        loading = false
        this.doc = doc
        pages = Reader.paginate(doc)
        at = 0
        show()
    }

    override fun failed(reason: String) {
        if (!loading) return
        loading = false
        say(reason)
    }

    /**
     * Leaves loading and addr as they are, so the address of the failed load stays in view.
     */
    private fun say(reason: String) {
        doc = null; listing = false
        title.text = getString(R.string.app_name); head.text = ""; body.text = reason; foot.text = ""
    }

    // ── the file list ───────────────────────────────────────────────────────

    private fun list() {
        doc = null; listing = true; loading = false
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Only plain files directly in Downloads with a known kind are listed; a null listFiles
        // gives an empty list.
        items = Files.tidy(dir.listFiles().orEmpty().filter { it.isFile }.mapNotNull { f ->
            Files.kindOf(f.name)?.let { Files.Item(f.name, f.path, it, f.length(), f.lastModified()) }
        })
        listAt = 0
        addr.text = dir.path
        showList()
    }

    private fun showList() {
        val all = Files.pages(items)
        // Turning past either end stays on the first or last page.
        listAt = listAt.coerceIn(0, all.size - 1)
        title.text = getString(R.string.app_name)
        head.text = "${listAt + 1}/${all.size}"
        // Each row is its number on the page (the digit that opens it), the name folded to fit,
        // and the tail; the 3 covers a one-digit number and two spaces, as in "1 a.txt 글 · 289 B".
        body.text = all[listAt].mapIndexed { n, it ->
            val tail = it.tail()
            "${n + 1} ${Files.fold(it.name, Reader.COLS - 3 - Reader.width(tail))} $tail"
        }.joinToString("\n")
        foot.text = ""
    }

    // ── a document page ─────────────────────────────────────────────────────

    private fun show() {
        val d = doc ?: return
        val p = pages[at]
        title.text = d.title
        head.text = "${p.at}/${p.of} · ${Reader.minutes(d)}분"
        val sb = SpannableStringBuilder()
        // Each line is coloured by its kind; the span covers the line's text but not the newline
        // before it.
        p.lines.forEachIndexed { n, line ->
            if (n > 0) sb.append('\n')
            val start = sb.length
            sb.append(line.text)
            val colour = when (line.kind) {
                Reader.Kind.HEAD -> R.color.lens_hot
                Reader.Kind.QUOTE, Reader.Kind.CODE -> R.color.lens_dim
                else -> R.color.lens
            }
            sb.setSpan(ForegroundColorSpan(getColor(colour)), start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        body.text = sb
        // digit looks links up in this same per-page list, so only the numbers shown here can be
        // followed.
        foot.text = Reader.linksOn(d, p).joinToString("\n") { "[${it.n}] ${it.text}" }
        // Falls back from the site to the document's name and then to its URL when each is empty.
        addr.text = d.site.ifEmpty { d.name }.ifEmpty { d.url }
    }

    // ── keys ────────────────────────────────────────────────────────────────

    override fun onKeyDown(code: Int, e: KeyEvent): Boolean {
        val act = Keys.meaning(code)
        // TAP waits for its key to come up: held long, it means HOLD instead.
        if (act == Keys.Act.TAP) { e.startTracking(); return true }
        val d = Keys.digit(code)
        // Keys with no meaning and no digit go to the framework; handled keys are consumed even
        // while loading, but do nothing then.
        if (act == null && d == null) return super.onKeyDown(code, e)
        if (!loading) if (act != null) act(act) else digit(d!!)
        return true
    }

    override fun onKeyLongPress(code: Int, e: KeyEvent): Boolean {
        if (Keys.meaning(code) != Keys.Act.TAP) return super.onKeyLongPress(code, e)
        // Runs even while loading, so a hold always cancels the load and returns to the list.
        act(Keys.Act.HOLD)
        return true
    }

    override fun onKeyUp(code: Int, e: KeyEvent): Boolean {
        if (Keys.meaning(code) != Keys.Act.TAP) return super.onKeyUp(code, e)
        // The up that follows a delivered long press carries FLAG_CANCELED_LONG_PRESS, so a hold
        // does not also count as a tap.
        val held = e.flags and KeyEvent.FLAG_CANCELED_LONG_PRESS != 0
        if (e.isTracking && !e.isCanceled && !held && !loading) act(Keys.Act.TAP)
        return true
    }

    private fun act(a: Keys.Act) {
        when (a) {
            Keys.Act.HOLD -> { page.cancel(); list() }
            Keys.Act.NEXT -> turn(1)
            Keys.Act.BACK -> turn(-1)
            // A tap turns only a document page; in the list it does nothing.
            Keys.Act.TAP -> if (doc != null) turn(1)
        }
    }

    private fun turn(by: Int) {
        if (doc != null) { at = (at + by).coerceIn(0, pages.size - 1); show() }
        else if (listing) { listAt += by; showList() }
    }

    private fun digit(d: Int) {
        val shown = doc
        if (shown != null) {
            // A digit that matches no link on this page is ignored.
            val link = Reader.linksOn(shown, pages[at]).firstOrNull { it.n == d } ?: return
            Reader.link(shown, link.n)?.let { web(it.href) }
        } else if (listing) {
            val item = Files.at(items, listAt, d) ?: return
            // A listed file that can no longer be opened shows the not-found message.
            Open.of(item.path)?.let { open(it) } ?: say(MISSING)
        }
    }

    companion object {
        private val URL = Regex("""https?://\S+""")
        private const val UNKNOWN = "알 수 없는 종류의 문서입니다"
        private const val MISSING = "문서를 찾지 못했습니다"
    }
}
