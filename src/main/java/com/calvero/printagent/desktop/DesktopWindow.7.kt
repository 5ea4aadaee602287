package com.calvero.printagent.desktop

import java.awt.Color
import java.awt.TrayIcon
import java.awt.event.ActionEvent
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
import javax.swing.Timer
import kotlin.Unit
import kotlin.jvm.internal.Ref

object DesktopWindow {
    /**
     * This background is shared by the status messages here that are not warnings.
     */
    private val limeSoft = Color(0xEEF4CF)


    private fun startAgent(
        running: AtomicBoolean,
        lastServiceWarning: Ref.ObjectRef<String?>,
        agentStartedAt: Ref.ObjectRef<Long>,
        uptimeTimer: Timer,
        linkedThisRun: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        codeActions: JPanel,
        codeHint: JLabel,
        uptime: JLabel,
        siteLabel: JLabel,
        loadingSetup: Ref.BooleanRef,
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
        stop: PrintButton,
        changePrinter: PrintButton,
        useCode: PrintButton,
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
        status: JTextArea,
        badge: OpenBadge,
        tray: Ref.ObjectRef<TrayIcon?>,
        pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>,
        queueStatus: JLabel,
        pollRequested: AtomicBoolean,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        frame: JFrame,
        firstReveal: Ref.BooleanRef,
        closeAfterStop: Ref.BooleanRef,
        editingPrinters: Ref.BooleanRef,
        updateTimer: Timer,
        selectConnection: Ref.ObjectRef<(() -> Unit)?>,
        setup: SavedSetup
    ) {
        // The running flag is set before the worker thread starts, so the loop sees it from its
        // first check.
        running.set(true)
        lastServiceWarning.element = null
        // The start time comes from the monotonic clock, so uptime is not affected by wall-clock
        // changes.
        agentStartedAt.element = System.nanoTime()
        // The label is filled once now so it does not show stale text until the timer's first
        // tick.
        refreshUptime(agentStartedAt, uptime)
        uptimeTimer.start()
        showSite(siteLabel, setup.site)
        // The per-run link flag is cleared so a link from an earlier run does not carry over.
        linkedThisRun.element = false
        // The busy flag must be set before updateActions so the buttons are drawn in their busy
        // state.
        agentBusy.element = true
        codeActions.isVisible = false
        codeHint.isVisible = false
        updateActions(
            loadingSetup, agentBusy, printing, pairingBusy, config, queues, saved,
            environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause,
            running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters,
            addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket,
            queuesPaused, queueList, pendingJobs, clearRecent, recentJobs
        )
        showStatus(
            status,
            badge,
            tray,
            "Vinculando con Tindalo…",
            "CONECTANDO",
            limeSoft
        )

        // The agent loop runs off the Swing thread.
        Thread {
            runAgent(
                setup,
                queuesPaused,
                running,
                pendingCancellations,
                pendingJobs,
                queueStatus,
                recentJobs,
                cancelTicket,
                queueList,
                clearRecent,
                pollRequested,
                linkedThisRun,
                saved,
                config,
                start,
                siteLabel,
                loadingSetup,
                agentBusy,
                printing,
                pairingBusy,
                queues,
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
                serviceAlert,
                lastServiceWarning,
                status,
                badge,
                tray,
                frame,
                firstReveal,
                closeAfterStop,
                agentStartedAt,
                uptimeTimer,
                editingPrinters,
                updateTimer,
                uptime,
                selectConnection,
                codeHint
            )
        }.start()
    }


