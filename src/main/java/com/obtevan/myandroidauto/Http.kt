package com.obtevan.myandroidauto

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Plain blocking HTTP for the app's JSON services. Callers are already off the main thread.
 *
 * A non-2xx reply throws IOException whose message is the reply body (Account reads its
 * {"error":…} out of it). With the system property stub.base set, https://HOST/PATH is fetched
 * as ${stub.base}/HOST/PATH instead, so runs on a machine without the internet reach a stand-in.
 */
object Http {

    const val AGENT = "myCarConnect/1.64 (Android)"

    /** [url] as it is really fetched: rebased onto stub.base when that is set. */
    fun real(url: String): String {
        val base = System.getProperty("stub.base")?.trimEnd('/') ?: return url
        return if (url.startsWith("https://")) base + "/" + url.removePrefix("https://") else url
    }

    fun get(url: String): String = send(url, null, null)

    fun post(url: String, body: String, contentType: String): String = send(url, body, contentType)

    private fun send(url: String, body: String?, contentType: String?): String {
        val c = URL(real(url)).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", AGENT)
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", contentType)
                c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw IOException(text.ifBlank { "HTTP $code" })
            return text
        } finally {
            c.disconnect()
        }
    }
}
