package com.calvero.printagent.desktop

import java.awt.CardLayout
import java.awt.Color
import java.awt.TrayIcon
import java.awt.event.ActionEvent
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.jvm.internal.Ref

/**
 * Shared window state lives in Ref holders and atomics, so every handler reads and writes the same
 * flags without holding fields of its own.
 */
object DesktopWindow {
    private val ink = Color(0x111315)
    private val limeSoft = Color(0xEEF4CF)

    /**
     * Runs on the Swing event thread because the worker in onTestPrintClicked hands its result
     * over through invokeLater.
     */
    private fun onTestPrintFinished(
        closeAfterStop: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        result: Result<Unit>,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        updateTimer: Timer,
        uptimeTimer: Timer,
        tray: Ref.ObjectRef<TrayIcon?>,
        frame: JFrame,
        loadingSetup: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        config: JPasswordField,
        queues: PrintSelect<*>,
        saved: Ref.ObjectRef<SavedSetup?>,
        environment: PrintSelect<*>,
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
        width: PrintSelect<*>,
        testPrint: PrintButton,
        testHint: JLabel,
        openPos: PrintButton,
        autoStart: JCheckBox,
        cancelTicket: PrintButton,
        queuesPaused: AtomicBoolean,
        queueList: JList<*>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>,
        status: JTextArea,
        badge: Badge
    ) {
        // closeAfterStop is set by requestExit when the user asked to quit while this print was
        // running. The app closes now that the print is done, and the result is not shown.
        if (closeAfterStop.element) {
            closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
        } else {
            // updateActions receives this flag, so it is cleared first and the controls are
            // rebuilt for the finished print.
            printing.element = false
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
            // A failure is any exception thrown by printTest, captured by runCatching in the
            // worker.
            if (result.isSuccess) {
                showStatus(status, badge, tray, "Revisa que el ticket haya salido en papel.", "PRUEBA ENVIADA", limeSoft)
            } else {
                showStatus(status, badge, tray, "Revisa la cola y el papel de la impresora.", "ERROR DE PRUEBA", Color(0xFEF3C7))
            }
        }
    }

    /**
     * Starts a test print of one ticket on the selected queue, using the selected paper width.
     */
    private fun onTestPrintClicked(
        testPrint: PrintButton,
        queues: PrintSelect<*>,
        width: PrintSelect<*>,
        printing: Ref.BooleanRef,
        status: JTextArea,
        badge: Badge,
        tray: Ref.ObjectRef<TrayIcon?>,
        loadingSetup: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        config: JPasswordField,
        saved: Ref.ObjectRef<SavedSetup?>,
        environment: PrintSelect<*>,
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
        testHint: JLabel,
        openPos: PrintButton,
        autoStart: JCheckBox,
        cancelTicket: PrintButton,
        queuesPaused: AtomicBoolean,
        queueList: JList<*>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>,
        closeAfterStop: Ref.BooleanRef,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        updateTimer: Timer,
        uptimeTimer: Timer,
        frame: JFrame,
        it: ActionEvent
    ) {
        // Clicks that arrive while the test button is disabled are ignored.
        if (testPrint.isEnabled) {
            // This is null when nothing is selected or the item is not a String. Either case ends
            // with the hint below and no print.
            val queue = queues.selectedItem as? String
            if (queue == null) {
                showStatus(status, badge, tray, "Agrega una impresora antes de probar.", "ELIGE IMPRESORA", limeSoft)
            } else {
                // The width selector must hold Int items and have one selected, because this cast
                // is unchecked.
                val paper = width.selectedItem as Int
                // This is set before the worker starts, so updateActions and requestExit both see
                // a print in progress until onTestPrintFinished clears it.
                printing.element = true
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
                showStatus(status, badge, tray, "Enviando el ticket de prueba…", "IMPRIMIENDO", limeSoft)
                // Printing runs off the event thread so the window stays responsive. runCatching
                // means a result is always delivered, so printing is always cleared again.
                Thread {
                    val result = runCatching {
                        SystemPrinter.printTest(queue, "Example Agent", paper)
                    }
                    // Swing components may only be touched on the event thread, so completion is
                    // posted back there.
                    SwingUtilities.invokeLater {
                        onTestPrintFinished(closeAfterStop, printing, result, serviceAlert, updateTimer, uptimeTimer, tray, frame, loadingSetup, agentBusy, pairingBusy, config, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs, status, badge)
                    }
                }.start()
            }
        }
    }

