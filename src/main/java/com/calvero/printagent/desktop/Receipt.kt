/*
 * Turns a list of line maps into printable rows or a single image, then paints them into a
 * Graphics2D at a given width. from first looks for a decodable image line; if one exists, the
 * whole receipt is that image, thresholded to black and white, and all text lines are ignored.
 * Otherwise text and separator lines become one Part per physical row, and height predicts the
 * same vertical advance that draw uses.
 */
package com.calvero.printagent.desktop

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO

class Receipt private constructor(
    private val parts: List<Part>
) {
    /**
     * Text rows take font size plus 4 (13 for 9 pt, 18 for 14 pt), while images keep their aspect
     * ratio at the given width, so 200x100 at width 384 gives 192, never less than 1.
     */
    fun height(width: Int): Int =
        parts.sumOf { part ->
            if (part.image == null) {
                part.font.size + 4
            } else {
                val image = part.image
                (image.height.toDouble() / image.width * width).toInt().coerceAtLeast(1)
            }
        }

    /**
     * The cursor advances exactly as height computes, and the last text font stays set on the
     * passed graphics.
     */
    fun draw(graphics: Graphics2D, x: Int, y: Int, width: Int) {
        var cursor = y
        for (part in parts) {
            val image = part.image
            if (image != null) {
                val height = (image.height.toDouble() / image.width * width).toInt().coerceAtLeast(1)
                // Scaling runs on a copy so the nearest-neighbour hint, which keeps thresholded
                // pixels sharp, does not stay on the caller's context.
                val painter = graphics.create() as Graphics2D
                try {
                    painter.setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
                    )
                    painter.drawImage(image, x, cursor, width, height, null)
                } finally {
                    painter.dispose()
                }
                cursor += height
            } else {
                graphics.font = part.font
                val textWidth = graphics.fontMetrics.stringWidth(part.text)
                // With width 384 and text 100 wide, center gives 142, while text wider than width
                // would give a negative offset, so it is clamped to start at the left edge.
                val logicalX = when (part.align) {
                    "center" -> (width - textWidth) / 2
                    "right" -> width - textWidth
                    else -> 0
                }.coerceAtLeast(0)
                // drawString places text on its baseline, so adding ascent keeps the glyphs inside
                // their row.
                graphics.drawString(part.text, x + logicalX, cursor + graphics.fontMetrics.ascent)
                cursor += part.font.size + 4
            }
        }
    }

    private data class Part(
        val image: BufferedImage?,
        val text: String,
        val align: String,
        val font: Font
    )

    companion object {
        private val imageTypes = setOf("image", "raster", "png", "jpeg", "jpg")
        fun fromImage(image: BufferedImage): Receipt =
            Receipt(listOf(Part(thermalMonochrome(image), "", "left", Font(Font.MONOSPACED, Font.PLAIN, 9))))

        // Flattens the source onto white, then thresholds it to 1-bit black and white.
        internal fun thermalMonochrome(source: BufferedImage): BufferedImage {
            // TYPE_INT_RGB has no alpha, so transparent source areas come out white.
            val white = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
                .also { image ->
                    val graphics = image.createGraphics()
                    try {
                        graphics.color = Color.WHITE
                        graphics.fillRect(0, 0, image.width, image.height)
                        graphics.drawImage(source, 0, 0, null)
                    } finally {
                        graphics.dispose()
                    }
                }
            val bitmap = BufferedImage(white.width, white.height, BufferedImage.TYPE_BYTE_BINARY)
            // Rows are read, thresholded and written back one at a time through this reused
            // buffer.
            val pixels = IntArray(white.width)
            repeat(white.height) { y ->
                white.getRGB(0, y, white.width, 1, pixels, 0, white.width)
                pixels.indices.forEach { x ->
                    val rgb = pixels[x]
                    val red = rgb ushr 16 and 255
                    val green = rgb ushr 8 and 255
                    val blue = rgb and 255
                    // These are integer luma weights, so pure red (255,0,0) gives 76 and turns
                    // black, while gray 200 stays white.
                    val luminance = (red * 299 + green * 587 + blue * 114) / 1_000
                    pixels[x] = (if (luminance < 180) Color.BLACK else Color.WHITE).rgb
                }
                bitmap.setRGB(0, y, white.width, 1, pixels, 0, white.width)
            }
            return bitmap
        }

        /**
         * It throws IllegalArgumentException unless content is a list of 1 to 500 entries, and
         * entries that are not maps are silently dropped.
         */
        fun from(content: Any?): Receipt {
            val lines = content as? List<*> ?: throw IllegalArgumentException("Ticket sin contenido")
            require(lines.isNotEmpty() && lines.size <= 500)
            val objects = lines.mapNotNull { it as? Map<*, *> }
            // The first image line that decodes wins, while bad or oversized images fall through
            // to later lines and then to text.
            objects.firstNotNullOfOrNull { line ->
                val type = lineType(line)
                if (type !in imageTypes) return@firstNotNullOfOrNull null
                val value = line["value"] as? String ?: return@firstNotNullOfOrNull null
                try {
                    decodeImage(value)
                } catch (_: IllegalArgumentException) {
                    null
                } catch (_: IOException) {
                    null
                }
            }?.let { return fromImage(it) }

            val parts = objects.flatMap { line ->
                when (val type = lineType(line)) {
                    "text", "separator" -> {
                        val rawText = line["value"] as? String ?: ""
                        // A blank separator becomes 32 dashes and is always centered.
                        val text = if (type == "separator" && rawText.isBlank()) "-".repeat(32) else rawText
                        require(text.length <= 10_000) { "Línea de respaldo demasiado larga" }
                        val align = if (type == "separator") "center" else line["align"] as? String ?: "left"
                        val font = Font(
                            Font.MONOSPACED,
                            if (line["bold"] == true) Font.BOLD else Font.PLAIN,
                            if (line["height"] == "double") 14 else 9
                        )
                        // Preserve literal physical newlines as separate rendered rows.
                        text.lines().map { Part(null, it, align, font) }
                    }
                    else -> emptyList()
                }
            }
            require(parts.any { it.text.isNotBlank() }) { "Ticket sin imagen ni texto imprimible" }
            return Receipt(parts)
        }

        /**
         * A missing or blank type counts as text, and matching ignores case and surrounding
         * spaces.
         */
        private fun lineType(line: Map<*, *>): String =
            (line["type"] as? String)?.trim()?.lowercase().orEmpty().ifEmpty { "text" }

        private fun decodeImage(value: String): BufferedImage? {
            require(value.length <= 8_000_000)
            // It accepts a data URL, using only what follows base64, or a bare Base64 string, and
            // bad input throws IllegalArgumentException, which from catches.
            val bytes = Base64.getDecoder().decode(value.substringAfter("base64,", value))
            ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
                val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return null
                try {
                    reader.input = input
                    // Width and height come from the header, so the pixel cap is checked before
                    // any decoding.
                    require(reader.getWidth(0).toLong() * reader.getHeight(0) <= 16_000_000)
                    return reader.read(0)
                } finally {
                    reader.dispose()
                }
            }
        }
    }
}
