package com.calvero.printagent.desktop

import com.calvero.printagent.pairing.BrowserPairing
import com.squareup.moshi.Moshi
import java.awt.Color
import java.awt.Desktop
import java.awt.TrayIcon
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.JWindow
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.jvm.internal.Ref

object DesktopWindow {
    private val limeSoft = Color(0xEEF4CF)

    private val remotePrinterPage = URI("https://pos.example/pos/configuracion/impresora-remota")

    private fun openBrowser(status: JTextArea, badge: OpenBadge, tray: Ref.ObjectRef<TrayIcon?>, url: URI) {
        try {
            Desktop.getDesktop().browse(url)
            showStatus(status, badge, tray, "Confirma el código de este equipo en Nexora Web.", "ESPERANDO", limeSoft)
        } catch (e: Exception) {
            showStatus(status, badge, tray, "Windows no pudo abrir el navegador. Puedes usar el código del POS.", "REVISAR NAVEGADOR")
        }
    }

    private fun openRemotePrinterPage(localMode: Ref.BooleanRef, frame: JFrame) {
        // Local mode opens the page on localhost instead of the production POS page.
        val destination = if (localMode.element) URI("http://localhost:4200/pos/configuracion/impresora-remota") else remotePrinterPage
        // The browser launch runs off the UI thread, and its result is reported back on the UI
        // thread.
        Thread {
            val opened = runCatching { Desktop.getDesktop().browse(destination) }.isSuccess
            SwingUtilities.invokeLater {
                // The window may have been closed while the browser was launching.
                if (!frame.isDisplayable) return@invokeLater
                if (!opened) {
                    JOptionPane.showMessageDialog(
                        frame,
                        "Windows no pudo abrir el navegador. Abre el POS en $destination.",
                        "Abrir POS",
                        JOptionPane.INFORMATION_MESSAGE,
                    )
                }
            }
        }.start()
    }

