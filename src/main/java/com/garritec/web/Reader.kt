package com.garritec.web

/**
 * The reading surface. Pure Kotlin, no Android types.
 *
 * Width is optical, not numeric: CJK and fullwidth glyphs are two cells, so
 * text is measured in monospace cells rather than characters.
 */
object Reader {

    /** Cells per line. */
    const val COLS = 36

    /** Lines per page. */
    const val LINES = 7

    /** A parsed document. */
    data class Doc(
        val title: String,
        val url: String,
        val blocks: List<Block>,
        val links: List<Link> = emptyList(),
        val site: String = "",
        val name: String = "",
    )

    sealed interface Block {
        data class Head(val text: String) : Block
        data class Para(val text: String, val links: List<Int> = emptyList()) : Block
        data class Item(val text: String, val links: List<Int> = emptyList()) : Block
        data class Quote(val text: String) : Block
        data class Code(val text: String) : Block
    }

    enum class Kind { HEAD, BODY, ITEM, QUOTE, CODE, GAP }

    data class Line(val text: String, val kind: Kind = Kind.BODY)

    data class Page(val lines: List<Line>, val at: Int, val of: Int)

    data class Link(val n: Int, val text: String, val href: String)

    // ── width ────────────────────────────────────────────────────────────────

    /** Optical width in monospace cells. */
    fun cols(c: Char): Int {
        val cp = c.code
        val wide = cp in 0x1100..0x115F ||   // Hangul Jamo
            cp in 0x2E80..0xA4CF ||
            cp in 0xAC00..0xD7A3 ||           // Hangul syllables
            cp in 0xF900..0xFAFF ||           // CJK compat
            cp in 0xFE30..0xFE6F ||
            cp in 0xFF00..0xFF60 ||           // fullwidth forms
            cp in 0xFFE0..0xFFE6
        return if (wide) 2 else 1
    }

    fun width(s: String): Int = s.sumOf(::cols)

    // ── wrap ─────────────────────────────────────────────────────────────────

    /** Wrap to `max` cells. Hard-break a word only when it alone overflows.
     *  Never emits an empty line. */
    fun wrap(text: String, max: Int = COLS): List<String> {
        if (max < 2) return listOf(text)
        val out = mutableListOf<String>()
        for (raw in text.replace("\r\n", "\n").split("\n")) {
            if (raw.isBlank()) continue
            var line = StringBuilder()
            for (word in raw.trim().split(' ', '\t').filter { it.isNotEmpty() }) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                if (width(candidate) <= max) {
                    line = StringBuilder(candidate)
                    continue
                }
                if (line.isNotEmpty()) out += line.toString()
                var w = word
                while (width(w) > max) {
                    // Cut after the last character that still fits; a wide
                    // character that doesn't fit leaves the line one cell short.
                    var cut = 0; var c = 0
                    while (cut < w.length && c + cols(w[cut]) <= max) { c += cols(w[cut]); cut++ }
                    if (cut == 0) cut = 1
                    out += w.substring(0, cut)
                    w = w.substring(cut)
                }
                line = StringBuilder(w)
            }
            if (line.isNotEmpty()) out += line.toString()
        }
        return out
    }

    // ── paginate ─────────────────────────────────────────────────────────────

    /**
     * Flatten blocks to lines, then cut into pages of ≤ `per` lines.
     *
     * A heading never sits alone at a page's foot.
     */
    fun paginate(doc: Doc, cols: Int = COLS, per: Int = LINES): List<Page> {
        val lines = mutableListOf<Line>()
        doc.blocks.forEachIndexed { i, b ->
            if (i > 0) lines += Line("", Kind.GAP)
            when (b) {
                is Block.Head -> wrap(b.text, cols).forEach { lines += Line(it, Kind.HEAD) }
                is Block.Para -> wrap(b.text, cols).forEach { lines += Line(it, Kind.BODY) }
                is Block.Item -> wrap(b.text, cols).forEach { lines += Line(it, Kind.ITEM) }
                is Block.Quote -> wrap(b.text, cols).forEach { lines += Line(it, Kind.QUOTE) }
                is Block.Code -> b.text.split("\n").forEach {
                    var c = 0
                    val fit = it.takeWhile { ch -> c += cols(ch); c <= cols }
                    lines += Line(fit, Kind.CODE)
                }
            }
        }

        // Drop leading/trailing gaps.
        while (lines.firstOrNull()?.kind == Kind.GAP) lines.removeAt(0)
        while (lines.lastOrNull()?.kind == Kind.GAP) lines.removeAt(lines.size - 1)
        if (lines.isEmpty()) return listOf(Page(emptyList(), 1, 1))

        val chunks = mutableListOf<List<Line>>()
        var i = 0
        while (i < lines.size) {
            var end = minOf(i + per, lines.size)
            // Push a heading that would land on the last line, gaps aside, to the next page.
            val foot = (i until end).lastOrNull { lines[it].kind != Kind.GAP } ?: i
            if (end < lines.size && lines[foot].kind == Kind.HEAD) {
                var k = foot
                while (k > i && lines[k - 1].kind == Kind.HEAD) k--
                if (k > i) end = k
            }
            val chunk = lines.subList(i, end).toMutableList()
            while (chunk.lastOrNull()?.kind == Kind.GAP) chunk.removeAt(chunk.size - 1)
            if (chunk.isNotEmpty()) chunks += chunk
            i = end
        }

        return chunks.mapIndexed { n, c -> Page(c, n + 1, chunks.size) }
    }

    /** The link numbered `n`, or null if there is none. */
    fun link(doc: Doc, n: Int): Link? = doc.links.firstOrNull { it.n == n }

    /** Every `[n]` that appears on the visible page, joined to its target. */
    fun linksOn(doc: Doc, page: Page): List<Link> {
        val flat = page.lines.joinToString(" ") { it.text }
        return doc.links.filter { "[${it.n}]" in flat }
    }

    /** Estimated reading time in minutes, at least 1. */
    fun minutes(doc: Doc): Int {
        var cjk = 0; var words = 0
        for (b in doc.blocks) {
            val t = when (b) {
                is Block.Head -> b.text
                is Block.Para -> b.text
                is Block.Item -> b.text
                is Block.Quote -> b.text
                is Block.Code -> b.text
            }
            cjk += t.count { cols(it) == 2 }
            words += t.split(' ', '\t').count { it.isNotBlank() && it.none { c -> cols(c) == 2 } }
        }
        return maxOf(1, ((cjk / 500.0) + (words / 230.0)).let(Math::round).toInt())
    }
}
