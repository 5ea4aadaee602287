package com.calvero.printagent.desktop

import java.net.HttpURLConnection
import java.net.URI

/** Admin calls to the POS stand-in (stubs/PosServer.java) that .ci/run starts. */
object PosStub {
    val origin: String = System.getProperty("calvero.test.pos", "https://localhost:8443")

    fun call(method: String, path: String, body: String? = null): String {
        val connection = URI("$origin$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        check(connection.responseCode in 200..299) { "$method $path: HTTP ${connection.responseCode}" }
        return connection.inputStream.bufferedReader().use { it.readText() }.trim()
    }

    fun code(site: String, env: String) = call("POST", "/admin/codes?site=$site&env=$env")
}
