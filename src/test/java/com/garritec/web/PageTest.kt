/*
 * Loads local HTML files through Page, with the main looper's clock advanced by hand, and checks
 * the Reader.Doc or the failure reason that reaches the Watcher.
 */
package com.garritec.web

import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageTest {

    @get:Rule
    val dir = TemporaryFolder()

    /** Loads the file's Uri through Page and gives the doc, or the failure reason. */
    private fun load(file: File, page: Page = Page(RuntimeEnvironment.getApplication()),
                     wait: Long = Page.TIMEOUT_MS): Any {
        // Stays "nothing" if no callback ran within the wait.
        var out: Any = "nothing"
        val url = Uri.fromFile(file).toString()
        page.load(url, object : Page.Watcher {
            override fun got(doc: Reader.Doc) { out = doc }
            override fun failed(reason: String) { out = reason }
        })
        // Advancing the clock by wait lets delayed tasks such as a timeout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait))
        return out
    }

    @Test
    fun aPageBecomesBlocksWithNumberedLinks() {
        val html = File(dir.root, "a.html")
        html.writeText("<title>T</title><nav><a href='/'>Home</a></nav><main><h1>Head</h1>" +
            "<p>See <a href='b.html'>the other</a>  page.</p><ul><li>One</li></ul></main>")
        val doc = load(html) as Reader.Doc
        assertEquals("T", doc.title)
        // The test expects nav text to be left out, spaces collapsed, and the link's number put
        // after its text.
        assertEquals(listOf(Reader.Block.Head("Head"),
            Reader.Block.Para("See the other [1] page.", listOf(1)),
            Reader.Block.Item("One")), doc.blocks)
        // The relative href must resolve against the page's own file URL.
        assertEquals(File(dir.root, "b.html").path, Uri.parse(Reader.link(doc, 1)!!.href).path)
    }

    @Test
    fun noMainFrameOrNoTextSaysWhy() {
        // A missing file fails to load at all, which gives the Wi-Fi message.
        assertEquals("쪽을 받지 못했습니다. 안경이 Wi-Fi 에 붙어 있는지 보세요",
            load(File(dir.root, "none.html")))
        val empty = File(dir.root, "empty.html")
        empty.writeText("<title>E</title><nav><p>Menu</p></nav>")
        assertEquals("이 쪽에서 읽을 글을 찾지 못했습니다", load(empty))
    }

    @Test
    fun aReusedPageIsNotEndedByTheEarlierLoadsTimeout() {
        // The first load idles 100 ms short of TIMEOUT_MS, so its timeout is still pending when
        // the second starts; the second's full idle passes that earlier deadline, and B must still
        // arrive.
        val a = File(dir.root, "a.html").apply { writeText("<title>A</title><p>First.</p>") }
        val b = File(dir.root, "b.html").apply { writeText("<title>B</title><p>Second.</p>") }
        val page = Page(RuntimeEnvironment.getApplication())
        assertEquals("A", (load(a, page, Page.TIMEOUT_MS - 100) as Reader.Doc).title)
        assertEquals("B", (load(b, page) as? Reader.Doc)?.title)
    }
}
