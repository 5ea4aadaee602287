package com.calvero.printagent.desktop

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.plaf.basic.BasicComboBoxUI
import javax.swing.plaf.basic.ComboPopup

/**
 * Combo box look: a flat button with an [ArrowIcon] chevron, no background
 * behind the current value, and a popup with a line border and inner padding.
 */
class PrintSelectComboBoxUI : BasicComboBoxUI() {
    /**
     * Transparent, borderless and unfocusable, so only the chevron shows and the button never
     * takes focus.
     */
    override fun createArrowButton(): JButton = JButton().apply {
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusable = false
        // The fixed 30x36 preferred size sets the width of the arrow area.
        preferredSize = Dimension(30, 36)
        icon = ArrowIcon()
    }

    override fun paintCurrentValueBackground(g: Graphics, bounds: Rectangle, hasFocus: Boolean) {
        // no background is painted behind the current value
    }

    override fun createPopup(): ComboPopup {
        // BasicComboBoxUI returns a BasicComboPopup, which is a JPopupMenu and so a JComponent.
        // The line border sits outside 4px of padding.
        val popup = super.createPopup()
        (popup as JComponent).border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(DesktopWindow.borderColor),
            BorderFactory.createEmptyBorder(4, 4, 4, 4),
        )
        return popup
    }
}
