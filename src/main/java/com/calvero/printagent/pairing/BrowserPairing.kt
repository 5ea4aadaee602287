/*
 * Pairs a print agent with the POS through a proof-key exchange. authorize keeps a random verifier
 * local and sends only its SHA-256 challenge. It then shows the returned code and link through
 * showCode, and polls the redeem endpoint with the verifier every three seconds for up to ten
 * minutes, returning the body of a 200 response. The active callback is checked before the code is
 * shown and around each poll, so cancelling returns null instead of throwing. post sends every
 * request and limits how large a response can be.
 */
package com.calvero.printagent.pairing

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom

object BrowserPairing {
    /**
     * Read once when the object is initialized, so later changes to the system property have no
     * effect.
     */
    private val origin = System.getProperty("calvero.pos.origin", "https://pos.example")
    private val endpoint = "$origin/api/v1/print_agent_pairings"

    class Unavailable : IllegalStateException("El inicio por navegador aún no está habilitado en este entorno.")

    fun authorize(
        platform: String,
        parse: (body: String, key: String) -> String?,
        showCode: (code: String, url: String) -> Unit,
        active: () -> Boolean,
    ): String? {
        /**
         * Only these two values are embedded in the JSON below; any other value throws
         * IllegalArgumentException.
         */
        require(platform == "android" || platform == "windows")
        val secret = ByteArray(32)
        SecureRandom().nextBytes(secret)
        /**
         * The verifier is the 64-character lowercase hex form of the 32 bytes, and the challenge
         * hashes those hex characters, not the raw bytes.
         */
        val verifier = secret.hex()
        val challenge = MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray()).hex()
        /**
         * This wipes only the raw bytes; the hex verifier string still holds the secret.
         */
        secret.fill(0)
        val (status, body) = post(
            endpoint,
            """{"platform":"$platform","challenge":"$challenge"}""",
        )
        when (status) {
            // A missing endpoint is reported with the separate Unavailable type rather than the
            // generic failure.
            404, 405 -> throw Unavailable()
            201 -> Unit
            else -> throw IllegalStateException(
                "No se pudo iniciar la vinculación. Puedes usar el código del POS.",
            )
        }
        val id = parse(body, "id")
            ?.takeIf { Regex("[a-f0-9]{32}").matches(it) }
            ?: throw IllegalStateException("Vendora no devolvió una solicitud válida")
        val pairingCode = parse(body, "code")
            ?.takeIf { Regex("[0-9A-F]{6}").matches(it) }
            ?: throw IllegalStateException("Vendora no devolvió un código válido")
        /**
         * If cancelled while the request was in flight, this returns null before any code is
         * shown.
         */
        if (!active()) return null
        showCode(
            pairingCode,
            "$origin/pos/configuracion/impresora-remota?pairing=$id",
        )
        /**
         * 600_000_000_000 ns is 600 s, about 200 polls at three-second intervals; nanoTime does
         * not jump with wall-clock changes.
         */
        val deadline = System.nanoTime() + 600_000_000_000L
        while (active() && System.nanoTime() < deadline) {
            Thread.sleep(3_000)
            if (!active()) return null
            val result = try {
                post(
                    "$endpoint/$id/redeem",
                    """{"verifier":"$verifier"}""",
                )
            } catch (exception: IOException) {
                // Network errors do not end polling; the loop keeps retrying until the deadline.
                continue
            }
            when (result.first) {
                200 -> return result.second
                202, 429 -> Unit
                in 500..599 -> Unit
                409 -> throw IllegalStateException(
                    "La sede ya tiene un agente activo. Elige otra sede.",
                )
                else -> throw IllegalStateException(
                    "La solicitud venció o dejó de estar disponible.",
                )
            }
        }
        /**
         * Reaching this point while still active means the deadline passed; after a cancellation
         * the method returns null quietly.
         */
        if (active()) {
            throw IllegalStateException("El código de vinculación venció.")
        }
        return null
    }

    private fun post(address: String, body: String): Pair<Int, String> {
        val connection = URL(address).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status reaches authorize and falls into its
            // failure branch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 10_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val status = connection.responseCode
            val text = (if (status in 200..299) {
                connection.inputStream
            } else {
                // errorStream may be null, and orEmpty then yields an empty body.
                connection.errorStream
            })?.bufferedReader()?.use { reader ->
                // Reads at most 8192 chars; a longer response is rejected.
                val chars = CharArray(8_193)
                var length = 0
                while (length < chars.size) {
                    val read = reader.read(chars, length, chars.size - length)
                    if (read < 0) break
                    length += read
                }
                // Filling all 8193 slots proves the response had more than 8192 chars.
                if (length >= chars.size) {
                    throw IllegalStateException("Respuesta de vinculación inválida")
                }
                String(chars, 0, length)
            }.orEmpty()
            return status to text
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Masking with 255 turns a negative byte such as -1 into 255, so it prints as "ff" and not as
     * a sign-extended value.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 255) }
}
