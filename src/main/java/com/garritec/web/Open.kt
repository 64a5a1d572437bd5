/*
 * Turns a file path or content Uri into a readable Src and then loads it as a Reader.Doc. Content
 * Uris are copied into the app cache first, and clean() empties that cache. HTML is handed to
 * Page.load, while PDF and text are parsed on a background thread. Every result goes back to the
 * Watcher through a main-looper Handler. The fonts flag ensures the PDFBox resource loader is
 * initialised only once, before the first PDF is read.
 */
package com.garritec.web

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlin.concurrent.thread

object Open {

    /**
     * The file is either the original path or its copy in the cache, while the name is the display
     * name used for titles.
     */
    data class Src(val name: String, val kind: Files.Kind, val file: File)

    interface Watcher {
        fun got(doc: Reader.Doc)
        fun failed(reason: String)
    }

    private val ui = Handler(Looper.getMainLooper())
    /**
     * The flag stays false if init throws, so the next PDF open tries again.
     */
    private var fonts = false

    private fun ready(ctx: Context) {
        if (fonts) return
        try {
            PDFBoxResourceLoader.init(ctx.applicationContext)
            fonts = true
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns null for a missing or unreadable file or for a name whose kind is unknown.
     */
    fun of(path: String): Src? {
        val f = File(path)
        if (!f.isFile || !f.canRead()) return null
        val kind = Files.kindOf(f.name) ?: return null
        return Src(f.name, kind, f)
    }

    fun of(ctx: Context, uri: Uri): Src? {
        // File Uris skip the copy and use the path overload directly.
        if (uri.scheme == "file") return uri.path?.let { of(it) }
        val cr = ctx.contentResolver

        var name = try {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { s -> if (s.moveToFirst() && !s.isNull(0)) s.getString(0) ?: "" else "" } ?: ""
        } catch (e: Exception) {
            ""
        }
        // Falls back to the text after the last slash of the final path segment when the provider
        // gives no display name.
        if (name.isBlank()) name = uri.lastPathSegment.orEmpty().substringAfterLast('/')

        val mime = try {
            cr.getType(uri)
        } catch (e: Exception) {
            null
        }
        val kind = Files.kindOf(name, mime) ?: return null
        // A still-blank name gets a fixed base name with the extension matching the detected kind,
        // so the cache file has a usable name.
        if (name.isBlank()) {
            val ext = when (kind) { Files.Kind.PDF -> "pdf"; Files.Kind.HTML -> "html"; Files.Kind.TEXT -> "txt" }
            name = "문서.$ext"
        }

        // Copy the content into the app cache so it can be read as a plain file
        val dir = File(ctx.cacheDir, "open")
        dir.mkdirs()
        // Two sources with the same name map to the same cache file, and the later copy overwrites
        // the earlier one.
        val dst = File(dir, safe(name))
        val input = try {
            cr.openInputStream(uri)
        } catch (e: Exception) {
            null
        } ?: return null
        try {
            input.use { s -> dst.outputStream().use { o -> s.copyTo(o) } }
            // An empty copy counts as failure, and the empty file stays in the cache until clean()
            // runs.
            if (dst.length() == 0L) return null
            return Src(name, kind, dst)
        } catch (e: Exception) {
            return null
        }
    }

    fun clean(ctx: Context) {
        try {
            File(ctx.cacheDir, "open").listFiles()?.forEach { it.delete() }
        } catch (e: Exception) {
        }
    }

    internal fun safe(name: String): String {
        // Slashes, backslashes and NUL become underscores so the name cannot leave the cache
        // directory. Only the last 80 characters are kept, so a 100-character name loses its first
        // 20 and keeps its extension.
        val cleaned = name.map { if (it == '/' || it == '\\' || it == '\u0000') '_' else it }.joinToString("")
        return if (cleaned.length > 80) cleaned.takeLast(80) else cleaned
    }

    fun open(ctx: Context, src: Src, page: Page, w: Watcher) {
        if (src.kind == Files.Kind.HTML) {
            // HTML is rendered through Page from a file Uri, and a blank page title falls back to
            // one derived from the file name.
            page.load(Uri.fromFile(src.file).toString(), object : Page.Watcher {
                override fun got(doc: Reader.Doc) {
                    w.got(doc.copy(
                        title = doc.title.ifBlank { Paper.titleOf(src.name) },
                        name = src.name,
                    ))
                }
                override fun failed(reason: String) = w.failed(reason)
            })
            return
        }
        // Parsing runs off the main thread, and each outcome is posted to ui so that Watcher
        // callbacks always run on the main looper.
        thread(name = "glim-open") {
            val raw = try {
                when (src.kind) {
                    Files.Kind.PDF -> {
                        ready(ctx)
                        val pages = pdf(src.file)
                        // If every page yields only whitespace, the PDF is reported as failed
                        // instead of producing an empty document.
                        if (pages.all { it.isBlank() }) {
                            ui.post { w.failed("이 PDF 에는 뽑을 글자가 없습니다. 그림으로만 된 쪽인 듯합니다") }
                            return@thread
                        }
                        Paper.fromPages(pages, Paper.titleOf(src.name), src.file.path)
                    }
                    Files.Kind.TEXT -> Paper.fromText(text(src.file), Paper.titleOf(src.name), src.file.path)
                    // This branch cannot be reached because HTML returned earlier; it exists only
                    // to keep the when exhaustive.
                    Files.Kind.HTML -> return@thread
                }
            } catch (e: OutOfMemoryError) {
                ui.post { w.failed("문서가 너무 큽니다") }
                return@thread
            } catch (e: Throwable) {
                ui.post { w.failed(why(e)) }
                return@thread
            }
            val doc = raw.copy(name = src.name)
            ui.post {
                if (doc.blocks.isEmpty()) w.failed("이 문서에서 읽을 글을 찾지 못했습니다")
                else w.got(doc)
            }
        }
    }

    /**
     * Returns one string per page in page order. Stripper pages are 1-based, and a page that
     * throws becomes an empty string, so each index still matches its page. The document is always
     * closed in finally.
     */
    internal fun pdf(file: File): List<String> {
        val doc = PDDocument.load(file)
        try {
            val n = doc.numberOfPages
            if (n <= 0) return emptyList()
            val out = ArrayList<String>(n)
            val s = PDFTextStripper()
            s.setSortByPosition(true)
            s.setLineSeparator("\n")
            s.setParagraphStart("")
            for (i in 1..n) {
                s.setStartPage(i)
                s.setEndPage(i)
                out.add(
                    try {
                        s.getText(doc)
                    } catch (e: Exception) {
                        ""
                    }
                )
            }
            return out
        } finally {
            try {
                doc.close()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Tries strict UTF-8 first, then strict windows-949. If both fail, it decodes leniently as
     * UTF-8 with replacement characters. Any leading BOM is stripped.
     */
    internal fun text(file: File): String {
        val bytes = file.readBytes()
        strict(bytes, Charsets.UTF_8)?.let { return bom(it) }
        strict(bytes, Charset.forName("windows-949"))?.let { return bom(it) }
        return bom(String(bytes, Charsets.UTF_8))
    }

    private fun strict(bytes: ByteArray, cs: Charset): String? = try {
        cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: Exception) {
        null
    }

    private fun bom(s: String) = if (s.startsWith('\uFEFF')) s.substring(1) else s

    /**
     * A message containing "password" or "encrypt" in any case is reported as a locked PDF, and
     * FileNotFoundException as a missing document. Anything else gets a generic message.
     */
    internal fun why(e: Throwable): String {
        val m = e.message.orEmpty()
        if (m.contains("password", true) || m.contains("encrypt", true))
            return "잠긴 PDF 입니다. 잠금을 풀어 다시 넣으세요"
        if (e is FileNotFoundException) return "문서를 찾지 못했습니다"
        return "문서를 열지 못했습니다"
    }
}
