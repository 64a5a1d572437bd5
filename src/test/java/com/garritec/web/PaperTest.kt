/*
 * Checks that Paper turns plain text and extracted pages into Reader blocks, and that Reader.wrap
 * breaks lines only at spaces.
 */
package com.garritec.web

import com.garritec.web.Reader.Block
import org.junit.Assert.assertEquals
import org.junit.Test

class PaperTest {

    @Test
    fun markdownBlocksAndWholeWords() {
        // CRLF line ends, wrapped lines joined with a space, three bullet styles, a rule that
        // yields no block, and a fenced code block.
        val doc = Paper.fromText(
            "# Title\r\n\r\nOne paragraph\nthat runs on.\n\nAnother one.\n\n- first\n* second\n1) third\n\n" +
                "> quoted\n\n---\n\n```\nx = 1\n```\n", "t", "/d/a.md")
        assertEquals(listOf(
            Block.Head("Title"), Block.Para("One paragraph that runs on."), Block.Para("Another one."),
            Block.Item("first"), Block.Item("second"), Block.Item("third"), Block.Quote("quoted"),
            Block.Code("x = 1"),
        ), doc.blocks)
        // "words that wrap" is 15 characters, and adding " at" would make 18, over 16, so the
        // break falls at that space.
        assertEquals(listOf("words that wrap", "at the space"), Reader.wrap("words that wrap at the space", 16))
    }

    @Test
    fun numberedHeadsStandAloneUnlessTheyEndASentence() {
        val long = "A line of ordinary prose that is long enough to set the full width here"
        // Numbered short lines become heads, but "3 apples fell." ends in a period and stays
        // prose.
        val doc = Paper.fromText("2.3 Methods\n$long\n제3장 시작\n$long\nChapter 2 Rain\n3 apples fell.\n$long",
            "t", "/d/a.txt")
        val heads = doc.blocks.filterIsInstance<Block.Head>().map { it.text }
        assertEquals(listOf("2.3 Methods", "제3장 시작", "Chapter 2 Rain"), heads)
    }

    @Test
    fun pagesLoseRunningHeadsAndNumbersButKeepAParagraph() {
        val body = "This sentence is long enough to fill the line of a page"
        // The repeated "Book Head" and page-number lines are dropped, the paragraph that crosses
        // the page turn is joined, and a blank line starts a new one.
        val pages = listOf(
            "Book Head\n$body\nand this one runs over the turn of the page and\n",
            "Book Head\ncontinues on page two, to its end.\n\nNew paragraph here.\n- 2 -\n",
            "Book Head\n$body.\nPage 3 of 9\n",
        )
        val doc = Paper.fromPages(pages, "t", "/d/a.pdf")
        assertEquals(listOf(
            Block.Para("$body and this one runs over the turn of the page and continues on page two, to its end."),
            Block.Para("New paragraph here."), Block.Para("$body."),
        ), doc.blocks)
        // Each shape here must be taken for a page number.
        for (n in listOf("- 3 -", "3 / 9", "iv", "p. 3", "Page 3 of 9", "3쪽", "3 페이지", "[12]"))
            assertEquals(n, true, Paper.pageNo(n))
        assertEquals(false, Paper.pageNo("Results"))
    }
}
