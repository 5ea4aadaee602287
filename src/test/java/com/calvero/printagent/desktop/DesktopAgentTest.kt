package com.calvero.printagent.desktop

import com.squareup.moshi.Moshi
import java.awt.image.BufferedImage
import java.awt.print.PrinterException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DesktopAgentTest {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    @Test
    fun `agent links, prints a text and an image ticket on the queue and reports them`() {
        val link = AgentLink.parse(PosStub.code("1", "local"))
        val image = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", it) }
        val ids = listOf(
            """{"content":[{"value":"Mesa 3","bold":true},{"value":"Café x2"}],"paperWidthMm":80}""",
            """{"content":[{"type":"image","value":"${Base64.getEncoder().encodeToString(image.toByteArray())}"}]}""",
        ).map { (json.fromJson(PosStub.call("POST", "/admin/tickets?site=1", it)) as Map<*, *>)["jobId"] as String }
        val results = mutableMapOf<String, String>()
        var site: LinkedSite? = null
        val deadline = System.currentTimeMillis() + 60_000
        DesktopAgent(
            link, listOf(FleetPrinter("Ticket80", "Ticket80", 80)),
            dataDirectory = Files.createTempDirectory("jobs"),
            showResult = { id, outcome, _ -> results[id] = outcome },
            waitForPoll = { Thread.sleep(300) },
        ).run(active = { !results.keys.containsAll(ids) && System.currentTimeMillis() < deadline }, linked = { site = it }, report = {})

        assertEquals(LinkedSite("Cafetería Demo", "Sede Centro"), site)
        assertEquals(ids.associateWith { "printed" }, results.filterKeys { it in ids })
        val reported = (json.fromJson(PosStub.call("GET", "/admin/jobs?site=1")) as List<*>).map { it as Map<*, *> }
        assertEquals(ids.map { "printed" }, ids.map { id -> reported.first { it["jobId"] == id }["status"] })
    }

    private class Backend(private val jobs: Map<String, Map<String, Any?>>, private val claimError: IOException? = null) : PrintBackend {
        val statuses = linkedMapOf<String, String>()
        var printerOk: Boolean? = null

        override fun claim(): Map<*, *> {
            claimError?.let { throw it }
            return mapOf("companyId" to 10.0, "locationId" to 1.0)
        }

        override fun pending(printerOk: Boolean, queuesPaused: Boolean, printers: List<Map<String, Any>>?): List<String> {
            this.printerOk = printerOk
            return jobs.keys.filter { it !in statuses }
        }

        override fun job(id: String) = jobs.getValue(id)

        override fun status(id: String, state: String, message: String) {
            statuses[id] = state
        }
    }

    private fun job(id: String, payload: Map<String, Any?>, kind: String? = null, location: Double = 1.0, jobId: Any = id) = id to mapOf(
        "jobId" to jobId, "companyId" to 10.0, "locationId" to location, "status" to "pending", "kind" to kind,
        "payload" to mapOf("content" to listOf(mapOf("value" to "Ticket $id"))) + payload,
    )

    private val fleet = listOf(
        FleetPrinter("Cocina", "Cocina", 80, enabledFormatsCsv = "comanda"),
        FleetPrinter("Caja", "Caja", 58, enabledFormatsCsv = "receipt,account"),
    )

    private fun run(backend: Backend, available: (String) -> Boolean = { true }, cancel: Set<String> = emptySet(), print: (String, Int, Receipt) -> Unit = { _, _, _ -> }): List<String> {
        val reports = mutableListOf<String>()
        var passes = 0
        DesktopAgent(
            AgentLink("https://pos.example", "token"), fleet, backend, available, print,
            Files.createTempDirectory("jobs"), cancelRequested = { it in cancel },
            readPrinterWarnings = { emptyMap() }, waitForPoll = { passes++ },
        ).run(active = { passes < 2 }, report = { reports += it })
        return reports
    }

    @Test
    fun `jobs are routed by target printer and format, and every outcome is reported`() {
        val printed = mutableListOf<String>()
        val backend = Backend(mapOf(
            job("1", mapOf("paperWidthMm" to 80.0), kind = "receipt", jobId = 1.0),
            job("2", mapOf("targetPrinterId" to "Cocina", "paperWidthMm" to 76.0)),
            job("3", mapOf("targetPrinterId" to "Barra")),
            job("4", mapOf("printerMac" to "AA:BB:CC:DD:EE:FF")),
            job("5", mapOf("content" to listOf(mapOf("type" to "image", "value" to "bm90IGFuIGltYWdl")))),
            job("6", emptyMap()),
            job("7", mapOf("kind" to "fallo")),
            job("8", emptyMap()).let { (id, details) -> id to details - "payload" },
            job("9", emptyMap(), location = 2.0),
        ))
        val reports = run(backend, cancel = setOf("6")) { queue, width, _ ->
            if (queue == "Cocina" && printed.any { it.startsWith("Cocina") }) throw PrinterException("atasco")
            printed += "$queue $width"
        }
        assertEquals(listOf("Caja 80", "Cocina 80"), printed)
        assertEquals(
            mapOf("1" to "printed", "2" to "printed", "3" to "failed", "4" to "failed", "5" to "failed", "6" to "cancelled", "7" to "failed", "8" to "failed"),
            backend.statuses,
        )
        assertTrue(reports.any { it.startsWith("Revisar impresora · Cocina") })
        assertTrue(reports.contains("Trabajo de otra sede o ID inválido"))
    }

    @Test
    fun `a missing queue holds its tickets, and a refused link ends the agent`() {
        val backend = Backend(mapOf(job("1", mapOf("targetPrinterId" to "Cocina"))))
        val reports = run(backend, available = { it == "Caja" })
        assertTrue(backend.statuses.isEmpty())
        assertEquals(true, backend.printerOk)
        assertTrue(reports.last().startsWith("Revisar impresora · Cocina: No aparece en Windows"), reports.last())

        assertTrue(run(Backend(emptyMap(), AgentHttpException(503))).first().startsWith("Calvero no está respondiendo"))
        val refused = assertThrows<IllegalStateException> { run(Backend(emptyMap(), AgentHttpException(401))) }
        assertTrue(refused.message!!.startsWith("Calvero rechazó la vinculación"))
    }
}
