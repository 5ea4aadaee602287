package com.calvero.printagent.desktop

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.TrayIcon
import java.awt.geom.RoundRectangle2D
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.BorderFactory
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.JWindow
import javax.swing.ListCellRenderer
import javax.swing.SwingUtilities
import javax.swing.Timer

internal object DesktopWindow {
    private val ink = Color(0x111315)
    internal val muted = Color(0x64748B)

    internal val borderColor = Color(0xE2E8F0)
    private val lime = Color(0xD7E957)
    private val limeSoft = Color(0xEEF4CF)

    // Reads the saved setup off the event thread, then applies it back on the event thread.
    private fun loadEnvironment(
        loadingSetup: BooleanArray,
        localMode: BooleanArray,
        agentBusy: BooleanArray,
        printing: BooleanArray,
        pairingBusy: BooleanArray,
        config: JPasswordField,
        queues: PrintSelect<String>,
        saved: Array<SavedSetup?>,
        environment: PrintSelect<String>,
        changingAutoStart: BooleanArray,
        webLogin: PrintButton,
        browserUnavailable: BooleanArray,
        pairingProgress: JLabel,
        start: PrintButton,
        pause: PrintButton,
        running: AtomicBoolean,
        linkedThisRun: BooleanArray,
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
        frame: JFrame,
        configuredFleet: Array<List<FleetPrinter>>,
        backgroundLaunch: Boolean,
        siteLabel: JLabel,
        fleetEntries: DefaultListModel<String>,
        lastServiceWarning: Array<String?>,
        agentStartedAt: Array<Long?>,
        uptimeTimer: Timer,
        codeHint: JLabel,
        uptime: JLabel,
        status: JTextArea,
        badge: Badge,
        tray: Array<TrayIcon?>,
        pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>,
        queueStatus: JLabel,
        pollRequested: AtomicBoolean,
        serviceAlert: Array<JWindow?>,
        firstReveal: BooleanArray,
        closeAfterStop: BooleanArray,
        editingPrinters: BooleanArray,
        updateTimer: Timer,
        selectConnection: Array<() -> Unit>,
        resume: Boolean
    ) {
        // The flag is set before updateActions so that the controls reflect the loading state for
        // the whole time the settings are being read. applyEnvironment receives it to clear it.
        loadingSetup[0] = true
        // The mode is captured once here so that the background read and applyEnvironment both use
        // the mode in effect at call time, even if localMode[0] changes before the thread runs.
        val local = localMode[0]
        updateActions(
            loadingSetup,
            agentBusy,
            printing,
            pairingBusy,
            config,
            queues,
            saved,
            environment,
            changingAutoStart,
            webLogin,
            localMode,
            browserUnavailable,
            pairingProgress,
            start,
            pause,
            running,
            linkedThisRun,
            stop,
            changePrinter,
            useCode,
            codeActions,
            pasteCode,
            refresh,
            findPrinters,
            addFleetPrinter,
            removeFleetPrinter,
            width,
            testPrint,
            testHint,
            openPos,
            autoStart,
            cancelTicket,
            queuesPaused,
            queueList,
            pendingJobs,
            clearRecent,
            recentJobs
        )
        Thread {
            // A failing load is kept as a failed Result and handed to applyEnvironment, so the
            // error reaches the event thread instead of ending this thread silently.
            val loaded = runCatching { WindowsSettings.load(local) }
            // The auto-start lookup only runs outside local mode because && short-circuits. A
            // lookup that throws counts as disabled.
            val startWithWindows = !local && runCatching { WindowsSettings.autoStartEnabled() }.getOrDefault(false)
            // Swing components may only be touched on the event thread, so every result is applied
            // from here.
            SwingUtilities.invokeLater {
                applyEnvironment(
                    frame,
                    loadingSetup,
                    saved,
                    loaded,
                    start,
                    configuredFleet,
                    autoStart,
                    startWithWindows,
                    width,
                    queues,
                    resume,
                    local,
                    backgroundLaunch,
                    siteLabel,
                    fleetEntries,
                    running,
                    lastServiceWarning,
                    agentStartedAt,
                    uptimeTimer,
                    linkedThisRun,
                    agentBusy,
                    codeActions,
                    codeHint,
                    uptime,
                    printing,
                    pairingBusy,
                    config,
                    environment,
                    changingAutoStart,
                    webLogin,
                    localMode,
                    browserUnavailable,
                    pairingProgress,
                    pause,
                    stop,
                    changePrinter,
                    useCode,
                    pasteCode,
                    refresh,
                    findPrinters,
                    addFleetPrinter,
                    removeFleetPrinter,
                    testPrint,
                    testHint,
                    openPos,
                    cancelTicket,
                    queuesPaused,
                    queueList,
                    pendingJobs,
                    clearRecent,
                    recentJobs,
                    status,
                    badge,
                    tray,
                    pendingCancellations,
                    queueStatus,
                    pollRequested,
                    serviceAlert,
                    firstReveal,
                    closeAfterStop,
                    editingPrinters,
                    updateTimer,
                    selectConnection
                )
            }
        }.start()
    }

