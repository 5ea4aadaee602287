package com.calvero.printagent.desktop

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class WindowsSettingsTest {
    private val home = System.getProperty("user.home")
    private lateinit var folder: Path

    @BeforeEach
    fun pointHomeAtTemp() {
        System.setProperty("user.home", Files.createTempDirectory("settings").toString())
        folder = Path.of(System.getProperty("user.home"), "CalveroPrint")
    }

    @AfterEach
    fun restoreHome() {
        System.setProperty("user.home", home)
    }

    @Test
    fun `each environment saves and loads its own setup`() {
        assertNull(WindowsSettings.load(local = true))
        val local = SavedSetup(
            AgentLink("https://localhost:8443", "local"),
            listOf(FleetPrinter("Caja", "Caja", 58, "receipt", false, FleetPrinter.PAPER_WIDTH_DETECTED), FleetPrinter("Cocina", "Cocina", 80)),
            autoStart = false, site = LinkedSite("Cafetería", "Centro"),
        )
        val production = SavedSetup(AgentLink("https://pos.example", "prod"), listOf(FleetPrinter("Caja", "Caja", 80)), autoStart = true)
        WindowsSettings.save(local)
        WindowsSettings.save(production)
        assertEquals(local, WindowsSettings.load(local = true))
        assertEquals(production, WindowsSettings.load(local = false))
    }

    @Test
    fun `the older one-queue form loads, and an unreadable file throws`() {
        Files.createDirectories(folder)
        Files.writeString(folder.resolve("setup.json"), """{"origin":"https://pos.example","token":"t","queue":"Caja","width":58,"autoStart":true}""")
        val legacy = WindowsSettings.load(local = false)!!
        assertEquals(listOf(FleetPrinter.fromLegacyQueue("Caja", 58)), legacy.printers)
        assertEquals("Caja", legacy.primaryQueue)

        Files.writeString(folder.resolve("setup-local.json"), """{"origin":"https://localhost""")
        assertThrows<Exception> { WindowsSettings.load(local = true) }
    }
}
