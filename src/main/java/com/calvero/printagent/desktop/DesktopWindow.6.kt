package com.calvero.printagent.desktop

import java.awt.Color
import java.awt.TrayIcon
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

object DesktopWindow {
    private val limeSoft = Color(0xEEF4CF)

    /**
     * onOutcome handler. It is posted to the event thread because the agent reports from its own
     * thread. The ticket leaves both the pending list and the pending cancellations.
     */
    private fun openLambda175StartAgentLambda102Lambda91(pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>, pendingJobs: DefaultListModel<String>, recentJobs: DefaultListModel<String>, cancelTicket: PrintButton, running: AtomicBoolean, queuesPaused: AtomicBoolean, queueList: JList<*>, clearRecent: PrintButton, id: String, state: String, reason: String) { 
                SwingUtilities.invokeLater {
                    pendingCancellations.remove(id)
                    // removeElement matches by equal text, so this removes the entry only if it
                    // was added with exactly this wording.
                    pendingJobs.removeElement("Ticket #$id · Pendiente")
                    // "printed" only means the job reached the Windows spooler. Unknown states are
                    // shown as failures with the agent's reason.
                    val result = when (state) {
                        "printed" -> "Enviado a Windows · salida en papel sin confirmar"
                        "cancelled" -> "Cancelado antes del envío"
                        "dispatching" -> "Envío interrumpido"
                        else -> "Fallido · $reason"
                    }
                    recentJobs.add(0, "Ticket #$id · $result")
                    // Newest first, capped at 25. With 25 entries, adding one makes 26, and index
                    // 25 (the oldest) is dropped.
                    if (recentJobs.size > 25) recentJobs.remove(25)
                    // The pending and recent lists changed, so the queue buttons must be
                    // re-evaluated.
                    openLambda175RefreshQueueActions(cancelTicket, running, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                }
            }

    // Waits up to 18 seconds, returning early once the agent stops or a poll is requested.
    private fun openLambda175StartAgentLambda102Lambda93(pollRequested: AtomicBoolean, active: () -> Boolean) { repeat(18) { if (!active() || pollRequested.getAndSet(false)) return; Thread.sleep(1_000) } }

    /**
     * Runs on the event thread after a manual link. saved takes the confirmed setup even when
     * writing it to disk failed; that failure only shows up through setupWarning.
     */
    private fun openLambda175StartAgentLambda102Lambda95Lambda94(linkedThisRun: Ref.BooleanRef, site: LinkedSite, saved: Ref.ObjectRef<SavedSetup?>, confirmed: SavedSetup, config: JPasswordField, start: PrintButton, siteLabel: JLabel, loadingSetup: Ref.BooleanRef, agentBusy: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, queues: PrintSelect<String>, environment: PrintSelect<SetupEnvironment>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, pause: PrintButton, running: AtomicBoolean, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, codeActions: JPanel, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<String>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, cancelTicket: PrintButton, queuesPaused: AtomicBoolean, queueList: JList<*>, pendingJobs: DefaultListModel<String>, clearRecent: PrintButton, recentJobs: DefaultListModel<String>) { 
                        linkedThisRun.element = true
                        openLambda175ShowSite(siteLabel, site)
                        saved.element = confirmed
                        // The code is no longer needed once linked. An empty field also keeps the
                        // code entry from being shown again when the agent stops.
                        config.text = ""
                        start.text = "Iniciar agente"
                        openLambda175UpdateActions(loadingSetup, agentBusy, printing, pairingBusy, config, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                    }

    private fun openLambda175StartAgentLambda102Lambda95(setup: SavedSetup, setupWarning: Ref.ObjectRef<String?>, linkedThisRun: Ref.BooleanRef, saved: Ref.ObjectRef<SavedSetup?>, config: JPasswordField, start: PrintButton, siteLabel: JLabel, loadingSetup: Ref.BooleanRef, agentBusy: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, queues: PrintSelect<String>, environment: PrintSelect<SetupEnvironment>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, pause: PrintButton, running: AtomicBoolean, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, codeActions: JPanel, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<String>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, cancelTicket: PrintButton, queuesPaused: AtomicBoolean, queueList: JList<*>, pendingJobs: DefaultListModel<String>, clearRecent: PrintButton, recentJobs: DefaultListModel<String>, site: LinkedSite) { 
                // The stored setup carries the site confirmed by the link.
                val confirmed = setup.copy(site = site)
                // A failed save does not stop the agent. The message goes into setupWarning, which
                // keeps the status on a warning instead of "EN LÍNEA" for the rest of this run.
                try { WindowsSettings.save(confirmed) } catch (error: Exception) { setupWarning.element = error.message ?: "No se pudo guardar la vinculación" }
                SwingUtilities.invokeLater {
                    openLambda175StartAgentLambda102Lambda95Lambda94(linkedThisRun, site, saved, confirmed, config, start, siteLabel, loadingSetup, agentBusy, printing, pairingBusy, queues, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, pause, running, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                }
            }

    private fun openLambda175StartAgentLambda102Lambda98Lambda97(message: String, setupWarning: Ref.ObjectRef<String?>, serviceAlert: Ref.ObjectRef<JWindow?>, lastServiceWarning: Ref.ObjectRef<String?>, status: JTextArea, badge: Badge, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, firstReveal: Ref.BooleanRef) { 
                // Online only when the agent reports exactly "En línea" and no setup warning is
                // pending. Any other text counts as a connection problem unless it starts with
                // "Revisar impresora".
                val active = message == "En línea" && setupWarning.element == null
                val label = when {
                    active -> "EN LÍNEA"
                    message.startsWith("Revisar impresora") -> "REVISAR IMPRESORA"
                    else -> "REVISAR CONEXIÓN"
                }
                val detail = setupWarning.element ?: message
                openLambda175ShowStatus(status, badge, tray, detail, label, tone = if (active) limeSoft else Color(0xFEF3C7))
                // The alert window opens only when the warning text changes, so repeated identical
                // status messages do not reopen it.
                if (active) serviceAlert.element?.dispose() else if (detail != lastServiceWarning.element) openLambda175ShowServiceAlert(serviceAlert, frame, firstReveal, label, detail)
                // Cleared when online, so a warning that comes back after a recovery is shown
                // again.
                lastServiceWarning.element = detail.takeIf { !active }
            }

    /**
     * onStatus is called from the agent thread, so the UI work is moved to the event thread.
     */
    private fun openLambda175StartAgentLambda102Lambda98(setupWarning: Ref.ObjectRef<String?>, serviceAlert: Ref.ObjectRef<JWindow?>, lastServiceWarning: Ref.ObjectRef<String?>, status: JTextArea, badge: Badge, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, firstReveal: Ref.BooleanRef, message: String) { SwingUtilities.invokeLater { openLambda175StartAgentLambda102Lambda98Lambda97(message, setupWarning, serviceAlert, lastServiceWarning, status, badge, tray, frame, firstReveal) } }

    /**
     * Runs on the event thread once the agent has stopped. If a close was requested, the app
     * closes and no state is reset.
     */
    private fun openLambda175StartAgentLambda102Lambda101(closeAfterStop: Ref.BooleanRef, agentBusy: Ref.BooleanRef, agentStartedAt: Ref.ObjectRef<Long?>, uptimeTimer: Timer, linkedThisRun: Ref.BooleanRef, pendingJobs: DefaultListModel<String>, pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>, queueStatus: JLabel, config: JPasswordField, editingPrinters: Ref.BooleanRef, queues: PrintSelect<String>, serviceAlert: Ref.ObjectRef<JWindow?>, updateTimer: Timer, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, uptime: JLabel, selectConnection: Ref.ObjectRef<(() -> Unit)?>, codeActions: JPanel, codeHint: JLabel, status: JTextArea, badge: Badge, loadingSetup: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, saved: Ref.ObjectRef<SavedSetup?>, environment: PrintSelect<SetupEnvironment>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, start: PrintButton, pause: PrintButton, running: AtomicBoolean, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<String>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, cancelTicket: PrintButton, queuesPaused: AtomicBoolean, queueList: JList<*>, clearRecent: PrintButton, recentJobs: DefaultListModel<String>) { if (closeAfterStop.element) {
                                openLambda175CloseApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
                            } else {
                                agentBusy.element = false
                                agentStartedAt.element = null
                                uptimeTimer.stop()
                                openLambda175RefreshUptime(agentStartedAt, uptime)
                                linkedThisRun.element = false
                                // Pending tickets and cancellations belong to the finished run.
                                pendingJobs.clear()
                                pendingCancellations.clear()
                                queueStatus.text = "Inicia el agente para consultar la cola."
                                // A code still typed in means linking did not complete, so the
                                // code entry is offered again.
                                if (config.document.length > 0) openLambda175ShowCodeEntry(selectConnection, codeActions, codeHint, config)
                                // The flag is consumed here, so the printer-editing prompt appears
                                // once per stop.
                                if (editingPrinters.element) {
                                    editingPrinters.element = false
                                    openLambda175ShowStatus(status, badge, tray, "Selecciona la impresora y pulsa Iniciar agente para aplicar.", "EDITANDO IMPRESORAS", tone = limeSoft)
                                    queues.requestFocusInWindow()
                                }
                                openLambda175UpdateActions(loadingSetup, agentBusy, printing, pairingBusy, config, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                            } }

    /**
     * Blocks the calling thread until the agent loop returns, including its sleeps between polls.
     * Every UI change is posted with invokeLater. setupWarning is new for each run.
     */
    private fun openLambda175StartAgentLambda102(setup: SavedSetup, queuesPaused: AtomicBoolean, running: AtomicBoolean, pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>, pendingJobs: DefaultListModel<String>, queueStatus: JLabel, recentJobs: DefaultListModel<String>, cancelTicket: PrintButton, queueList: JList<*>, clearRecent: PrintButton, pollRequested: AtomicBoolean, linkedThisRun: Ref.BooleanRef, saved: Ref.ObjectRef<SavedSetup?>, config: JPasswordField, start: PrintButton, siteLabel: JLabel, loadingSetup: Ref.BooleanRef, agentBusy: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, queues: PrintSelect<String>, environment: PrintSelect<SetupEnvironment>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, pause: PrintButton, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, codeActions: JPanel, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<String>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, serviceAlert: Ref.ObjectRef<JWindow?>, lastServiceWarning: Ref.ObjectRef<String?>, status: JTextArea, badge: Badge, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, firstReveal: Ref.BooleanRef, closeAfterStop: Ref.BooleanRef, agentStartedAt: Ref.ObjectRef<Long?>, uptimeTimer: Timer, editingPrinters: Ref.BooleanRef, updateTimer: Timer, uptime: JLabel, selectConnection: Ref.ObjectRef<(() -> Unit)?>, codeHint: JLabel) { val setupWarning = Ref.ObjectRef<String?>()
            try {
                DesktopAgent(
                    link = setup.link,
                    printers = setup.printers,
                    activeCheck = queuesPaused::get,
                    onAwaitingCancellation = { id -> openLambda175StartAgentLambda102Lambda86(pendingCancellations, id) },
                    onQueue = { jobs -> openLambda175StartAgentLambda102Lambda89(pendingJobs, queuesPaused, queueStatus, jobs) },
                    onOutcome = { id, state, reason -> openLambda175StartAgentLambda102Lambda91(pendingCancellations, pendingJobs, recentJobs, cancelTicket, running, queuesPaused, queueList, clearRecent, id, state, reason) },
                    wait = { active -> openLambda175StartAgentLambda102Lambda93(pollRequested, active) }
                ).run(
                    check = running::get,
                    onManualLinked = { site -> openLambda175StartAgentLambda102Lambda95(setup, setupWarning, linkedThisRun, saved, config, start, siteLabel, loadingSetup, agentBusy, printing, pairingBusy, queues, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, pause, running, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs, site) },
                    onStatus = { message -> openLambda175StartAgentLambda102Lambda98(setupWarning, serviceAlert, lastServiceWarning, status, badge, tray, frame, firstReveal, message) }
                )
                // Normal return from run, meaning running was turned off. Any open alert is
                // closed.
                SwingUtilities.invokeLater { serviceAlert.element?.dispose(); openLambda175ShowStatus(status, badge, tray, "Agente detenido.", "DETENIDO") }
            } catch (error: Exception) {
                SwingUtilities.invokeLater {
                    // A second instance gets its own guidance. Other errors show their message, or
                    // a fallback when it has none.
                    if (error is DesktopAgent.AlreadyRunning) openLambda175ShowStatus(status, badge, tray, "Abre la otra instancia desde la bandeja o ciérrala y vuelve a iniciar.", "OTRA INSTANCIA ACTIVA", tone = Color(0xFEF3C7))
                    else openLambda175ShowStatus(status, badge, tray, error.message ?: "Error del agente", "REVISAR CONEXIÓN", tone = Color(0xFEF3C7))
                    // The window is brought forward so the error is seen even when the app sits in
                    // the tray.
                    openLambda175Reveal(frame, firstReveal)
                }
            } finally { running.set(false)
                SwingUtilities.invokeLater {
                    openLambda175StartAgentLambda102Lambda101(closeAfterStop, agentBusy, agentStartedAt, uptimeTimer, linkedThisRun, pendingJobs, pendingCancellations, queueStatus, config, editingPrinters, queues, serviceAlert, updateTimer, tray, frame, uptime, selectConnection, codeActions, codeHint, status, badge, loadingSetup, printing, pairingBusy, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, stop, changePrinter, useCode, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, clearRecent, recentJobs)
                }
            } }
}
