/*
 * Sends raw bytes to a network printer over TCP, opening a new socket for each call and closing it
 * afterwards.
 */
package com.calvero.printagent.desktop

import java.net.InetSocketAddress
import java.net.Socket

class LanPrinter(private val host: String, private val port: Int) {
    fun send(bytes: ByteArray) {
        require(bytes.isNotEmpty()) { "El ticket está vacío" }
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.getOutputStream().run {
                write(bytes)
                flush()
            }
        }
    }
}
