/*
 * Drives Lens under Robolectric as the launcher would, through Start.launch and Start.press, which
 * run the main looper until loading has ended, then reads the text in the lens views.
 */
package com.garritec.web

import android.os.Environment
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LensTest {

    private fun Lens.view(id: Int) = findViewById<TextView>(id)!!.text.toString()

    @Test
    fun listOpensADocumentThatTurnsAndHoldGoesBack() {
        val down = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        down.mkdirs()
        // Twelve paragraphs of 22 or 23 characters (198 + 69) plus eleven "\n\n" separators make
        // the 289 bytes shown.
        File(down, "a.txt").writeText((1..12).joinToString("\n\n") { "Paragraph $it ends here." })
        // The test expects a .doc file to have no kind, so the list shows a single row.
        File(down, "b.doc").writeText("not ours")
        val lens = Start.launch("")
        assertEquals("1 a.txt 글 · 289 B", lens.view(R.id.body))
        Start.press(lens, "8")
        assertEquals("1/4 · 1분", lens.view(R.id.head))
        // After 66 (a tap) turns to page 3, 21 must turn back to page 2.
        Start.press(lens, "22")
        assertEquals("2/4 · 1분", lens.view(R.id.head))
        Start.press(lens, "66")
        Start.press(lens, "21")
        assertEquals("2/4 · 1분", lens.view(R.id.head))
        // A long press returns to the list from a document.
        Start.press(lens, "66:hold")
        assertEquals("1 a.txt 글 · 289 B", lens.view(R.id.body))
    }

    @Test
    fun missingAndUnknownFilesSayWhy() {
        // A .pdf name is of a known kind, so a missing .pdf reads as not found; a .doc reads as an
        // unknown kind.
        assertEquals("문서를 찾지 못했습니다", Start.launch("/nowhere/a.pdf").view(R.id.body))
        assertEquals("알 수 없는 종류의 문서입니다", Start.launch("/nowhere/a.doc").view(R.id.body))
    }
}