    /**
     * A close request never interrupts work in progress. If the agent, pairing or a test print is
     * busy, only closeAfterStop is set, and onTestPrintFinished then calls closeApp once the test
     * print ends. Otherwise the app closes at once.
     */
    private fun requestExit(
        agentBusy: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        closeAfterStop: Ref.BooleanRef,
        running: AtomicBoolean,
        stop: PrintButton,
        webPairing: AtomicBoolean,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        updateTimer: Timer,
        uptimeTimer: Timer,
        tray: Ref.ObjectRef<TrayIcon?>,
        frame: JFrame
    ) {
        if (agentBusy.element || pairingBusy.element || printing.element) {
            closeAfterStop.element = true
            if (running.get()) {
                // This stops the agent through the same action as a user click on the stop button.
                stop.doClick()
            }
            if (pairingBusy.element) {
                // Pairing is signalled to end by clearing webPairing, and the close stays deferred
                // through closeAfterStop.
                webPairing.set(false)
            }
        } else {
            closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
        }
    }

    /**
     * Shows one section and restyles the rail so that only its button looks selected.
     */
    private fun selectSection(
        sectionTitle: JLabel,
        sectionDescription: JLabel,
        descriptions: Map<String, String>,
        deckLayout: CardLayout,
        deck: JPanel,
        buttons: LinkedHashMap<String, PrintButton>,
        railActive: Color,
        rail: Color,
        railMuted: Color,
        section: String
    ) {
        sectionTitle.text = section
        // getValue throws for a missing key, so every section name needs an entry in descriptions.
        sectionDescription.text = descriptions.getValue(section)
        // The deck cards must be registered under the same names as the sections.
        deckLayout.show(deck, section)
        buttons.forEach { (name, button) ->
            val selected = name == section
            button.background = if (selected) railActive else rail
            button.foreground = if (selected) ink else railMuted
            // The selection is also stored as a client property on the button and then repainted,
            // so the new colors and property show at once.
            button.putClientProperty("selectedSection", selected)
            button.repaint()
        }
    }

    private fun onSectionClicked(
        name: String,
        sectionTitle: JLabel,
        sectionDescription: JLabel,
        descriptions: Map<String, String>,
        deckLayout: CardLayout,
        deck: JPanel,
        buttons: LinkedHashMap<String, PrintButton>,
        railActive: Color,
        rail: Color,
        railMuted: Color,
        it: ActionEvent
    ) {
        selectSection(
            sectionTitle,
            sectionDescription,
            descriptions,
            deckLayout,
            deck,
            buttons,
            railActive,
            rail,
            railMuted,
            name
        )
    }

