package com.calvero.printagent.desktop

import java.awt.Frame
import java.awt.TrayIcon
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.JWindow
import javax.swing.Timer
import kotlin.jvm.internal.Ref

/**
 * With a tray icon, closing only hides the window. Without one, the window
 * is minimized while the agent, pairing or printing is busy; otherwise the
 * app closes.
 */
class WindowCloseListener(
    private val tray: Ref.ObjectRef<TrayIcon?>,
    private val frame: JFrame,
    private val agentBusy: Ref.BooleanRef,
    private val pairingBusy: Ref.BooleanRef,
    private val printing: Ref.BooleanRef,
    private val serviceAlert: Ref.ObjectRef<JWindow?>,
    private val updateTimer: Timer,
    private val uptimeTimer: Timer,
) : WindowAdapter() {
    override fun windowClosing(event: WindowEvent) {
        when {
            // The tray check comes first, so with a tray icon the window only hides, even while
            // work is busy.
            tray.element != null -> frame.isVisible = false
            // closeApp is reached only with no tray icon and none of the three busy flags set.
            agentBusy.element || pairingBusy.element || printing.element ->
                frame.state = Frame.ICONIFIED
            else -> DesktopWindow.closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
        }
    }
}
