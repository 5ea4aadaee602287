/*
 * Paints a small downward chevron icon as one antialiased, round-capped polyline in the window's
 * muted colour, drawing on a copy of the graphics context.
 */
package com.calvero.printagent.desktop

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

class ArrowIcon : Icon {
    override fun getIconWidth() = 12
    override fun getIconHeight() = 8

    override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        // Hints, colour and stroke are set on a copy, so disposing it leaves the caller's Graphics
        // unchanged.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = DesktopWindow.muted
            g2.stroke = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            // The points (1,2), (6,6) and (11,2) from the origin form a V inside the 12 by 8 box,
            // with its tip at the bottom.
            g2.drawPolyline(
                intArrayOf(x + 1, x + 6, x + 11),
                intArrayOf(y + 2, y + 6, y + 2),
                3
            )
        } finally {
            g2.dispose()
        }
    }
}
