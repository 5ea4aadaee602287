/*
 * Restyles a Swing scroll bar through the basic UI's factory and paint hooks. Both arrow buttons
 * come from one helper, so neither end reserves room. The thumb painter picks its fill from the
 * inherited drag and rollover flags.
 */
package com.calvero.printagent.desktop

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicScrollBarUI

/**
 * Scrollbar with hidden arrow buttons, a white track and a rounded thumb
 * inset by 3px on each side, whose colour follows the drag and hover state.
 */
class CalveroScrollBarUI : BasicScrollBarUI() {
    override fun createDecreaseButton(orientation: Int): JButton = hiddenArrow()
    override fun createIncreaseButton(orientation: Int): JButton = hiddenArrow()

    /**
     * Each call builds a new button because each end of the bar owns its own component. Zero
     * preferred, minimum and maximum sizes stop the layout from reserving space.
     */
    private fun hiddenArrow(): JButton = JButton().apply {
        preferredSize = Dimension(0, 0)
        minimumSize = preferredSize
        maximumSize = preferredSize
        isVisible = false
    }

    override fun paintTrack(g: Graphics, c: JComponent, bounds: Rectangle) {
        g.color = Color.WHITE
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height)
    }

    override fun paintThumb(g: Graphics, c: JComponent, bounds: Rectangle) {
        // An empty thumb or a disabled bar draws nothing, so only the white track shows.
        if (bounds.isEmpty || !c.isEnabled) return
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Dragging is checked first, so it wins over hover.
            g2.color = when {
                isDragging -> Color(0x879719) // #879719
                isThumbRollover -> Color(0xA5B542) // #A5B542
                else -> Color(0xCDD5B7) // #CDD5B7
            }
            // For example, a 12x100 thumb becomes a 6x96 rounded rectangle at (x+3, y+2). For
            // bounds 4px tall or less, the height is held at 1.
            g2.fillRoundRect(bounds.x + 3, bounds.y + 2, bounds.width - 6, (bounds.height - 4).coerceAtLeast(1), 8, 8)
        } finally {
            g2.dispose()
        }
    }
}
