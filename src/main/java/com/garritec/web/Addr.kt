package com.garritec.web

import java.net.URI

object Addr {

    /** The URL's host without a leading "www.", or "" when it has none. */
    fun site(url: String): String =
        (try { URI(url.trim()).host } catch (e: Exception) { null }).orEmpty().removePrefix("www.")
}
