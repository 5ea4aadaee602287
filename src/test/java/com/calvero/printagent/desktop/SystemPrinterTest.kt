package com.calvero.printagent.desktop

import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SystemPrinterTest {
    @Test
    fun `queue warnings follow their priority`() {
        assertEquals("Sin papel. Coloca otro rollo.", SystemPrinter.queueWarning(0x10 or 0x1, true, 0x40, true))
        assertTrue(SystemPrinter.queueWarning(0, true, 0x40, true)!!.startsWith("Windows no detecta la impresora USB"))
        assertTrue(SystemPrinter.queueWarning(0, false, 0x40 or 0x20, true)!!.contains("falta papel"))
        assertTrue(SystemPrinter.queueWarning(0, false, 0, true)!!.contains("más de 45 segundos"))
        assertNull(SystemPrinter.queueWarning(0, false, 0x4, false))
    }

    @Test
    fun `the ticket is centred inside the larger driver margin`() {
        assertEquals(17 to 192, SystemPrinter.centeredTicketBounds(226.8, 10.0, 200.0, 204))
        assertEquals(0, SystemPrinter.centeredTicketBounds(100.0, 60.0, 40.0, 204).second)
    }

    @Test
    fun `a receipt is its first readable image, else its text lines`() {
        val image = Receipt.from(listOf(
            mapOf("type" to "text", "value" to "ignorado"),
            mapOf("type" to "png", "value" to "data:image/png;base64,AAAA"),
            mapOf("type" to "IMAGE", "value" to png(10, 5)),
        ))
        assertEquals(40, image.height(80))
        val text = Receipt.from(listOf(mapOf("value" to "a\nb", "height" to "double"), mapOf("type" to "separator"), "x"))
        assertEquals(18 + 18 + 13, text.height(200))
        listOf(null, emptyList<Any>(), listOf(mapOf("value" to " ")), listOf(mapOf("type" to "qr", "value" to "x")))
            .forEach { assertThrows<IllegalArgumentException> { Receipt.from(it) } }
    }

    private fun png(width: Int, height: Int): String {
        val bytes = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", bytes)
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray())
    }
}