    /**
     * Each check runs in order: a printer is selected, a link is found, the fleet is non-empty.
     * The first failure shows its status and returns, so nothing starts.
     */
    private fun onStartClicked(
        queues: PrintSelect<String>,
        config: JPasswordField,
        saved: Ref.ObjectRef<SavedSetup?>,
        localMode: Ref.BooleanRef,
        autoStart: JCheckBox,
        status: JTextArea,
        badge: OpenBadge,
        tray: Ref.ObjectRef<TrayIcon?>,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        width: PrintSelect<Int>,
        fleetEntries: DefaultListModel<String>,
        running: AtomicBoolean,
        lastServiceWarning: Ref.ObjectRef<String?>,
        agentStartedAt: Ref.ObjectRef<Long>,
        uptimeTimer: Timer,
        linkedThisRun: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        codeActions: JPanel,
        codeHint: JLabel,
        uptime: JLabel,
        siteLabel: JLabel,
        loadingSetup: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        environment: PrintSelect<String>,
        changingAutoStart: Ref.BooleanRef,
        webLogin: PrintButton,
        browserUnavailable: Ref.BooleanRef,
        pairingProgress: JLabel,
        start: PrintButton,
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
        queueList: JList<String>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>,
        pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>,
        queueStatus: JLabel,
        pollRequested: AtomicBoolean,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        frame: JFrame,
        firstReveal: Ref.BooleanRef,
        closeAfterStop: Ref.BooleanRef,
        editingPrinters: Ref.BooleanRef,
        updateTimer: Timer,
        selectConnection: Ref.ObjectRef<(() -> Unit)?>,
        event: ActionEvent
    ) {
        // A null or non-String selection stops the start here, before the pairing field is read or
        // wiped.
        queues.selectedItem as? String ?: run {

            showStatus(
                status,
                badge,
                tray,
                "Agrega una impresora antes de iniciar.",
                "ELIGE IMPRESORA",
                limeSoft
            )
            return
        }
        val pairingInput = config.password
        // An empty field reuses the saved link; the typed code is wiped once read.
        val link = try {
            // With no saved setup, a blank field gives a null link.
            if (pairingInput.isEmpty()) saved.element?.link else readPairingCode(
                localMode,
                status,
                badge,
                tray,
                String(pairingInput)
            )
        } finally {
            // The code is zeroed in place even when reading it throws. Zeroing keeps the array
            // length, so the emptiness check below still tells whether the field was blank.
            pairingInput.fill('\u0000')
        }
        if (link == null) {
            // This warning shows only for a blank field with no saved link. A typed code that
            // yields no link returns without a message from this method.
            if (pairingInput.isEmpty()) showStatus(
                status,
                badge,
                tray,
                "Pega el código completo de una sede de Tindalo.",
                "REVISAR CÓDIGO",
                Color(0xFEF3C7)
            )
            return
        }
        val agentFleet = fleetForAgent(configuredFleet, queues, width, fleetEntries)
        // An empty fleet blocks the start even when a queue is selected.
        if (agentFleet.isEmpty()) {
            showStatus(
                status,
                badge,
                tray,
                "Agrega al menos una impresora a la flota.",
                "ELIGE IMPRESORA",
                limeSoft
            )
            return
        }

        // Start at login is never requested in local mode, whatever the checkbox shows.
        val nextStartAtLogin = !localMode.element && autoStart.isSelected
        // Keep the known site only while the link stays the same.
        val currentSite = saved.element?.takeIf { it.link == link }?.site
        startAgent(
            running, lastServiceWarning, agentStartedAt, uptimeTimer, linkedThisRun,
            agentBusy, codeActions, codeHint, uptime, siteLabel, loadingSetup, printing,
            pairingBusy, config, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable,
            pairingProgress, start, pause, stop, changePrinter, useCode, pasteCode,
            refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart,
            cancelTicket, queuesPaused, queueList, pendingJobs,
            clearRecent, recentJobs, status, badge, tray, pendingCancellations, queueStatus,
            pollRequested, serviceAlert, frame, firstReveal, closeAfterStop, editingPrinters, updateTimer,
            selectConnection, SavedSetup(link, agentFleet, nextStartAtLogin, currentSite)
        )
    }


    private fun onRemoveFleetPrinterClicked(
        fleetList: JList<String>,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        status: JTextArea,
        badge: OpenBadge,
        tray: Ref.ObjectRef<TrayIcon?>,
        fleetEntries: DefaultListModel<String>,
        event: ActionEvent
    ) {
        // A selected index of -1 means no row is selected.
        val index = fleetList.selectedIndex
        if (index < 0) {
            showStatus(
                status, badge, tray,
                "Selecciona una cola de la lista para quitar.", "FLOTA", limeSoft
            )
            return
        }
        // The list shows only active printers, so the index refers to those.
        val removed = configuredFleet.element.filter { it.active }.getOrNull(index) ?: return
        // Every entry with the removed id goes, inactive ones included. The list is replaced
        // rather than edited in place.
        configuredFleet.element = configuredFleet.element.filterNot { it.id == removed.id }.toMutableList()
        // The visible list is rebuilt from the new fleet so indexes match the active printers
        // again.
        refreshFleetList(fleetEntries, configuredFleet)
        showStatus(
            status, badge, tray, "Se quitó ${removed.name} de la flota.",
            "FLOTA ACTUALIZADA", limeSoft
        )
    }

}
