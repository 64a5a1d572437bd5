/*
 * Turns a raw list of found files into rows to show, classifies each file as HTML, text or PDF,
 * and formats its size and name for a narrow display. The intended order is tidy, then pages to
 * split the rows into screens of PER, then at to map a digit on a page back to a row. at indexes
 * the flat tidied list directly, not the paged lists, so it and pages must be given the same per.
 * fold and cut measure text in display columns through Reader.width and Reader.cols, not in
 * characters.
 */
package com.garritec.web

/**
 * Which files to offer in the file listing, how to label them and how to
 * split them into pages.
 */
object Files {

    /** What opens it. */
    enum class Kind { HTML, TEXT, PDF }

    /** Rows per page. */
    const val PER = 6

    /** Short label shown for a kind. */
    fun label(k: Kind): String = when (k) {
        Kind.HTML -> "HTML"; Kind.TEXT -> "글"; Kind.PDF -> "PDF"
    }

    /** What this file is, from the MIME type if it names a known one, else
     *  from the name's extension. Null = not something we can show. */
    fun kindOf(name: String, mime: String? = null): Kind? {
        // Case and any parameters after a semicolon are ignored, so "Text/HTML; charset=utf-8"
        // gives HTML. A null or unrecognised MIME type falls through to the extension check.
        when (mime?.lowercase()?.substringBefore(';')?.trim()) {
            "application/pdf" -> return Kind.PDF
            "text/html", "application/xhtml+xml" -> return Kind.HTML
            "text/plain", "text/markdown", "text/x-markdown" -> return Kind.TEXT
        }
        // Only the text after the last dot counts, so "a.tar.pdf" is PDF. A name with no dot has
        // an empty extension and yields null.
        return when (name.substringAfterLast('.', "").lowercase()) {
            "htm", "html", "xhtml", "mht", "mhtml" -> Kind.HTML
            "txt", "text", "md", "markdown", "csv", "log", "srt", "vtt", "json" -> Kind.TEXT
            "pdf" -> Kind.PDF
            else -> null
        }
    }

    /** "412 KB" – empty for zero or negative sizes. */
    fun size(bytes: Long): String = when {
        bytes <= 0 -> ""
        bytes < 1024 -> "$bytes B"
        // Adding 512 before the integer division rounds to the nearest KB: 1535 bytes shows as "1
        // KB" and 1536 as "2 KB".
        bytes < 1024 * 1024L -> "${(bytes + 512) / 1024} KB"
        // Shows one decimal: 4,300,000 bytes gives "4.1 MB". The default locale picks the decimal
        // separator.
        bytes < 100 * 1024 * 1024L -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
        else -> "${(bytes + 512 * 1024) / (1024 * 1024)} MB"
    }

    /**
     * The rows that are shown: no blank names, dotfiles or zero-byte
     * entries, each path once, newest first (then by name), at most [max].
     */
    fun tidy(all: List<Item>, max: Int = 60): List<Item> =
        all.asSequence()
            .filter { it.name.isNotBlank() && !it.name.startsWith('.') && it.bytes != 0L }
            .distinctBy { it.path }
            .sortedWith(compareByDescending<Item> { it.at }.thenBy { it.name.lowercase() })
            .take(max).toList()

    /** Slice the shown rows into pages. Always at least one (empty) page. */
    fun pages(items: List<Item>, per: Int = PER): List<List<Item>> =
        if (items.isEmpty()) listOf(emptyList()) else items.chunked(per)

    /** The item a digit selects on this page: 1..per select, anything else
     *  is null. */
    fun at(items: List<Item>, page: Int, digit: Int, per: Int = PER): Item? =
        if (digit !in 1..per) null else items.getOrNull(page * per + (digit - 1))

    /**
     * A name made to fit [max] columns, keeping both ends: the head, an
     * ellipsis, and up to eight columns of the tail.
     */
    fun fold(name: String, max: Int): String {
        if (Reader.width(name) <= max) return name
        if (max <= 2) return ""
        // the tail must not claim the whole room for itself, or the head
        // gets nothing
        val tail = buildString { var w = 0
            // Walks the name from its end, keeping characters while their total width stays at
            // most 8 columns. The second reversal restores reading order.
            for (ch in name.reversed()) { w += Reader.cols(ch); if (w > 8) break; append(ch) } }.reversed()
        // One column is held back for the ellipsis.
        val room = max - Reader.width(tail) - 1
        // If the tail leaves no room for the head, the name is cut instead. For example, max 5
        // with an 8-column tail gives room -4, so the result is the first 5 columns with no
        // ellipsis.
        if (room <= 0) return cut(name, max)
        return cut(name, room) + "\u2026" + tail
    }

    private fun cut(s: String, max: Int): String =
        buildString { var w = 0
            // Stops at the first character that would overflow, so a wide character at the edge is
            // dropped whole and the result can be narrower than max.
            for (ch in s) { w += Reader.cols(ch); if (w > max) break; append(ch) } }

    /** One thing found. [bytes] 0 = unknown. */
    data class Item(
        val name: String,
        /** Where the file is opened from. */
        val path: String,
        val kind: Kind,
        val bytes: Long = 0,
        val at: Long = 0,
    ) {
        /** e.g. “HTML · 4.1 MB”: the kind, plus the size when known. */
        fun tail(): String = label(kind) + (if (bytes > 0) " · ${size(bytes)}" else "")
    }
}
