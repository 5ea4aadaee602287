package com.calvero.printagent.desktop

import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CliTest {
    private class Run(val exit: Int, val out: String, val err: String)

    private fun cli(vararg args: String): Run {
        val java = ProcessHandle.current().info().command().get()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.calvero.printagent.desktop.MainKt", *args).start()
        check(process.waitFor(60, TimeUnit.SECONDS))
        return Run(process.exitValue(), process.inputStream.bufferedReader().readText(), process.errorStream.bufferedReader().readText())
    }

    private fun completedJobs() = ProcessBuilder("lpstat", "-W", "completed", "-o", "Ticket80").start()
        .inputStream.bufferedReader().readLines().size

    @Test
    fun `printers lists the CUPS queue`() {
        val run = cli("printers")
        assertEquals(0, run.exit)
        assertTrue(run.out.lines().contains("Ticket80"), run.out)
    }

    @Test
    fun `usb prints a test ticket on the queue and refuses bad usage`() {
        val before = completedJobs()
        val run = cli("usb", "dig-d300i", "80", "Ticket80")
        assertEquals(0, run.exit, run.err)
        assertTrue(run.out.startsWith("Ticket enviado a la cola"))
        val deadline = System.currentTimeMillis() + 15_000
        while (completedJobs() == before && System.currentTimeMillis() < deadline) Thread.sleep(500)
        assertTrue(completedJobs() > before, "CUPS completed no job")

        val bad = cli("usb", "DIG-E200I", "58", "x")
        assertEquals(2, bad.exit)
        assertTrue(bad.err.startsWith("Uso: usb"))
        assertEquals(1, cli("usb", "DIG-D300I", "58", "Cola inexistente").exit)
    }

    @Test
    fun `lan sends ESC @ and the test text, and refuses bad usage`() {
        ServerSocket(0).use { printer ->
            var received = ByteArray(0)
            val reader = thread { printer.accept().use { received = it.getInputStream().readAllBytes() } }
            val run = cli("lan", "DIG-D300I", "localhost", printer.localPort.toString())
            reader.join(10_000)
            assertEquals(0, run.exit, run.err)
            assertArrayEquals(byteArrayOf(27, 64) + "NORVEL - PRUEBA\nDIG-D300I\n\n\n".toByteArray(), received)
        }
        val bad = cli("lan", "DIG-E200I", "localhost", "9100")
        assertEquals(2, bad.exit)
        assertTrue(bad.err.startsWith("Uso: lan"))
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(1, cli("DIG-D300I", "localhost", port.toString()).exit)
    }
}
