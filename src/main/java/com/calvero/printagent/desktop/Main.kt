/*
 * Command-line entry point. The first argument chooses between listing system print queues, a USB
 * test print through an installed queue, a LAN test print over TCP, or opening the desktop window.
 * Bad usage exits with status 2 and a failed send exits with status 1.
 */
package com.calvero.printagent.desktop

import java.awt.print.PrinterException
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import javax.swing.JOptionPane
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // Any unrecognised first word is handed whole to printViaLan, so "DIG-D300I host 9100" behaves
    // like "lan DIG-D300I host 9100".
    when (args.firstOrNull()) {
        "printers" -> SystemPrinter.queueNames().ifEmpty { listOf("No hay colas de impresión instaladas.") }.forEach(::println)
        "usb" -> printViaSystemQueue(args.drop(1))
        "lan" -> printViaLan(args.drop(1).toTypedArray())
        null, "--background" -> openDesktop(background = args.firstOrNull() == "--background")
        else -> printViaLan(args)
    }
}

private fun openDesktop(background: Boolean) {
    try {
        // Falls back to the home directory when LOCALAPPDATA is unset.
        val dataDirectory = Path.of(
            System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"),
            "NorvelTicket",
        )
        Files.createDirectories(dataDirectory)
        // Single-instance lock: a second launch finds the file already locked.
        val lockFile = FileChannel.open(
            dataDirectory.resolve("desktop.lock"),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        // If tryLock throws, the channel is closed before rethrowing, and the outer catch then
        // shows the error dialog.
        val lock = try {
            lockFile.tryLock()
        } catch (error: Exception) {
            lockFile.close()
            throw error
        }
        // A null lock means another process holds it; background launches return silently.
        if (lock == null) {
            lockFile.close()
            if (!background) DesktopWindow.showAlreadyOpen()
            return
        }

        // The channel stays open until shutdown, because closing it releases the single-instance
        // lock.
        Runtime.getRuntime().addShutdownHook(Thread { lockFile.close() })
        DesktopWindow.open(background)
    } catch (error: Exception) {
        if (!background) {
            JOptionPane.showMessageDialog(
                null,
                "Norvel Ticket no pudo abrir su carpeta de configuración.",
                "Norvel Ticket",
                JOptionPane.ERROR_MESSAGE,
            )
        }
    }
}

private fun printViaSystemQueue(args: List<String>) {
    val model = args.firstOrNull()?.let { DigitalPosModels.models[it.uppercase()] }
    val width = args.getOrNull(1)?.toIntOrNull()
    // Queue names may contain spaces, so the arguments from the third onward are rejoined: "usb
    // dig-d300i 80 Cola Cocina" gives the queue "Cola Cocina".
    val queue = args.drop(2).joinToString(" ").trim()
    if (model == null || PrinterConnection.USB !in model.connections ||
        width == null || width !in model.paperWidthsMm || queue.isEmpty()
    ) {
        System.err.println("Uso: usb <modelo con USB> <ancho en mm> <nombre de la cola instalada>")
        exitProcess(2)
    }

    try {
        SystemPrinter.printTest(queue, model.id, width)
        println("Ticket enviado a la cola. Confirma la impresión en papel.")
    } catch (error: PrinterException) {
        System.err.println("No se pudo enviar el ticket: ${error.message}")
        exitProcess(1)
    }
}

private fun printViaLan(args: Array<String>) {
    val model = args.getOrNull(0)?.let { DigitalPosModels.models[it.uppercase()] }
    val host = args.getOrNull(1)?.trim()
    val port = args.getOrNull(2)?.toIntOrNull()
    // Exactly three arguments are required, the port must lie in 1..65535, and the model must list
    // LAN, so "DIG-E200I" is rejected.
    if (args.size != 3 || model == null || host.isNullOrEmpty() || port == null ||
        port !in 1..65_535 || PrinterConnection.LAN !in model.connections
    ) {
        System.err.println(
            "Uso: lan <modelo con LAN> <host> <puerto TCP configurado>",
        )
        exitProcess(2)
    }

    // ESC @ initializes the printer before the test text.
    val ticket = byteArrayOf(27, 64) + (
        "NORVEL - PRUEBA\n${model.id}\n\n\n"
        ).toByteArray(Charsets.US_ASCII)
    // Only IOException is caught, and the ticket always starts with the ESC @ bytes, so it is
    // never empty.
    try {
        LanPrinter(host, port).send(ticket)
        println("Ticket enviado. Confirma la impresión en papel.")
    } catch (error: IOException) {
        System.err.println("No se pudo enviar el ticket: ${error.message}")
        exitProcess(1)
    }
}
