/*
 * Sends receipts to JVM print services and, on Windows, checks queue health in the background.
 * queueWarnings returns a cached map at once, while a daemon thread runs a PowerShell script. The
 * script's JSON rows are turned into per-queue warning texts by queueWarning and printerWarning.
 * Printing looks up a service by exact name and builds one page whose height follows the receipt
 * at the roll width. It then centers the ticket inside the imageable area the spooler validated.
 * detectPaperWidthMm reads a queue's default page and snaps it to a known roll width.
 */
package com.calvero.printagent.desktop

import com.squareup.moshi.Moshi
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.awt.print.PageFormat
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterException
import java.awt.print.PrinterJob
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.print.PrintService
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max

/** Prints receipts through JVM PrintServices and reports Windows queue problems. */
object SystemPrinter {
    /**
     * Set to true when a probe thread starts and reset when it ends, so at most one probe runs at
     * a time.
     */
    private val probingQueues = AtomicBoolean()
    /**
     * Written by the probe thread and read by any caller of queueWarnings. Volatile so a finished
     * probe's map becomes visible; it is replaced whole, never mutated.
     */
    @Volatile
    private var cachedQueueWarnings = emptyMap<String, String>()

    /**
     * Names are sorted alphabetically; the lookups below match these strings exactly.
     */
    fun queueNames(): List<String> =
        PrinterJob.lookupPrintServices().map(PrintService::getName).sorted()

    /** Returns the last probed warnings; on Windows starts a background refresh if none is running. */
    internal fun queueWarnings(): Map<String, String> {
        // The first call on Windows returns the empty map because the probe fills the cache
        // asynchronously. Later calls see the previous probe's result, and compareAndSet starts a
        // thread only when none is running.
        if (System.getProperty("os.name").startsWith("Windows", ignoreCase = true) &&
            probingQueues.compareAndSet(false, true)
        ) thread(isDaemon = true, name = "Calvero Windows printer health") {
            try {
                // Any exception from the probe yields an empty map, which clears earlier warnings
                // instead of keeping them.
                cachedQueueWarnings = runCatching(::readQueueWarnings).getOrDefault(emptyMap())
            } finally {
                // Reset in finally so a failed probe does not block later refreshes.
                probingQueues.set(false)
            }
        }
        return cachedQueueWarnings
    }

