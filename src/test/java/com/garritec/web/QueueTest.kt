/*
 * Checks how Queue reads the JSON that the extraction script returns, and how Addr gets a site
 * from a URL.
 */
package com.garritec.web

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QueueTest {

    @Test
    fun readsTheScriptsShape() {
        // Page.unquote turns the quoted string that evaluateJavascript returns back into the JSON
        // text.
        val doc = Queue.read(Page.unquote(
            "\"{\\\"title\\\":\\\"T\\\",\\\"site\\\":\\\"\\\",\\\"blocks\\\":[" +
                "{\\\"kind\\\":\\\"head\\\",\\\"text\\\":\\\"H\\\"}," +
                "{\\\"kind\\\":\\\"para\\\",\\\"text\\\":\\\" \\\"}," +
                "{\\\"kind\\\":\\\"item\\\",\\\"text\\\":\\\"a [1]\\\",\\\"links\\\":[1]}]," +
                "\\\"links\\\":[{\\\"n\\\":1,\\\"text\\\":\\\"a\\\",\\\"href\\\":\\\"http://x/a\\\"}]}\""))!!
        assertEquals("T", doc.title)
        assertEquals(listOf(Reader.Block.Head("H"), Reader.Block.Item("a [1]", listOf(1))), doc.blocks)
        assertEquals(Reader.Link(1, "a", "http://x/a"), Reader.link(doc, 1))
        // A script result of null must read as no document.
        assertNull(Queue.read(Page.unquote("null")))
        assertNull(Queue.read("{broken"))
    }

    @Test
    fun siteIsTheHostWithoutWww() {
        assertEquals("example.org", Addr.site("https://www.example.org/a?b=1"))
        assertEquals("", Addr.site("file:///sdcard/Download/a.html"))
        // A space in the host makes URI throw, which gives "".
        assertEquals("", Addr.site("http://bad host/"))
    }
}
