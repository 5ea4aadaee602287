package com.calvero.printagent.desktop

import java.awt.Component
import java.awt.Container
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * A transparent vertical stack that puts a fixed gap between its children
 * and left-aligns every component added to it.
 */
class StackPanel(private val gap: Int) : JPanel() {
    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    override fun addImpl(component: Component, constraints: Any?, index: Int) {
        // Every component after the first is preceded by a gap.
        if (componentCount > 0) super.addImpl(Box.createVerticalStrut(gap), null, -1)
        // BoxLayout aligns children by alignmentX, so all must share LEFT_ALIGNMENT to line up on
        // the left.
        if (component is JComponent) component.alignmentX = Component.LEFT_ALIGNMENT
        super.addImpl(component, constraints, index)
    }

}
