package com.calvero.printagent.desktop

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JLabel

/** Badge: paints a rounded fill in its background colour, then draws the text. */
class BadgeLabel : JLabel("SIN CONECTAR") {
    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = background
            // Arc 12 rounds the corners. width-1 and height-1 keep the fill inside the bounds.
            g.fillRoundRect(0, 0, width - 1, height - 1, 12, 12)
        } finally {
            g.dispose()
        }
        // The text is painted after the fill so it sits on top.
        super.paintComponent(graphics)
    }
}