    private class Card(
        private val fill: Color = Color.WHITE,
        private val outline: Color = borderColor,
        private val cornerArc: Int = 20
    ) : JPanel() {
        init {
            // A non-opaque panel leaves the corners outside the rounded shape showing the parent.
            isOpaque = false
            border = BorderFactory.createEmptyBorder(16, 18, 16, 18)
        }

        override fun paintComponent(graphics: Graphics) {
            // Drawing goes through a copy so that the antialiasing hint and colors set here do not
            // carry over into super.paintComponent. The finally block always releases the copy.
            val painter = graphics.create() as Graphics2D
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                painter.color = fill
                // One pixel is taken off the width and height so the outline's right and bottom
                // edges land inside the component instead of being clipped.
                painter.fillRoundRect(0, 0, width - 1, height - 1, cornerArc, cornerArc)
                painter.color = outline
                painter.drawRoundRect(0, 0, width - 1, height - 1, cornerArc, cornerArc)
            } finally {
                painter.dispose()
            }
            // The superclass paints after the shape so that anything it draws sits on top of the
            // fill.
            super.paintComponent(graphics)
        }
    }

    private class PrintButton(
        value: String,
        private val primary: Boolean = false,
        private val focusOutline: Color = ink
    ) : JButton(value) {
        init {
            font = type(13, true)
            foreground = ink
            // Default content, border and focus painting are all turned off, so the rounded shape
            // below is the only background drawn.
            isContentAreaFilled = false
            isOpaque = false
            isBorderPainted = false
            isFocusPainted = false
            border = BorderFactory.createEmptyBorder(11, 17, 11, 17)
        }

        override fun paintComponent(graphics: Graphics) {
            val painter = graphics.create() as Graphics2D
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // The value is compared with true, so a missing or non-Boolean property counts as
                // an ordinary button.
                val navigation = getClientProperty("navigation") == true
                val current = when {
                    navigation && model.isRollover -> limeSoft
                    navigation -> background
                    !isEnabled -> background
                    primary && model.isRollover -> Color(0xADB900)
                    primary -> lime
                    model.isRollover -> limeSoft
                    else -> Color.WHITE
                }
                // The edge color fills the outer shape and the body color fills a shape inset by
                // one pixel, which leaves a one-pixel ring. An enabled primary button uses its
                // body color as the edge, so it shows no visible ring.
                val edge = when {
                    navigation && (hasFocus() || model.isRollover || getClientProperty("selectedSection") == true) -> Color(0xAFCA23)
                    navigation -> background
                    hasFocus() -> focusOutline
                    primary && isEnabled -> current
                    else -> borderColor
                }
                // This guard keeps the inner shape's width - 4 and height - 4 above zero on tiny
                // sizes.
                if (width > 4 && height > 4) {
                    painter.color = edge
                    painter.fill(RoundRectangle2D.Double(1.0, 1.0, width - 2.0, height - 2.0, 18.0, 18.0))
                    painter.color = current
                    painter.fill(RoundRectangle2D.Double(2.0, 2.0, width - 4.0, height - 4.0, 16.0, 16.0))
                }
            } finally {
                painter.dispose()
            }
            super.paintComponent(graphics)
        }
    }

    private class PrintSelect<T>(items: Array<T>) : JComboBox<T>(items) {
        init {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(1, 12, 1, 4)
            maximumRowCount = 7
            setUI(PrintSelectUi())
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>,
                    value: Any?,
                    index: Int,
                    isSelected: Boolean,
                    cellHasFocus: Boolean
                ): Component {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                    // A null value means nothing is selected, so a placeholder prompt is shown,
                    // drawn in the muted color.
                    text = value?.toString() ?: "Selecciona una impresora"
                    font = type(14)
                    foreground = if (value == null || !this@PrintSelect.isEnabled) muted else ink
                    background = if (isSelected) limeSoft else Color.WHITE
                    // Index -1 is the cell drawn inside the closed combo box. It stays transparent
                    // and borderless so the rounded background from paintComponent shows through.
                    // Popup rows are opaque and padded.
                    isOpaque = index >= 0
                    border = if (index >= 0) BorderFactory.createEmptyBorder(8, 10, 8, 10) else null
                    return this
                }
            } as ListCellRenderer<in T>
        }

        override fun paintComponent(graphics: Graphics) {
            val painter = graphics.create() as Graphics2D
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                painter.color = if (isEnabled) Color.WHITE else background
                painter.fillRoundRect(0, 0, width - 1, height - 1, 18, 18)
                // The outline is highlighted while the box has focus or its popup is open.
                painter.color = if (hasFocus() || isPopupVisible) Color(0x879719) else borderColor
                painter.drawRoundRect(0, 0, width - 1, height - 1, 18, 18)
            } finally {
                painter.dispose()
            }
            super.paintComponent(graphics)
        }
    }
}
