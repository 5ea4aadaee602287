package com.calvero.printagent.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.JWindow
import kotlin.jvm.internal.Ref

internal object DesktopWindow {
    private val ink = Color(0x111315)
    private val muted = Color(0x64748B)
    private val borderColor = Color(0xE2E8F0)

    private fun refreshFleetList(
        fleetEntries: DefaultListModel<String>,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
    ) {
        // Rebuilt from scratch on every call, and inactive printers are not listed.
        fleetEntries.clear()
        configuredFleet.element
            .filter { it.active }
            .forEach { printer ->
                fleetEntries.addElement("${printer.name} · ${printer.paperWidthMm} mm")
            }
    }

    /// Devuelve la impresora seleccionada en el combo, o null si no hay cola
    /// o ancho para registrarla. Si se detecta el ancho de papel, gana el
    /// detectado y el combo se actualiza para reflejarlo.
    private fun fleetFromSelection(
        queues: PrintSelect<String>,
        width: PrintSelect<Int>,
    ): FleetPrinter? {
        val queueName = queues.selectedItem as? String ?: return null
        val detected = SystemPrinter.detectPaperWidthMm(queueName)
        // A detected paper width overrides the combo. If neither is available, there is no entry
        // to register.
        val paperWidthMm = detected
            ?: (width.selectedItem as? Int)
            ?: return null
        // Keeps the combo in step with the width that will actually be saved.
        if (detected != null) width.selectedItem = detected
        return FleetPrinter(
            id = queueName,
            name = queueName,
            paperWidthMm = paperWidthMm,
            source = if (detected != null) "detected" else "manual",
        )
    }

    private fun mergeFleetEntry(
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        fleetEntries: DefaultListModel<String>,
        entry: FleetPrinter,
    ) {
        // Dropping any entry with the same id first means the new entry replaces it and moves to
        // the end.
        val current = configuredFleet.element.filter { it.id != entry.id }
        // The list is capped at 20 entries, counted from the front.
        configuredFleet.element = (current + entry).take(20).toMutableList()
        refreshFleetList(fleetEntries, configuredFleet)
    }

    /// Flota a registrar: la impresora seleccionada en el combo se agrega a la
    /// lista guardada si todavía no está; si ninguna está activa, se registra
    /// solo la seleccionada.
    private fun fleetForAgent(
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        queues: PrintSelect<String>,
        width: PrintSelect<Int>,
        fleetEntries: DefaultListModel<String>,
    ): List<FleetPrinter> {
        val selected = fleetFromSelection(queues, width)
        // An existing entry with the same id is left as it is, so its saved fields are not
        // replaced by the current selection.
        if (selected != null && configuredFleet.element.none { it.id == selected.id }) {
            mergeFleetEntry(configuredFleet, fleetEntries, selected)
        }
        val saved = configuredFleet.element.filter { it.active }
        // Saved active printers take priority. The selection is used alone only when none of them
        // is active.
        return when {
            saved.isNotEmpty() -> saved
            selected != null -> listOf(selected)
            else -> emptyList()
        }
    }

    private fun showCodeEntry(
        selectConnection: Ref.ObjectRef<() -> Unit>,
        codeActions: JPanel,
        codeHint: JLabel,
        config: JPasswordField,
    ) {
        selectConnection.element()
        codeActions.isVisible = true
        codeHint.isVisible = true
        config.requestFocusInWindow()
    }

    private fun updateActions(
        loadingSetup: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        config: JPasswordField,
        queues: PrintSelect<String>,
        saved: Ref.ObjectRef<SavedSetup?>,
        environment: PrintSelect<String>,
        changingAutoStart: Ref.BooleanRef,
        webLogin: PrintButton,
        localMode: Ref.BooleanRef,
        browserUnavailable: Ref.BooleanRef,
        pairingProgress: JLabel,
        start: PrintButton,
        pause: PrintButton,
        running: AtomicBoolean,
        linkedThisRun: Ref.BooleanRef,
        stop: PrintButton,
        changePrinter: PrintButton,
        useCode: PrintButton,
        codeActions: JPanel,
        pasteCode: PrintButton,
        refresh: PrintButton,
        findPrinters: PrintButton,
        addFleetPrinter: PrintButton,
        removeFleetPrinter: PrintButton,
        width: PrintSelect<Int>,
        testPrint: PrintButton,
        testHint: JLabel,
        openPos: PrintButton,
        autoStart: JCheckBox,
        cancelTicket: PrintButton,
        queuesPaused: AtomicBoolean,
        queueList: JList<String>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>,
    ) {
        // Idle means that no load, agent, print or pairing work is in progress.
        val idle = !loadingSetup.element && !agentBusy.element && !printing.element && !pairingBusy.element
        // Checks only the length, so the typed code is never read as text here.
        val hasCode = config.document.length > 0
        val hasQueue = queues.selectedItem != null
        val readyToLink = saved.element != null || hasCode
        environment.isEnabled = idle && !changingAutoStart.element
        webLogin.isVisible = !localMode.element &&
            !agentBusy.element &&
            !pairingBusy.element &&
            !readyToLink &&
            !browserUnavailable.element
        webLogin.isEnabled = idle
        pairingProgress.isVisible = pairingBusy.element
        start.isVisible = !agentBusy.element && !pairingBusy.element && readyToLink
        start.isEnabled = idle && !changingAutoStart.element && hasQueue
        pause.isEnabled = running.get() && linkedThisRun.element
        refreshQueueActions(
            cancelTicket = cancelTicket,
            running = running,
            queuesPaused = queuesPaused,
            queueList = queueList,
            pendingJobs = pendingJobs,
            clearRecent = clearRecent,
            recentJobs = recentJobs,
        )
        stop.isVisible = agentBusy.element
        stop.isEnabled = running.get()
        changePrinter.isVisible = agentBusy.element
        changePrinter.isEnabled = running.get() && !printing.element
        // Hidden once the code entry panel is showing.
        useCode.isVisible = !agentBusy.element && !pairingBusy.element && !codeActions.isVisible
        listOf(useCode, config, pasteCode, refresh, findPrinters, queues, addFleetPrinter, removeFleetPrinter).forEach {
            it.isEnabled = idle
        }
        width.isEnabled = idle && hasQueue
        val linked = saved.element != null || linkedThisRun.element
        testPrint.isEnabled = !loadingSetup.element &&
            !pairingBusy.element &&
            !printing.element &&
            hasQueue &&
            linked &&
            (!agentBusy.element || running.get())
        testHint.setText(
            when {
                !linked -> "Vincula una sede para habilitar la prueba."
                !hasQueue -> "Selecciona una impresora para habilitar la prueba."
                else -> "Comprueba que el ticket salga correctamente."
            },
        )
        openPos.setText(if (localMode.element) "Abrir POS local" else "Abrir POS de producción")
        openPos.isEnabled = !loadingSetup.element && !pairingBusy.element
        // Auto-start needs a saved setup, the non-local mode and platform support. While the agent
        // is busy, it also needs a link made in this run.
        autoStart.isEnabled = !loadingSetup.element &&
            !changingAutoStart.element &&
            !pairingBusy.element &&
            !localMode.element &&
            saved.element != null &&
            (!agentBusy.element || linkedThisRun.element) &&
            WindowsSettings.canAutoStart
    }

