package com.calvero.printagent.desktop

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout

/** Right-aligned flow layout that takes no space while the update button is hidden. */
class HeaderFlowLayout(private val update: DesktopWindow.PrintButton) : FlowLayout(RIGHT, 24, 8) {
    /**
     * FlowLayout would still report insets plus both 8px vertical gaps with nothing shown.
     * Returning 0x0 collapses the header fully.
     */
    override fun preferredLayoutSize(target: Container): Dimension =
        if (update.isVisible) super.preferredLayoutSize(target) else Dimension(0, 0)
}
