package com.garritec.web

import java.util.Locale

/**
 * Builds Reader documents for content that is not HTML: plain or Markdown
 * text, and text handed over page by page.
 *
 * Without markup, the structure has to be reconstructed from the characters
 * themselves: which lines are headings, where paragraphs end, and which
 * lines are running heads to throw away.
 */
internal object Paper {

    private enum class Kind { HEAD, PARA, ITEM, QUOTE, CODE }

    private const val FULL = 0.76   // fraction of the typical line width that counts as a full line
    private const val EDGE = 3      // lines at the top/bottom a header/footer can live in

    private val BULLET = Regex("""^([-*+•·]\s+|\d+[.)]\s+)""")

    private val NUMHEAD = Regex(
        """^(\d+(\.\d+)*\.?\s+\S|제\s*\d+\s*[장절편부]|(chapter|part|section)\s+\d+)""",
        RegexOption.IGNORE_CASE,
    )

    private val ENDS = charArrayOf('.', '!', '?', '…', '。', '！', '？', '．', '：', '；', ':', ';')

    /**
     * Text pages, one string per page.
     *
     * The page boundary is itself the signal: a line that sits in the first
     * or last few lines of a page in most pages is a running header or a
     * page number, not prose. Runs of digits collapse to one '#', so the
     * test holds as the page numbers count up.
     */
    fun fromPages(pages: List<String>, title: String, url: String): Reader.Doc {
        val headers = running(pages)
        val lines = ArrayList<String>()
        for (page in pages) {
            val ls = linesOf(page).map { it.trimEnd() }
            val n = ls.size
            ls.forEachIndexed { i, line ->
                val edge = i < EDGE || i >= n - EDGE
                val t = line.trim()
                if (edge && t.isNotEmpty() && norm(t) in headers) return@forEachIndexed
                if (edge && pageNo(t)) return@forEachIndexed
                lines += line
            }
            lines += "\u000C"   // the page turn itself
        }
        return build(lines, title, url, paged = true)
    }

    /** Plain text and Markdown: no extractor has guessed at the structure. */
    fun fromText(text: String, title: String, url: String): Reader.Doc =
        build(text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
            .map { it.trimEnd() }, title, url, paged = false)

    private fun blocksOf(raw: List<String>, paged: Boolean): List<Reader.Block> {
        val lens = raw.filter { it.isNotBlank() && it != "\u000C" }
            .map { Reader.width(it.trim()) }
        val full = if (lens.isEmpty()) 0
        else (lens.sorted()[(lens.size * 0.9).toInt().coerceAtMost(lens.size - 1)] * FULL).toInt()

        val out = ArrayList<Reader.Block>()
        var buf = StringBuilder()
        var kind = Kind.PARA
        var fence = false

        fun flush() {
            val s = buf.toString().trim(); buf = StringBuilder()
            if (s.isEmpty()) return
            out += when (kind) {
                Kind.HEAD -> Reader.Block.Head(s)
                Kind.ITEM -> Reader.Block.Item(s)
                Kind.QUOTE -> Reader.Block.Quote(s)
                Kind.CODE -> Reader.Block.Code(s)
                Kind.PARA -> Reader.Block.Para(s)
            }
            kind = Kind.PARA
        }

        for (line in raw) {
            if (line == "\u000C") continue
            val t = line.trim()

            if (!paged && t.startsWith("```")) {
                flush(); fence = !fence
                if (fence) kind = Kind.CODE
                continue
            }
            if (fence) { buf.append(line).append('\n'); continue }

            if (t.isEmpty()) { flush(); continue }

            if (!paged && t.startsWith("#")) {
                flush(); kind = Kind.HEAD
                buf.append(t.trimStart('#').trim()); flush(); continue
            }
            if (!paged && t.startsWith(">")) {
                if (kind != Kind.QUOTE) flush()
                kind = Kind.QUOTE; join(buf, t.trimStart('>').trim()); continue
            }
            if (!paged && t.matches(Regex("""^([-*_]\s*){3,}$"""))) { flush(); continue }
            if (!paged && line.startsWith("    ") && kind != Kind.ITEM && buf.isEmpty()) {
                flush(); kind = Kind.CODE; buf.append(line.removePrefix("    ")).append('\n'); continue
            }

            val bm = BULLET.find(t)
            if (bm != null) {
                flush(); kind = Kind.ITEM
                join(buf, t.removeRange(0, bm.value.length).trim())
                if (!paged || isShort(t, full)) flush(); continue
            }

            // A short NUMHEAD line without a sentence ending stands alone as a heading.
            if (NUMHEAD.containsMatchIn(t) && isShort(t, full) && !endsWithAny(t, ENDS)) {
                flush(); kind = Kind.HEAD; buf.append(t); flush(); continue
            }

            if (buf.isEmpty() && isShort(t, full) && isHead(t)) {
                flush(); kind = Kind.HEAD; buf.append(t); flush(); continue
            }

            join(buf, t)
            if (isShort(t, full)) flush()
        }
        flush()
        return out
    }