    private fun startWebPairing(
        webPairing: AtomicBoolean,
        pairingBusy: Ref.BooleanRef,
        pairingProgress: JLabel,
        selectConnection: Ref.ObjectRef<() -> Unit>,
        webCancel: PrintButton,
        loadingSetup: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        config: JPasswordField,
        queues: PrintSelect<Any>,
        saved: Ref.ObjectRef<Any?>,
        environment: PrintSelect<String>,
        changingAutoStart: Ref.BooleanRef,
        webLogin: PrintButton,
        localMode: Ref.BooleanRef,
        browserUnavailable: Ref.BooleanRef,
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
        width: PrintSelect<String>,
        testPrint: PrintButton,
        testHint: JLabel,
        openPos: PrintButton,
        autoStart: JCheckBox,
        cancelTicket: PrintButton,
        queuesPaused: AtomicBoolean,
        queueList: JList<Any>,
        pendingJobs: DefaultListModel<Any>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<Any>,
        status: JTextArea,
        badge: OpenBadge,
        tray: Ref.ObjectRef<TrayIcon?>,
        frame: JFrame,
        webCode: JLabel,
        authorizationUrl: Ref.ObjectRef<URI?>,
        openAuthorization: PrintButton,
        closeAfterStop: Ref.BooleanRef,
        codeHint: JLabel,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        updateTimer: Timer,
        uptimeTimer: Timer,
        selectPrinter: Ref.ObjectRef<() -> Unit>,
        firstReveal: Ref.BooleanRef,
    ) {
        // Only one browser pairing runs at a time; a second call while one is active returns
        // without touching the UI.
        if (!webPairing.compareAndSet(false, true)) return
        pairingBusy.element = true
        pairingProgress.text = "Preparando acceso…"
        selectConnection.element()
        updateActions(loadingSetup, agentBusy, printing, pairingBusy, config, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
        webCancel.isEnabled = true
        webCancel.isVisible = true
        showStatus(status, badge, tray, "Preparando autorización en el navegador…", "CONECTANDO", limeSoft)
        Thread {
            // The field reader returns null when the body is not a JSON object or the field is not
            // a string.
            val parser = Moshi.Builder().build().adapter(Any::class.java)
            val result = runCatching {
                // The last lambda is polled by the pairing loop, so clearing webPairing (cancel)
                // makes it stop. A returned code is parsed here so a malformed code fails inside
                // runCatching instead of reaching the config field.
                BrowserPairing.authorize(
                    "windows",
                    { body, field -> (parser.fromJson(body) as? Map<*, *>)?.get(field) as? String },
                    { code, url ->
                        SwingUtilities.invokeLater {
                            // The code callback can arrive after a cancel or after the window is
                            // disposed; late callbacks are ignored.
                            if (!webPairing.get() || !frame.isDisplayable) return@invokeLater
                            webCode.text = "Código de tu equipo: $code"
                            webCode.isVisible = true
                            pairingProgress.text = "Confirma en el navegador"
                            val destination = URI(url)
                            authorizationUrl.element = destination
                            openAuthorization.isVisible = true
                            openBrowser(status, badge, tray, destination)
                        }
                    },
                    { webPairing.get() },
                )?.also { rawCode -> AgentLink.parse(rawCode.trim()) }
            }
            SwingUtilities.invokeLater {
                // Reads whether the pairing was cancelled and releases the single-run guard in one
                // step. This happens before the displayable check so the guard is cleared even if
                // the window is gone.
                val stillActive = webPairing.getAndSet(false)
                if (!frame.isDisplayable) return@invokeLater
                // A close requested while pairing was running is carried out here instead of
                // updating the setup controls.
                if (closeAfterStop.element) {
                    closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
                    return@invokeLater
                }
                pairingBusy.element = false
                authorizationUrl.element = null
                openAuthorization.isVisible = false
                // Manual code entry is offered only when the pairing ended on its own without a
                // code. A cancel leaves the current connection view as it is.
                if (stillActive && result.getOrNull() == null) {
                    browserUnavailable.element = result.exceptionOrNull() is BrowserPairing.Unavailable
                    if (browserUnavailable.element) codeHint.text = "<html>El inicio directo no está habilitado.<br>En el POS, elige «Copiar código completo».</html>"
                    showCodeEntry(selectConnection, codeActions, codeHint, config)
                }
                webCancel.isVisible = false
                webCode.isVisible = false
                // A code that arrives after a cancel is dropped, and the status then reads as
                // cancelled.
                result.getOrNull()?.takeIf { stillActive }?.let { rawCode ->
                    config.text = rawCode
                    updateActions(loadingSetup, agentBusy, printing, pairingBusy, config, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                    reveal(frame, firstReveal)
                    showAuthorizationConfirmation(frame, selectPrinter.element)
                    showStatus(status, badge, tray, "Sede autorizada. Elige la impresora y pulsa Vincular e iniciar.", "CÓDIGO LISTO", limeSoft)
                } ?: showStatus(
                    status,
                    badge,
                    tray,
                    when {
                        !stillActive -> "Autorización cancelada."
                        result.exceptionOrNull() is BrowserPairing.Unavailable -> "Inicio por navegador aún no habilitado. Usa el código del POS."
                        else -> "No se completó la autorización. Puedes usar el código del POS."
                    },
                    "SIN CONECTAR",
                )
                // Runs after pairingBusy is cleared so the buttons reflect the finished pairing in
                // both outcomes.
                updateActions(loadingSetup, agentBusy, printing, pairingBusy, config, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
            }
        }.start()
    }

    // Devuelve el enlace solo si coincide con el modo elegido; si no, muestra el aviso y devuelve null.
    private fun readPairingCode(localMode: Ref.BooleanRef, status: JTextArea, badge: OpenBadge, tray: Ref.ObjectRef<TrayIcon?>, value: String): AgentLink? {
        // A code whose local/remote kind differs from the selected mode is rejected with a hint to
        // switch modes.
        val message = try {
            val link = AgentLink.parse(value.trim())
            if (link.isLocal == localMode.element) return link
            if (link.isLocal)
                "Este código es local. Elige «Pruebas locales» y vuelve a pegarlo."
            else "Este código es remoto. Elige «Producción» y vuelve a pegarlo."
        } catch (e: IllegalArgumentException) {
            // Only parse errors with the HTTP-linking message are shown as they are; any other
            // failure gets the generic copy-code hint below.
            e.message?.takeIf { it.startsWith("Para vincular por HTTP") }
        } catch (_: Exception) {
            null
        } ?: "En el POS, selecciona «Copiar código completo» y vuelve a pegarlo."
        showStatus(status, badge, tray, message, "REVISAR CÓDIGO", Color(0xFEF3C7))
        return null
    }

    private fun isPendingCancellation(
        pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>,
        id: String,
    ) = pendingCancellations.contains(id)

    private fun showPendingJobs(
        pendingJobs: DefaultListModel<Any>,
        queuesPaused: AtomicBoolean,
        queueStatus: JLabel,
        jobs: List<String>,
    ) {
        // List model and label changes are made on the UI thread, whatever thread supplies the
        // jobs.
        SwingUtilities.invokeLater {
            pendingJobs.clear()
            jobs.forEach { id -> pendingJobs.addElement("Ticket #$id · Pendiente") }

            // While the queues are paused the list is still refreshed, but the status label keeps
            // its paused text. For example, two jobs give "2 pendientes" and an empty list gives
            // "Sin trabajos en cola.".
            if (!queuesPaused.get()) {
                queueStatus.text = if (jobs.isEmpty()) "Sin trabajos en cola." else "${jobs.size} pendientes"
            }
        }
    }
}