    private fun closeApp(
        serviceAlert: Ref.ObjectRef<JWindow?>,
        updateTimer: javax.swing.Timer,
        uptimeTimer: javax.swing.Timer,
        tray: Ref.ObjectRef<TrayIcon?>,
        frame: JFrame,
    ) {
        // Disposes the alert and stops both timers before the frame is disposed. The tray icon is
        // removed so it does not stay in the system tray.
        serviceAlert.element?.dispose()
        updateTimer.stop()
        uptimeTimer.stop()
        tray.element?.let(SystemTray.getSystemTray()::remove)
        frame.dispose()
    }

    private fun reveal(
        frame: JFrame,
        firstReveal: Ref.BooleanRef,
    ) {
        // The first reveal always maximizes. Later reveals only un-minimize and keep the size the
        // user left.
        frame.extendedState = if (firstReveal.element) {
            Frame.MAXIMIZED_BOTH
        } else {
            // Clears only the ICONIFIED bit and keeps the other state bits, so a window minimized
            // while maximized comes back maximized. For example, MAXIMIZED_BOTH plus ICONIFIED (6
            // or 1 = 7) becomes 6.
            frame.extendedState and Frame.ICONIFIED.inv()
        }
        firstReveal.element = false
        frame.isVisible = true
        frame.toFront()
    }

    private fun showStatus(
        status: JTextArea,
        badge: JLabel,
        tray: Ref.ObjectRef<TrayIcon?>,
        message: String,
        badgeText: String,
        tone: Color = borderColor,
    ) {
        status.text = message
        status.toolTipText = message
        badge.text = badgeText
        // The online badge always uses fixed green colors and ignores the tone argument. It
        // matches this exact text only.
        val online = badgeText == "EN LÍNEA"
        badge.background = if (online) Color(0xDCFCE7) else tone
        badge.foreground = if (online) Color(0x166534) else ink
        tray.element?.setToolTip("Calvero Print · $badgeText")
    }

    private fun showServiceAlert(
        serviceAlert: Ref.ObjectRef<JWindow?>,
        frame: JFrame,
        firstReveal: Ref.BooleanRef,
        title: String,
        detail: String,
    ) {
        // Only one alert exists at a time, so any earlier one is disposed before the new one is
        // built.
        serviceAlert.element?.dispose()
        val alert = JWindow().apply {
            // Not focusable, so the alert never takes keyboard focus from the app in use.
            // Always-on-top keeps it visible over other windows.
            isFocusableWindowState = false
            isAlwaysOnTop = true
        }
        val panel = JPanel(BorderLayout(0, 10)).apply {
            background = Color.WHITE
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color(0xD5AA4F)),
                BorderFactory.createEmptyBorder(16, 18, 14, 18),
            )
            add(text("Calvero Print · $title", 14, ink, bold = true), BorderLayout.NORTH)
            add(JTextArea(detail, 4, 36).apply {
                font = type(13)
                foreground = muted
                isEditable = false
                isOpaque = false
                lineWrap = true
                wrapStyleWord = true
            }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                isOpaque = false
                add(PrintButton("Ver agente").apply {
                    addActionListener {
                        serviceAlert.element?.dispose()
                        reveal(frame, firstReveal)
                    }
                })
                add(PrintButton("Cerrar aviso").apply {
                    addActionListener { serviceAlert.element?.dispose() }
                })
            }, BorderLayout.SOUTH)
        }
        alert.contentPane = panel
        alert.pack()
        // Places the alert in the bottom-right corner of the screen that shows the frame, inside
        // the screen insets, with a 16 px margin. For example, on a 1920×1080 screen with a 40 px
        // bottom inset, a 400×180 alert lands at (1504, 844).
        val bounds = frame.graphicsConfiguration.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.graphicsConfiguration)
        alert.setLocation(
            bounds.x + bounds.width - alert.width - insets.right - 16,
            bounds.y + bounds.height - alert.height - insets.bottom - 16,
        )
        // Stored so that a later alert, the buttons and closeApp can dispose of it.
        serviceAlert.element = alert
        alert.isVisible = true
    }

}
