package com.calvero.printagent.desktop

import com.squareup.moshi.Moshi
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** The update feed: `<feed>/latest.json` names the newest version, `<feed>/download/<version>` its installer. */
object DesktopUpdates {
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val feed get() = System.getProperty("calvero.updates.url", "https://talvora.example/print").trimEnd('/')

    /** The feed's newest version when it is newer than [current], else null; throws when the feed can't be read. */
    fun latestAfter(current: String): String? {
        val connection = URI("$feed/latest.json").toURL().openConnection() as HttpURLConnection
        val latest = try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 10_000
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            val answer = json.fromJson(connection.inputStream.bufferedReader().use { it.readText() }) as? Map<*, *>
            answer?.get("version") as? String ?: throw IOException("El canal de actualizaciones no indica la versión")
        } finally {
            connection.disconnect()
        }
        return latest.takeIf { isNewer(it, current) }
    }

    fun installer(version: String): URI = URI("$feed/download/$version")

    // Compared part by part as numbers; a missing part counts as 0, so 1.2 equals 1.2.0.
    internal fun isNewer(candidate: String, current: String): Boolean {
        val a = parts(candidate)
        val b = parts(current)
        for (index in 0 until maxOf(a.size, b.size)) {
            val difference = a.getOrElse(index) { 0 } - b.getOrElse(index) { 0 }
            if (difference != 0) return difference > 0
        }
        return false
    }

    private fun parts(version: String): List<Int> =
        version.trim().removePrefix("v").split('.').map { it.toIntOrNull() ?: throw IOException("Versión inválida: $version") }
}
