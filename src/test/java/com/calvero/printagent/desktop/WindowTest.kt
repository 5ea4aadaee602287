package com.calvero.printagent.desktop

import java.awt.Frame
import java.awt.event.WindowEvent
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class WindowTest {
    private fun buttons(component: java.awt.Component): List<AbstractButton> =
        listOfNotNull(component as? AbstractButton) +
            ((component as? java.awt.Container)?.components.orEmpty().flatMap { buttons(it) })

    @Test
    fun `the window opens with its four sections and closes when idle`() {
        System.setProperty("user.home", Files.createTempDirectory("window").toString())
        System.setProperty("calvero.updates.url", "${PosStub.origin}/print")
        DesktopWindow.open(false)
        var frame: JFrame? = null
        val deadline = System.currentTimeMillis() + 10_000
        while (frame == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(200)
            SwingUtilities.invokeAndWait { frame = Frame.getFrames().filterIsInstance<JFrame>().firstOrNull { it.isVisible } }
        }
        assertNotNull(frame)
        SwingUtilities.invokeAndWait {
            val navigation = buttons(frame!!.contentPane).filter { (it as JComponent).getClientProperty("navigation") == true }
            assertEquals(listOf("Conexión", "Impresora", "Cola", "Preferencias"), navigation.map { it.text })
            navigation.forEach { assertNotNull(it.icon) }
            frame!!.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING))
            assertFalse(frame!!.isDisplayable)
        }
    }
}
