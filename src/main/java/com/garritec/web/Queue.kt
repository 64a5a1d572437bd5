package com.garritec.web

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads what assets/extract.js returns into a Reader.Doc. The url stays empty: Page stamps it.
 */
object Queue {

    /** Null for blank or broken JSON. A block with blank text is left out. */
    fun read(json: String): Reader.Doc? {
        if (json.isBlank()) return null
        val o = try { JSONObject(json) } catch (e: Exception) { return null }
        val blocks = ArrayList<Reader.Block>()
        val bs = o.optJSONArray("blocks") ?: JSONArray()
        for (i in 0 until bs.length()) {
            val b = bs.optJSONObject(i) ?: continue
            val text = b.optString("text").trim()
            if (text.isEmpty()) continue
            val ns = b.optJSONArray("links") ?: JSONArray()
            val links = (0 until ns.length()).map { ns.optInt(it) }
            blocks += when (b.optString("kind")) {
                "head" -> Reader.Block.Head(text)
                "item" -> Reader.Block.Item(text, links)
                "quote" -> Reader.Block.Quote(text)
                "code" -> Reader.Block.Code(text)
                else -> Reader.Block.Para(text, links)
            }
        }
        val ls = o.optJSONArray("links") ?: JSONArray()
        val links = (0 until ls.length()).mapNotNull { ls.optJSONObject(it) }
            .map { Reader.Link(it.optInt("n"), it.optString("text"), it.optString("href")) }
        return Reader.Doc(o.optString("title").trim(), "", blocks, links, o.optString("site").trim())
    }
}
