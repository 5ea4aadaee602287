package com.calvero.printagent.desktop

import com.squareup.moshi.Moshi
import java.net.HttpURLConnection
import java.net.URL

/** The POS server's agent API for one link: JSON over HTTP(S), the link's token sent as a bearer. */
class AgentApi(private val link: AgentLink) : PrintBackend {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    override fun claim(): Map<*, *> = call("POST", "claim", emptyMap<String, Any>()) as Map<*, *>

    override fun pending(printerOk: Boolean, queuesPaused: Boolean, printers: List<Map<String, Any>>?): List<String> {
        val heartbeat = mapOf("printerOk" to printerOk, "queuesPaused" to queuesPaused, "printers" to printers.orEmpty())
        val answer = call("POST", "heartbeat", heartbeat) as Map<*, *>
        return (answer["jobs"] as? List<*>).orEmpty().map { ((it as? Number)?.toLong() ?: it).toString() }
    }

    override fun job(id: String): Map<*, *> = call("GET", "jobs/$id", null) as Map<*, *>

    override fun status(id: String, state: String, message: String) {
        call("POST", "jobs/$id/status", mapOf("status" to state, "message" to message))
    }

    private fun call(method: String, path: String, body: Any?): Any? {
        val connection = URL("${link.origin}/api/v1/print_agent/$path").openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            connection.requestMethod = method
            connection.setRequestProperty("Authorization", "Bearer ${link.token}")
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(json.toJson(body).toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) throw AgentHttpException(code)
            val text = connection.inputStream.bufferedReader().use { it.readText() }
            return if (text.isBlank()) null else json.fromJson(text)
        } finally {
            connection.disconnect()
        }
    }
}