    /**
     * Applies the setup loaded for the chosen environment on the event thread, then either resumes
     * the agent or tells the user what to do next.
     */
    private fun onEnvironmentLoaded(
        frame: JFrame,
        loadingSetup: Ref.BooleanRef,
        saved: Ref.ObjectRef<SavedSetup?>,
        loaded: Result<SavedSetup?>,
        start: PrintButton,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        autoStart: JCheckBox,
        startWithWindows: Boolean,
        width: PrintSelect<*>,
        queues: PrintSelect<*>,
        resume: Boolean,
        local: Boolean,
        backgroundLaunch: Boolean,
        siteLabel: JLabel,
        fleetEntries: DefaultListModel<String>,
        running: AtomicBoolean,
        lastServiceWarning: Ref.ObjectRef<LocalDateTime?>,
        agentStartedAt: Ref.ObjectRef<OffsetDateTime?>,
        uptimeTimer: Timer,
        linkedThisRun: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        codeActions: JPanel,
        codeHint: JLabel,
        uptime: JLabel,
        printing: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        config: JPasswordField,
        environment: PrintSelect<*>,
        changingAutoStart: Ref.BooleanRef,
        webLogin: PrintButton,
        localMode: Ref.BooleanRef,
        browserUnavailable: Ref.BooleanRef,
        pairingProgress: JLabel,
        pause: PrintButton,
        stop: PrintButton,
        changePrinter: PrintButton,
        useCode: PrintButton,
        pasteCode: PrintButton,
        refresh: PrintButton,
        findPrinters: PrintButton,
        addFleetPrinter: PrintButton,
        removeFleetPrinter: PrintButton,
        testPrint: PrintButton,
        testHint: JLabel,
        openPos: PrintButton,
        cancelTicket: PrintButton,
        queuesPaused: AtomicBoolean,
        queueList: JList<*>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>,
        status: JTextArea,
        badge: Badge,
        tray: Ref.ObjectRef<TrayIcon?>,
        pendingCancellations: ConcurrentHashMap.KeySetView<Long, Boolean>,
        queueStatus: JLabel,
        pollRequested: AtomicBoolean,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        firstReveal: Ref.BooleanRef,
        closeAfterStop: Ref.BooleanRef,
        editingPrinters: Ref.BooleanRef,
        updateTimer: Timer,
        selectConnection: Ref.ObjectRef<() -> Unit>
    ) {
        // If the window was disposed while loading, the result is dropped and nothing is updated.
        if (frame.isDisplayable) {
            loadingSetup.element = false
            // A failed load is treated as having no saved setup, so getOrThrow is reached only on
            // success.
            saved.element = if (loaded.isFailure) null else loaded.getOrThrow()
            val setup = saved.element
            showSite(siteLabel, setup?.site)
            start.text = if (setup == null) "Vincular e iniciar" else "Iniciar agente"
            // toMutableList always builds a new list, so editing the fleet does not change the
            // saved setup's list.
            configuredFleet.element = (setup?.printers ?: emptyList()).toMutableList()
            refreshFleetList(fleetEntries, configuredFleet)
            autoStart.isSelected = startWithWindows
            setup?.let { storedSetup ->
                width.selectedItem = storedSetup.primaryWidth
                // The saved queue is selected only if it is still listed; otherwise the selection is cleared.
                queues.selectedItem = storedSetup.primaryQueue?.takeIf { queue ->
                    (0 until queues.itemCount).any { index -> queues.getItemAt(index) == queue }
                }
            }
            // The branches are checked in order. A failed load always leaves setup null, so a
            // failure only reaches the second branch. Examples: resume=true, no setup, not local
            // and backgroundLaunch=true only reveals the window. The same case with
            // backgroundLaunch=false shows nothing beyond the action update.
            if (resume && setup != null) {
                startAgent(
                    running,
                    lastServiceWarning,
                    agentStartedAt,
                    uptimeTimer,
                    linkedThisRun,
                    agentBusy,
                    codeActions,
                    codeHint,
                    uptime,
                    siteLabel,
                    loadingSetup,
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
                    stop,
                    changePrinter,
                    useCode,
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
                    recentJobs,
                    status,
                    badge,
                    tray,
                    pendingCancellations,
                    queueStatus,
                    pollRequested,
                    serviceAlert,
                    frame,
                    firstReveal,
                    closeAfterStop,
                    editingPrinters,
                    updateTimer,
                    selectConnection,
                    setup
                )
            } else if (loaded.isFailure) {
                // A setup that cannot be read needs a new pairing code. The window is forced
                // visible because the user must act.
                showStatus(status, badge, tray, "Pega de nuevo el código de este entorno.", "REVISAR VINCULACIÓN", Color(0xFEF3C7))
                showCodeEntry(selectConnection, codeActions, codeHint, config)
                reveal(frame, firstReveal)
            } else if (local && setup == null) {
                showStatus(status, badge, tray, "Abre el POS local y copia un código de la sede de prueba.", "PRUEBAS LOCALES", limeSoft)
                // Unlike the failure branch, this one does not reveal the window.
                showCodeEntry(selectConnection, codeActions, codeHint, config)
            } else if (!resume) {
                // No color is passed here, so showStatus's own default applies.
                showStatus(status, badge, tray, if (local) "Estás en pruebas locales." else "Estás en producción.", "AGENTE DETENIDO")
            } else if (backgroundLaunch) {
                reveal(frame, firstReveal)
            }
            // This runs on every branch after loadingSetup is cleared, so the controls leave their
            // loading state even when nothing else changed.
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
        }
    }
}