    private fun build(raw: List<String>, title: String, url: String, paged: Boolean): Reader.Doc =
        Reader.Doc(title, url, blocksOf(raw, paged), site = siteOf(url))

    private fun isShort(s: String, full: Int) = full <= 0 || Reader.width(s.trim()) < full
    private fun endsWithAny(s: String, cs: CharArray) = s.isNotEmpty() && s.last() in cs

    /**
     * A line that reads like a title rather than a sentence.
     */
    internal fun isHead(s: String): Boolean {
        if (endsWithAny(s, ENDS)) return false
        if (s.length < 2) return false
        val letters = s.filter { it.isLetter() }
        if (letters.isEmpty()) return false

        if (letters.all { it.isUpperCase() } && letters.length >= 3) return true

        // Short and short on words. Sentences run long; titles don't.
        if (Reader.width(s) > 26 || s.count { it == ' ' } > 6) return false
        return true
    }

    /**
     * Join two pieces of a paragraph.
     *
     * A hyphen broken across lines is rejoined. CJK text has no word
     * spaces, so appending a space there would corrupt it.
     */
    internal fun join(buf: StringBuilder, add: String) {
        if (add.isEmpty()) return
        if (buf.isEmpty()) { buf.append(add); return }
        val last = buf.last()
        when {
            last == '-' && add.first().isLowerCase() -> {
                buf.setLength(buf.length - 1)   // line-broken hyphenation
                buf.append(add)
            }
            last == '\n' || last == ' ' -> buf.append(add)
            noSpace(last) && noSpace(add.first()) -> buf.append(add)
            else -> buf.append(' ').append(add)
        }
    }

    fun titleOf(name: String) = name
        .substringBeforeLast('.', name).replace('_', ' ').replace('+', ' ').trim()
        .ifBlank { name }

    /**
     * Lines (of at most 90 characters) that recur in the top or bottom
     * EDGE lines of at least 60% of the pages, and of no fewer than three:
     * running heads and footers, keyed by [norm].
     */
    internal fun running(pages: List<String>): Set<String> {
        if (pages.size < 3) return emptySet()
        val seen = HashMap<String, Int>()
        for (page in pages) {
            val ls = linesOf(page).map { it.trim() }
            val counted = HashSet<String>()
            ls.forEachIndexed { i, line ->
                if (line.isEmpty() || line.length > 90) return@forEachIndexed
                if (i >= EDGE && i < ls.size - EDGE) return@forEachIndexed
                val k = norm(line)
                // Count each key once per page.
                if (counted.add(k)) seen[k] = (seen[k] ?: 0) + 1
            }
        }
        val min = maxOf(3, (pages.size * 0.6).toInt())
        return seen.filterValues { it >= min }.keys
    }

    // The extractor ends each page with a line break, which is no blank line of the text.
    private fun linesOf(page: String) = page.trimEnd('\n').split('\n')

    internal fun norm(s: String): String {
        val sb = StringBuilder()
        var prevDigit = false
        for (c in s.trim()) {
            if (c.isDigit()) { if (!prevDigit) sb.append('#'); prevDigit = true }
            else { sb.append(c); prevDigit = false }
        }
        return sb.toString()
    }

    internal fun pageNo(s: String): Boolean {
        val t = s.trim().trim('-', '–', '—', '[', ']', '(', ')', '|', '.', ' ')
        if (t.isEmpty() || t.length > 11) return false
        if (t.all { it.isDigit() }) return true
        if (t.matches(Regex("""\d+\s*/\s*\d+"""))) return true
        if (t.matches(Regex("[ivxlc]+", RegexOption.IGNORE_CASE))) return true
        if (t.matches(Regex("""(p\.?|page)\s*\d+(\s*of\s*\d+)?""", RegexOption.IGNORE_CASE))) return true
        return Regex("""\d+\s*(쪽|페이지)""").matches(t.lowercase(Locale.ROOT))
    }

    private fun siteOf(url: String) = Addr.site(url)

    // Between CJK characters no space is typed, and none should be
    // inferred. Latin adjacency still wants one.
    internal fun noSpace(c: Char) =
        c in '\u3040'..'\u30FF' ||   // kana
        c in '\u3400'..'\u4DBF' ||   // han extension A
        c in '\u4E00'..'\u9FFF' ||   // han
        c in '\uF900'..'\uFAFF' ||
        c in '\u3000'..'\u303F' ||   // CJK punctuation
        c in '\uFF01'..'\uFF60'      // fullwidth forms
}
