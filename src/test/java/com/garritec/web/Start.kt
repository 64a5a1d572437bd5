/*
 * The start: does the host's part under Robolectric. It builds the launcher Activity with an
 * intent from system properties, presses the given keys and prints the lens after each step.
 *   -Dglim.open=PATH_OR_URL  what to open (nothing: the file list)
 *   -Dglim.files=FOLDER      files copied into the Download folder first
 *   -Dglim.keys=22,21,66:hold key codes; ":hold" sends a long press
 */
package com.garritec.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        System.getProperty("glim.files")?.let { from ->
            val down = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            down.mkdirs()
            File(from).listFiles().orEmpty().filter { it.isFile }.forEach { it.copyTo(File(down, it.name), true) }
        }
        val lens = launch(System.getProperty("glim.open").orEmpty())
        show(lens, "start")
        for (key in System.getProperty("glim.keys").orEmpty().split(',').filter { it.isNotBlank() }) {
            press(lens, key.trim())
            show(lens, key.trim())
        }
    }

    private fun show(a: Activity, step: String) {
        println("── $step ──")
        for (id in listOf(R.id.title, R.id.head, R.id.body, R.id.foot, R.id.addr)) {
            val name = a.resources.getResourceEntryName(id)
            println("$name: " + a.findViewById<TextView>(id)!!.text.toString().replace("\n", "\n      "))
        }
    }

    companion object {
        /** Builds the Activity as the launcher would: a URL or a file, or nothing. */
        fun launch(open: String): Lens {
            val intent = Intent(Intent.ACTION_MAIN)
            if (open.isNotEmpty()) {
                intent.action = Intent.ACTION_VIEW
                intent.data = if (open.matches(Regex("https?://.*"))) Uri.parse(open)
                else Uri.fromFile(File(open).absoluteFile)
            }
            val lens = Robolectric.buildActivity(Lens::class.java, intent).setup().get()
            settle()
            return lens
        }

        /** A key by code; "66:hold" is held long enough to be a long press. */
        fun press(a: Activity, key: String) {
            val code = key.substringBefore(':').toInt()
            val t = SystemClock.uptimeMillis()
            a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
            if (key.endsWith(":hold")) {
                a.dispatchKeyEvent(KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0,
                    KeyEvent.FLAG_LONG_PRESS))
            }
            a.dispatchKeyEvent(KeyEvent(t, t + 600, KeyEvent.ACTION_UP, code, 0))
            settle()
        }

        /** Runs the main looper, delayed tasks too, until no document is being read off it. */
        fun settle() {
            val main = shadowOf(Looper.getMainLooper())
            while (true) {
                main.runToEndOfTasks()
                val busy = Thread.getAllStackTraces().keys.any { it.name == "glim-open" && it.isAlive }
                if (!busy) break
                Thread.sleep(20)
            }
            main.runToEndOfTasks()
        }
    }
}