    /**
     * A queue counts as USB-missing only when presence could be read and its port maps to exactly
     * one USBPRINT instance that is not present. Only jobs named with the agent's title prefix add
     * job flags, and jobs with any bit of 0x1184 set are skipped. Returns only queues that have a
     * warning.
     */
    private fun readQueueWarnings(): Map<String, String> {
        // Reads printer status, USB presence and pending Calvero jobs as JSON via PowerShell.
        val script = """
            [Console]::OutputEncoding = [Text.Encoding]::UTF8
            ${"$"}printers = @(Get-Printer -ErrorAction Stop)
            ${"$"}present = ${"$"}null
            ${"$"}usbByPort = @{}
            try {
                ${"$"}present = @(Get-PnpDevice -PresentOnly -ErrorAction Stop |
                    Where-Object InstanceId -like 'USBPRINT\*' | ForEach-Object InstanceId)
                Get-ChildItem 'HKLM:\SYSTEM\CurrentControlSet\Enum\USBPRINT' -ErrorAction Stop |
                    Get-ChildItem -ErrorAction Stop | ForEach-Object {
                        ${"$"}port = (Get-ItemProperty -LiteralPath (${"$"}_.PSPath + '\Device Parameters') -ErrorAction SilentlyContinue).PortName
                        if (${"$"}port) {
                            ${"$"}instance = 'USBPRINT\' + ((${"$"}_.Name -split '\\')[-2..-1] -join '\')
                            ${"$"}usbByPort[${"$"}port] = @(${"$"}usbByPort[${"$"}port] | Where-Object { ${"$"}_ }) + ${"$"}instance
                        }
                    }
            } catch { ${"$"}present = ${"$"}null }
            ${"$"}rows = foreach (${"$"}printer in ${"$"}printers) {
                ${"$"}instances = @(${"$"}usbByPort[${"$"}printer.PortName] | Where-Object { ${"$"}_ })
                ${"$"}missing = ${"$"}null -ne ${"$"}present -and ${"$"}instances.Count -eq 1 -and ${"$"}instances[0] -notin ${"$"}present
                ${"$"}jobFlags = 0
                ${"$"}oldJob = ${"$"}false
                if (${"$"}printer.JobCount -gt 0) {
                    foreach (${"$"}job in @(Get-PrintJob -PrinterName ${"$"}printer.Name -ErrorAction SilentlyContinue)) {
                        if (${"$"}job.DocumentName -notlike 'Calvero - *') { continue }
                        ${"$"}jobStatus = [int]${"$"}job.JobStatus
                        if ((${"$"}jobStatus -band 0x1184) -ne 0) { continue }
                        ${"$"}jobFlags = ${"$"}jobFlags -bor ${"$"}jobStatus
                        if (${"$"}job.SubmittedTime -and ((Get-Date) - ${"$"}job.SubmittedTime).TotalSeconds -ge 45) {
                            ${"$"}oldJob = ${"$"}true
                        }
                    }
                }
                [pscustomobject]@{ Name = ${"$"}printer.Name; Flags = [int]${"$"}printer.PrinterStatus;
                    UsbMissing = ${"$"}missing; JobFlags = ${"$"}jobFlags; OldJob = ${"$"}oldJob }
            }
            ConvertTo-Json -InputObject @(${"$"}rows) -Compress
        """.trimIndent()
        // -EncodedCommand expects Base64 of the UTF-16LE script.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // Output goes to a temp file rather than a pipe, so the process cannot stall on a full
        // stdout buffer while waitFor blocks.
        val output = Files.createTempFile("calvero-printer-status-", ".json")
        try {
            val probe = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                "-WindowStyle", "Hidden", "-EncodedCommand", encoded)
                .redirectOutput(output.toFile())
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Waits at most 30 seconds; a hung PowerShell is killed and reported as no warnings,
            // as is a nonzero exit.
            if (!probe.waitFor(30, TimeUnit.SECONDS)) {
                probe.destroyForcibly()
                return emptyMap()
            }
            if (probe.exitValue() != 0) return emptyMap()
            // Strips a leading byte-order mark that the UTF-8 console output may carry before
            // parsing.
            val json = Files.readString(output).trimStart('\uFEFF').trim()
            // The script wraps rows in an array, so a single printer still parses as a List. Rows
            // without a string Name are dropped, and Moshi yields numbers as Double, hence
            // Number.toInt().
            return (printerStatusJson.fromJson(json) as? List<*>).orEmpty().mapNotNull { row ->
                val map = row as? Map<*, *> ?: return@mapNotNull null
                val name = map["Name"] as? String ?: return@mapNotNull null
                val flags = (map["Flags"] as? Number)?.toInt() ?: 0
                val jobFlags = (map["JobFlags"] as? Number)?.toInt() ?: 0
                // Only a literal true counts, so a JSON null for UsbMissing or OldJob is treated
                // as false; queues with no warning are left out of the map.
                queueWarning(flags, map["UsbMissing"] == true, jobFlags, map["OldJob"] == true)
                    ?.let { name to it }
            }.toMap()
        } finally {
            // Runs even on timeout or a parsing exception, so no temp file is left behind.
            Files.deleteIfExists(output)
        }
    }

    /**
     * Printer status warnings come first, then a missing USB device, job flags and
     * jobs waiting too long in the queue.
     */
    internal fun queueWarning(
        flags: Int,
        usbMissing: Boolean,
        jobFlags: Int,
        oldJob: Boolean,
    ): String? =
        printerWarning(flags) ?: when {
            // Order sets priority. Flags 0 with usbMissing and jobFlags 0x40 gives the USB text,
            // and jobFlags 0x401 reaches the attention case because neither 0x40 nor 0x20 is set.
            usbMissing -> "Windows no detecta la impresora USB. Enciéndela y revisa el cable."
            jobFlags and 0x40 != 0 -> "Windows informa que falta papel. Coloca un rollo y revisa la cola."
            jobFlags and 0x20 != 0 -> "Windows informa que la impresora está sin conexión. Revisa la alimentación y el cable."
            jobFlags and 0x403 != 0 -> "Un ticket requiere atención. Revisa el papel y la cola de Windows."
            // Reached only when no status bit, USB problem or job flag applies; the 45-second age
            // test is done in the script.
            oldJob -> "Un ticket lleva más de 45 segundos en la cola de Windows. Revisa la impresora y el papel."
            else -> null
        }

    /**
     * Parses into plain Lists, Maps, Strings, Numbers and Booleans, so rows are read by key
     * instead of through a typed class.
     */
    private val printerStatusJson = Moshi.Builder().build().adapter(Any::class.java)

    /** Maps Windows PrinterStatus bits to a warning. */
    internal fun printerWarning(flags: Int): String? = when {
        // Checked top to bottom, so when several bits are set the first match wins: flags 0x18
        // give the paper-out text, not the jam.
        flags and 0x10 != 0 -> "Sin papel. Coloca otro rollo."
        flags and 0x8 != 0 -> "Papel atascado. Retira el atasco y cierra la tapa."
        flags and 0x400000 != 0 -> "Tapa abierta. Cierra la tapa de la impresora."
        // Either bit gives the same no-connection text.
        flags and 0x80 != 0 || flags and 0x1000 != 0 ->
            "Sin conexión. Enciende la impresora y revisa el cable."
        flags and 0x1 != 0 -> "Cola pausada. Reanúdala en la cola de Windows."
        flags and 0x40 != 0 -> "Problema con el papel. Revisa el rollo y la tapa."
        flags and 0x2 != 0 || flags and 0x100000 != 0 ->
            "Windows informa un error. Revisa la impresora y su cola."
        else -> null
    }

    /**
     * Returns null when no service has exactly this name, when reading the default page throws, or
     * when the width is more than 12 mm from every known roll.
     */
    fun detectPaperWidthMm(queueName: String): Int? {
        val service = PrinterJob.lookupPrintServices().firstOrNull { it.name == queueName }
            ?: return null
        return try {
            val job = PrinterJob.getPrinterJob()
            job.printService = service
            // Snap the default page width to the nearest known roll width, if close enough.
            val width = (job.defaultPage().paper.width * 25.4 / 72.0).toInt()
            listOf(58, 70, 80)
                .minByOrNull { abs(it - width) }
                ?.takeIf { abs(it - width) <= 12 }
        } catch (_: Exception) {
            null
        }
    }

    fun printTest(queueName: String, modelId: String, paperWidthMm: Int) {
        val img = BufferedImage(384, 100, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        try {
            // The white fill comes first because a new TYPE_INT_RGB image starts black.
            g.color = Color.WHITE
            g.fillRect(0, 0, img.width, img.height)
            g.color = Color.BLACK
            g.font = Font("Monospaced", Font.BOLD, 24)
            g.drawString("CALVERO - PRUEBA", 12, 34)
            g.font = Font("Monospaced", Font.PLAIN, 18)
            // Only the first 30 characters of the model id are drawn.
            g.drawString(modelId.take(30), 12, 68)
        } finally {
            // Releases the graphics context even if drawing throws.
            g.dispose()
        }
        // Both job titles share the prefix the health script matches, so test and receipt jobs
        // both count toward queue warnings.
        printReceipt(queueName, paperWidthMm, Receipt.fromImage(img), "Calvero - prueba")
    }

    internal fun printReceipt(queue: String, width: Int, receipt: Receipt) =
        printReceipt(queue, width, receipt, "Calvero - ticket")

    private fun printReceipt(queue: String, width: Int, receipt: Receipt, title: String) {
        // Throws PrinterException when no service has exactly this name.
        val service = PrinterJob.lookupPrintServices().firstOrNull { it.name == queue }
            ?: throw PrinterException("No se encontró la cola «$queue»")
        val job = PrinterJob.getPrinterJob()
        job.printService = service
        job.jobName = title
        // A 4 mm margin on each side, about 11.34 points.
        val margin = 4.points
        // For an 80 mm roll, 226.77 minus 22.68 is 204.09, truncated to 204 points of ticket
        // width.
        val imageableWidth = (width.points - 2 * margin).toInt()
        // Page height follows the receipt at this width plus 8 points of slack, so the whole
        // ticket fits on one continuous page.
        val imageableHeight = receipt.height(imageableWidth) + 8
        val format = PageFormat().apply {
            paper = Paper().apply {
                setSize(width.points, imageableHeight + 2 * margin)
                setImageableArea(margin, margin, imageableWidth.toDouble(), imageableHeight.toDouble())
            }
        }
        // The spooler may shrink or move the imageable area, so the printable re-derives its
        // bounds from the validated format rather than from the request.
        val validFormat = job.validatePage(format)
        job.setPrintable(Printable { g, pf, pageIndex ->
            if (pageIndex != 0) return@Printable Printable.NO_SUCH_PAGE
            // Only page 0 exists, since the receipt is printed as a single page.
            val (x, bounded) = centeredTicketBounds(pf.width, pf.imageableX, pf.imageableWidth, imageableWidth)
            if (bounded <= 0 || receipt.height(bounded) > pf.imageableHeight) {
                // Refuse the page rather than clip the ticket.
                throw PrinterException("El formato del rollo en la cola no admite este ticket centrado")
            }
            receipt.draw(g as Graphics2D, x, pf.imageableY.toInt(), bounded)
            Printable.PAGE_EXISTS
        }, validFormat)
        job.print()   // throws PrinterException when the spooler rejects the job
    }

    /** Centers the ticket on the paper, keeping the larger spooler margin on both sides. Returns (x, width). */
    internal fun centeredTicketBounds(
        paperWidth: Double,
        imageableX: Double,
        imageableWidth: Double,
        requestedWidth: Int,
    ): Pair<Int, Int> {
        // Takes the larger of the left and right spooler margins, rounded up and never negative,
        // and applies it to both sides.
        val margin = ceil(max(0.0, max(imageableX, paperWidth - (imageableX + imageableWidth)))).toInt()
        // Paper 226.77, imageableX 11.34 and imageableWidth 204 leave a right margin of 11.43,
        // rounded up to 12. The width becomes min(204, 226 − 24) = 202, and x becomes floor(24.77
        // / 2) = 12.
        val width = minOf(requestedWidth, floor(paperWidth).toInt() - 2 * margin).coerceAtLeast(0)
        val x = floor((paperWidth - width) / 2).toInt()
        return x to width
    }

    /**
     * 25.4 mm and 72 points each make one inch.
     */
    private fun points(mm: Int) = mm * 72.0 / 25.4
    private val Int.points get() = points(this)
}
