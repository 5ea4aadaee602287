/*
 * Builds and runs the desktop window of a print agent with Swing. The window has a sidebar of four
 * sections switched through a CardLayout, a header with start, stop and quit controls, a status
 * banner and an optional system tray icon. open creates every control and many small mutable
 * holders on the event thread, then passes them as long argument lists to the helper functions, so
 * all state lives in locals captured by listeners rather than in fields. updateActions recomputes
 * which controls are visible and enabled from those flags, and it runs after most state changes.
 * Slow work runs on background threads that post results back with SwingUtilities.invokeLater,
 * where frame.isDisplayable stops work on a closed window: loading settings, browser pairing, the
 * agent loop, test prints, update checks and auto-start changes.
 */
package com.calvero.printagent.desktop

import com.calvero.printagent.pairing.BrowserPairing
import com.squareup.moshi.Moshi
import java.awt.AWTException
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Frame
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.datatransfer.DataFlavor
import java.awt.event.ActionEvent
import java.awt.geom.RoundRectangle2D
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.JWindow
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.round

object DesktopWindow {
    /**
     * Shared palette used by the painting classes below. ink is the default text and focus colour,
     * and lime fills primary buttons. limeSoft marks hover, the active sidebar entry and positive
     * status tones.
     */
    private val ink = Color(0x111315)
    private val background = Color(0xF2F5F9)
    private val lime = Color(0xD7E957)
    private val limeSoft = Color(0xEEF4CF)

    /**
     * Both fonts load on first use by type(). If the bundled resource is missing or cannot be
     * parsed, loadFont returns a system font at size 12 instead. type() then derives the wanted
     * size from whichever font was loaded.
     */
    private val regularFont by lazy { loadFont("/Manrope-Regular.ttf", Font.PLAIN) }
    private val boldFont by lazy { loadFont("/Manrope-Bold.ttf", Font.BOLD) }

    /**
     * Shows a modal notice that the application is already running; the dialog has no owner frame.
     * The work is posted with invokeLater, so callers on any thread may use it. Enter activates
     * the accept button through the root pane's default button, and Escape disposes the dialog
     * just as the button does. ImageIO.read is given the URL from getResource, so the icon
     * resource must be present for the dialog to open.
     */
    fun showAlreadyOpen() {
        SwingUtilities.invokeLater {
            val dialog = JDialog(null as Frame?, "Tallo Agent", true)
            val icon = ImageIO.read(DesktopWindow::class.java.getResource("/calvero-print-rounded.png"))
            val accept = PrintButton("Entendido", true, Color(0x879719)).apply {
                addActionListener { dialog.dispose() }
            }
            dialog.setIconImage(icon)
            dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
            dialog.isResizable = false
            dialog.contentPane = JPanel(BorderLayout(16, 16)).apply {
                background = Color.WHITE
                border = BorderFactory.createEmptyBorder(24, 24, 20, 24)
                add(
                    JLabel(ImageIcon(icon.getScaledInstance(42, 42, Image.SCALE_SMOOTH))).apply {
                        verticalAlignment = JLabel.TOP
                    },
                    BorderLayout.WEST
                )
                add(stack(8).apply {
                    add(text("Tallo Agent ya está abierto", 20, ink, true))
                    add(text("Abre la aplicación desde el icono de impresora", 13, muted))
                    add(text("junto al reloj de Windows.", 13, muted))
                }, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                    isOpaque = false
                    add(accept)
                }, BorderLayout.SOUTH)
            }
            dialog.rootPane.defaultButton = accept
            dialog.rootPane.registerKeyboardAction({ dialog.dispose() }, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)
            dialog.pack()
            dialog.setLocationRelativeTo(null)
            dialog.isVisible = true
        }
    }
    /**
     * These two colours are internal rather than private, so the rest of the module can reach
     * them. muted marks secondary text and disabled or empty combo entries. borderColor outlines
     * cards, lists and idle buttons.
     */
    internal val muted = Color(0x64748B)
    internal val borderColor = Color(0xE2E8F0)

    /**
     * Builds the desktop window, its sections and the tray icon, and wires each control
     * to its action. With [backgroundLaunch] the window stays hidden as long as a tray
     * icon could be added.
     */
    fun open(backgroundLaunch: Boolean) {
        // Everything below runs once on the event thread, in this order: control creation,
        // listeners, tray setup, layout, reveal, and finally loadEnvironment. Because of this
        // order, every listener already exists before the first settings load can change the
        // controls.
        SwingUtilities.invokeLater {
            val frame = JFrame("Talvora Print · Escritorio")
            val logo = ImageIO.read(DesktopWindow::class.java.getResource("/calvero-mark.png"))
            val appIcon = ImageIO.read(DesktopWindow::class.java.getResource("/calvero-print-rounded.png"))
            frame.iconImage = appIcon
            // The pairing code is held in a password field, so it is masked on screen and can be
            // read as a char array. onStartClicked wipes that array after parsing it.
            val connectionCode = JPasswordField(26)
            // Queue names are read once here, and refreshPrinters rebuilds this model later. The
            // width combo offers 80 and 58, which the "Ancho local (mm)" row presents as
            // millimetres.
            val queues = PrintSelect(SystemPrinter.queueNames().toTypedArray())
            val size = PrintSelect(arrayOf(80, 58))
            val refreshPrinters = PrintButton("Actualizar lista")
            val findPrinter = PrintButton("Agregar en Windows")
            val pasteCode = PrintButton("Pegar del portapapeles")
            val webLogin = PrintButton("Iniciar sesión con Talvora", true)
            val cancelWebLogin = PrintButton("Cancelar autorización")
                .apply { isVisible = false }
            // webPairing is true for as long as a browser authorization runs. It is atomic because
            // the pairing thread polls it as its keep-going signal while the event thread clears
            // it to cancel.
            val webPairing = AtomicBoolean(false)
            val connectionProgress = text("Preparando acceso…", 13, muted, true)
            // Shared state is kept in Ref holders so the section helpers can update it.
            val webAuthorizationUrl = Ref.ObjectRef<URI?>()
            val openAuthorization = PrintButton("Abrir navegador")
                .apply { isVisible = false }
            val webCode = JLabel().apply {
                font = type(15, true)
                isVisible = false
            }
            val start = PrintButton("Vincular e iniciar", true)
            val testPrint = PrintButton("Imprimir prueba")
            val testHint = text("Vincula una sede para habilitar la prueba.", 12, muted)
            val openWeb = PrintButton("Abrir POS de producción")
            val environment = PrintSelect(arrayOf("Producción", "Pruebas locales"))
            val localMode = Ref.BooleanRef()
            val autoStart = JCheckBox("Iniciar con Windows")
                .apply {
                    isOpaque = false
                    font = type(13)
                    isSelected = false
                    isEnabled = WindowsSettings.canAutoStart
                }
            val quit = PrintButton("Salir")
            val updateButton = PrintButton("Actualización disponible", true).apply { isVisible = false }
            // updateChecking keeps checks from overlapping, since the hourly timer and the manual
            // button share it. availableUpdate holds the version found by the last successful
            // check, or null when none is newer.
            val updateChecking = AtomicBoolean(false)
            val availableUpdate = Ref.ObjectRef<String?>()
            // Does nothing until a check has stored a version. On OK it asks the desktop browser
            // to open the installer address built for that version. If browse throws, for example
            // when browsing is not supported, the user gets a plain message instead.
            updateButton.addActionListener {
                val version = availableUpdate.element ?: return@addActionListener
                val shouldDownload = JOptionPane.showConfirmDialog(
                    frame,
                    "Talvora Print $version está disponible. ¿Quieres descargar el instalador oficial?",
                    "Actualizar Talvora Print",
                    JOptionPane.OK_CANCEL_OPTION,
                ) == JOptionPane.OK_OPTION
                if (shouldDownload) {
                    runCatching { Desktop.getDesktop().browse(DesktopUpdates.installer(version)) }
                        .onFailure {
                            JOptionPane.showMessageDialog(frame, "Abre talvora.example/print para descargar la actualización.")
                        }
                }
            }
            val checkUpdatesButton = PrintButton("Buscar actualizaciones")
            val updateStatus = text("Versión instalada: ${DesktopVersion.value}", 12, muted)
            checkUpdatesButton.addActionListener {
                checkForUpdate(updateChecking, checkUpdatesButton, updateStatus, frame, availableUpdate, updateButton, true)
            }
            // Fires every 3,600,000 ms, which is once an hour, on the event thread. It is started
            // near the end of open and stopped only by closeApp. Timer checks pass manual = false,
            // so a failed check leaves the status line unchanged.
            val updateTimer = Timer(3_600_000) {
                checkForUpdate(updateChecking, checkUpdatesButton, updateStatus, frame, availableUpdate, updateButton)
            }
            val changePrinter = PrintButton("Cambiar impresora", true)
            val printerEntries = DefaultListModel<String>()
            // savedFleet holds the printers the agent will be given. It starts empty.
            // onEnvironmentLoaded, mergeFleetEntry and the remove handler each assign a new list
            // to it instead of mutating the current one.
            val savedFleet = Ref.ObjectRef<List<FleetPrinter>>()
            savedFleet.element = mutableListOf()
            val addPrinter = PrintButton("Agregar a flota")
            val removePrinter = PrintButton("Quitar de flota")
            val printerHint = text(
                "Puedes registrar varias colas. Los tickets con destino usan el id de cola.",
                12,
                muted,
            )
            // Shows one line per active fleet printer, built by refreshFleetList. The remove
            // handler depends on its row indexes matching the active entries of savedFleet in
            // order.
            val printers = JList(printerEntries).apply {
                font = type(13)
                fixedCellHeight = 27
            }
            val stop = PrintButton("Detener").apply { isEnabled = false }
            val locationLabel = text("Sede sin vincular", 12, ink, true)
            val uptimeLabel = text("Agente detenido", 11, muted)
            // runningSince stores System.nanoTime() when the agent starts and null once it stops.
            // The one-second uptimeTimer reformats uptimeLabel from it through refreshUptime.
            val runningSince = Ref.ObjectRef<Long?>()
            val uptimeTimer = Timer(1_000) { refreshUptime(runningSince, uptimeLabel) }
            val status = JTextArea("Vincula esta computadora a una sede para recibir tickets.", 3, 28).apply {
                isEditable = false
                isOpaque = false
                lineWrap = true
                wrapStyleWord = true
                border = BorderFactory.createEmptyBorder(4, 0, 0, 0)
            }
            // These three flags are read by the agent thread as well as the event thread, which is
            // why they are atomics. running keeps the agent loop alive. queuePaused is handed to
            // the agent as its paused check. queueRefreshRequested is consumed by waitForNextPoll
            // to end the wait between polls early.
            val running = AtomicBoolean(false)
            val queuePaused = AtomicBoolean(false)
            val queueRefreshRequested = AtomicBoolean(false)
            val pauseQueue = PrintButton("Pausar impresión")
            // The ticket list switches between these two models. pendingQueue is refilled from the
            // agent's pending reports. recentQueue keeps the latest results, newest first, up to
            // 25.
            val pendingQueue = DefaultListModel<String>()
            val recentQueue = DefaultListModel<String>()
            val queueStatus = text("Inicia el agente para consultar la cola.", 13, muted)
            val recentButton = PrintButton("Ver recientes")
            val tickets = JList(pendingQueue).apply {
                font = type(13)
                fixedCellHeight = 27
            }
            // Toggles pause and requests an immediate poll, so the agent picks up the new state
            // without waiting out the rest of its 18-second pause. The status line explains the
            // paused state, or announces the refresh after resuming.
            pauseQueue.addActionListener {
                val paused = !queuePaused.get()
                queuePaused.set(paused)
                queueRefreshRequested.set(true)
                pauseQueue.text = if (paused) "Reanudar impresión" else "Pausar impresión"
                queueStatus.text = if (paused) {
                    "La impresión está pausada. Los tickets se quedan en cola."
                } else {
                    "Actualizando trabajos pendientes…"
                }
            }
            // Chooses the other view by comparing the current model by identity. It then relabels
            // the button so the button always names the view it will switch to.
            recentButton.addActionListener {
                val showingRecent = tickets.model === recentQueue
                tickets.model = if (showingRecent) pendingQueue else recentQueue
                recentButton.text = if (showingRecent) "Ver recientes" else "Ver cola"
            }
            // Holds the ids of tickets the user asked to cancel. It is a concurrent set because
            // the agent thread checks it through cancelRequested while the event thread adds to
            // it. showJobResult removes an id once that ticket's result arrives, and
            // onAgentStopped clears the whole set.
            val cancelledJobs = ConcurrentHashMap.newKeySet<String>()
            val cancelTicket = PrintButton("Cancelar ticket").apply { isEnabled = false }
            val clearRecent = PrintButton("Limpiar recientes").apply { isEnabled = false }
            val openWindowsQueue = PrintButton("Abrir cola de Windows")
            // Any event that can change the selection, the pause state, the visible model or the
            // recent list runs refreshQueueActions again, so the cancel and clear buttons follow
            // these listeners.
            tickets.addListSelectionListener {
                refreshQueueActions(cancelTicket, running, queuePaused, tickets, pendingQueue, clearRecent, recentQueue)
            }
            pauseQueue.addActionListener {
                refreshQueueActions(cancelTicket, running, queuePaused, tickets, pendingQueue, clearRecent, recentQueue)
            }
            recentButton.addActionListener {
                refreshQueueActions(cancelTicket, running, queuePaused, tickets, pendingQueue, clearRecent, recentQueue)
            }
            clearRecent.addActionListener {
                recentQueue.clear()
                refreshQueueActions(cancelTicket, running, queuePaused, tickets, pendingQueue, clearRecent, recentQueue)
            }
            // Recovers the id from the list text. Example: "Ticket #42 · Pendiente" loses the
            // "Ticket #" prefix and everything from " ·", which leaves "42". The cancel button is
            // enabled only while the pending view is shown, so the text comes from the pending
            // format written by showPendingJobs. Adding the id and requesting a poll lets the
            // agent see the cancellation on its next cycle.
            cancelTicket.addActionListener {
                if (!cancelTicket.isEnabled) return@addActionListener
                val selected = tickets.selectedValue ?: return@addActionListener
                val ticket = selected.removePrefix("Ticket #").substringBefore(" ·")
                cancelledJobs.add(ticket)
                queueRefreshRequested.set(true)
                queueStatus.text = "Cancelación solicitada para el ticket #$ticket."
            }
            // Asks the Windows printer UI to show the queue of the selected printer: rundll32 runs
            // printui.dll, /o opens the queue view and /n names the printer. If the process cannot
            // be started, a message tells the user where to find the printer instead.
            openWindowsQueue.addActionListener {
                val printer = queues.selectedItem as? String ?: return@addActionListener
                runCatching {
                    ProcessBuilder(
                        "rundll32.exe",
                        "printui.dll,PrintUIEntry",
                        "/o",
                        "/n",
                        printer,
                    ).start()
                }.onFailure {
                    JOptionPane.showMessageDialog(
                        frame,
                        "Abre Impresoras y escáneres en Windows y selecciona $printer.",
                    )
                }
            }
            // Status pill: paints its background as a rounded shape behind the text.
            val badge = BadgeLabel()
            // These per-window flags are shared by the listeners and helpers. agentBusy covers a
            // whole agent run, from startAgent until onAgentStopped. printing covers a test print,
            // pairingBusy a browser authorization, and linkedThisRun becomes true once the running
            // agent has confirmed its site. closeAfterStopping asks whichever of these activities
            // finishes to close the window instead of resetting the controls.
            val trayIcon = Ref.ObjectRef<TrayIcon?>()
            val closeAfterStopping = Ref.BooleanRef()
            val editingPrinters = Ref.BooleanRef()
            val saved = Ref.ObjectRef<SavedSetup?>()
            val agentBusy = Ref.BooleanRef()
            val linkedThisRun = Ref.BooleanRef()
            val printing = Ref.BooleanRef()
            val pairingBusy = Ref.BooleanRef()
            val loadingSetup = Ref.BooleanRef()
            // Starts true, so the environment listener ignores selection changes made while
            // the saved setup loads.
            loadingSetup.element = true
            // updatingAutoStart is true while a background auto-start change runs.
            // lastServiceWarning remembers the last warning shown as a pop-up, so the same text is
            // not shown twice in a row. serviceAlert holds that pop-up window. browserUnavailable
            // records that direct browser sign-in was refused, which keeps the web-login button
            // hidden.
            val updatingAutoStart = Ref.BooleanRef()
            val lastServiceWarning = Ref.ObjectRef<String?>()
            val serviceAlert = Ref.ObjectRef<JWindow?>()
            val browserUnavailable = Ref.BooleanRef()
            val useCode = PrintButton("Usar código del POS")
            val manualHint = text("En Impresora remota, elige «Copiar código completo».", 12, muted)
                .apply { isVisible = false }
            // The code field and the paste button stay hidden until showCodeEntry reveals them.
            // That happens from the use-code button, after a failed browser pairing, after a
            // failed settings load, in local mode without a setup, or when the agent stops with a
            // code still typed.
            val manualActions = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                isOpaque = false
                isVisible = false
                add(connectionCode)
                add(pasteCode)
            }
            // These placeholders do nothing until the navigation is built further down. Listeners
            // created before then capture the holder rather than the function, so once the holder
            // is reassigned they call the real section switcher.
            val selectConnection = Ref.ObjectRef<() -> Unit>()
            selectConnection.element = {}
            val selectPrinter = Ref.ObjectRef<() -> Unit>()
            selectPrinter.element = {}
            // The document listener is given the same arguments as updateActions. Typing or
            // clearing a code therefore changes readyToLink, which decides whether the start
            // button or the web-login button is shown.
            connectionCode.document.addDocumentListener(UpdateActionsListener(
                loadingSetup, agentBusy, printing, pairingBusy, connectionCode,
                queues, saved, environment, updatingAutoStart, webLogin, localMode, browserUnavailable,
                connectionProgress, start, pauseQueue, running, linkedThisRun, stop, changePrinter, useCode,
                manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                clearRecent, recentQueue,
            ))
            queues.addActionListener {
                updateActions(
                    loadingSetup, agentBusy, printing, pairingBusy, connectionCode,
                    queues, saved, environment, updatingAutoStart, webLogin, localMode, browserUnavailable,
                    connectionProgress, start, pauseQueue, running, linkedThisRun, stop, changePrinter, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
            }
            useCode.addActionListener {
                showCodeEntry(selectConnection, manualActions, manualHint, connectionCode)
                updateActions(
                    loadingSetup, agentBusy, printing, pairingBusy, connectionCode,
                    queues, saved, environment, updatingAutoStart, webLogin, localMode, browserUnavailable,
                    connectionProgress, start, pauseQueue, running, linkedThisRun, stop, changePrinter, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
            }

            // firstReveal makes the first reveal of the window maximise it. Later reveals only
            // restore it from the minimised state and keep its size.
            val firstReveal = Ref.BooleanRef()
            firstReveal.element = true
            openWeb.addActionListener {
                openRemotePrinterPage(localMode, frame)
            }
            openAuthorization.addActionListener {
                webAuthorizationUrl.element?.let { openBrowser(status, badge, trayIcon, it) }
            }
            // Cancelling only clears webPairing and disables the button. The pairing thread sees
            // the cleared flag through its poll and then runs the normal completion path, which
            // reports the cancellation and restores the controls.
            cancelWebLogin.addActionListener {
                webPairing.set(false)
                cancelWebLogin.isEnabled = false
                openAuthorization.isVisible = false
                connectionProgress.text = "Cancelando…"
            }
            webLogin.addActionListener {
                startWebPairing(
                    webPairing, pairingBusy, connectionProgress, selectConnection, cancelWebLogin,
                    loadingSetup, agentBusy, printing, connectionCode, queues, saved, environment,
                    updatingAutoStart, webLogin, localMode, browserUnavailable, start, pauseQueue, running,
                    linkedThisRun, stop, changePrinter, useCode, manualActions, pasteCode, refreshPrinters,
                    findPrinter, addPrinter, removePrinter, size, testPrint, testHint, openWeb, autoStart,
                    cancelTicket, queuePaused, tickets, pendingQueue, clearRecent, recentQueue, status, badge,
                    trayIcon, frame, webCode, webAuthorizationUrl, openAuthorization, closeAfterStopping, manualHint,
                    serviceAlert, updateTimer, uptimeTimer, selectPrinter, firstReveal,
                )
            }
            // Focuses the field first, so a later Ctrl+V lands there even when the clipboard read
            // fails. A read that throws or holds no text becomes an empty string. The code is
            // checked against the selected environment before it is written to the field, so a
            // code for the wrong mode never reaches the field.
            pasteCode.addActionListener {
                connectionCode.requestFocusInWindow()
                val code = runCatching {
                    Toolkit.getDefaultToolkit().systemClipboard
                        .getData(DataFlavor.stringFlavor) as? String
                }.getOrNull()?.trim().orEmpty()
                if (code.isEmpty()) {
                    showStatus(
                        status, badge, trayIcon,
                        "Copia el código completo desde el POS o pégalo con Ctrl+V.",
                        "PORTAPAPELES VACÍO", Color(0xFEF3C7),
                    )
                    return@addActionListener
                }
                val parsed = readPairingCode(localMode, status, badge, trayIcon, code)
                    ?: return@addActionListener
                connectionCode.text = code
                val source = if (parsed.isLocal) "Código local pegado. " else "Código pegado. "
                showStatus(
                    status, badge, trayIcon,
                    source + "Elige una impresora y pulsa Vincular e iniciar.",
                    "CÓDIGO LISTO", limeSoft,
                )
            }
            // Rebuilds the model from the current queue list. The previous selection is restored
            // only if that name still exists. Otherwise the new DefaultComboBoxModel keeps its own
            // default: the first name, or nothing when the list is empty.
            refreshPrinters.addActionListener {
                val selected = queues.selectedItem
                queues.model = DefaultComboBoxModel(SystemPrinter.queueNames().toTypedArray())
                if ((0 until queues.itemCount).any { queues.getItemAt(it) == selected }) {
                    queues.selectedItem = selected
                }
            }
            // On a non-Windows system check throws, and the catch shows the manual route to the
            // printer settings. The same fallback message appears if starting the settings page
            // fails.
            findPrinter.addActionListener {
                try {
                    check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
                    ProcessBuilder("cmd.exe", "/d", "/c", "start", "ms-settings:printers").start()
                    showStatus(
                        status, badge, trayIcon,
                        "Agrega la impresora en Windows y vuelve a actualizar la lista.",
                        "BUSCANDO", limeSoft,
                    )
                } catch (e: Exception) {
                    showStatus(
                        status, badge, trayIcon,
                        "Abre Configuración de Windows → Impresoras y escáneres.",
                        "BUSCAR IMPRESORA", limeSoft,
                    )
                }
            }
            // onStartClicked validates the queue, the code or saved link, and the fleet, then
            // hands a new SavedSetup to startAgent. The event is forwarded but not read.
            start.addActionListener {
                onStartClicked(
                    queues, connectionCode, saved, localMode,
                    autoStart, status, badge, trayIcon, savedFleet, size, printerEntries,
                    running, lastServiceWarning, runningSince, uptimeTimer,
                    linkedThisRun,
                    agentBusy, manualActions, manualHint, uptimeLabel,
                    locationLabel, loadingSetup, printing, pairingBusy, environment, updatingAutoStart,
                    webLogin, browserUnavailable, connectionProgress, start, pauseQueue, stop, changePrinter,
                    useCode, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, testPrint, testHint,
                    openWeb, cancelTicket, queuePaused, tickets, pendingQueue, clearRecent, recentQueue,
                    cancelledJobs, queueStatus, queueRefreshRequested, serviceAlert, frame, firstReveal,
                    closeAfterStopping, editingPrinters, updateTimer, selectConnection, it,
                )
            }
            // Uses the queue and width as chosen now, and a detected paper width takes precedence
            // over the combo. An existing entry with the same id is replaced rather than
            // duplicated.
            addPrinter.addActionListener {
                val entry = fleetFromSelection(queues, size) ?: run {
                    showStatus(status, badge, trayIcon, "Selecciona cola y ancho antes de agregar.", "ELIGE IMPRESORA", limeSoft)
                    return@addActionListener
                }
                mergeFleetEntry(savedFleet, printerEntries, entry)
                showStatus(status, badge, trayIcon, "${entry.name} quedó en la flota.", "FLOTA ACTUALIZADA", limeSoft)
            }
            removePrinter.addActionListener { onRemoveFleetPrinterClicked(printers, savedFleet, status, badge, trayIcon, printerEntries, it) }
            testPrint.addActionListener {
                onTestPrintClicked(
                    testPrint, queues, size, printing, status, badge, trayIcon, loadingSetup,
                    agentBusy, pairingBusy, connectionCode, saved, environment,
                    updatingAutoStart, webLogin, localMode, browserUnavailable, connectionProgress, start,
                    pauseQueue, running, linkedThisRun, stop, changePrinter, useCode, manualActions, pasteCode,
                    refreshPrinters, findPrinter, addPrinter, removePrinter, testHint, openWeb, autoStart,
                    cancelTicket, queuePaused, tickets, pendingQueue, clearRecent, recentQueue, closeAfterStopping,
                    serviceAlert, updateTimer, uptimeTimer, frame, it,
                )
            }
            // Stopping only clears running. The agent loop ends after its current operation, and
            // onAgentStopped, reached from runAgent's finally block, resets everything else.
            // updateActions runs at once, so stop and change-printer become disabled while the
            // agent winds down.
            stop.addActionListener {
                running.set(false)
                updateActions(
                    loadingSetup, agentBusy, printing, pairingBusy, connectionCode,
                    queues, saved, environment, updatingAutoStart, webLogin, localMode, browserUnavailable,
                    connectionProgress, start, pauseQueue, running, linkedThisRun, stop, changePrinter, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
                showStatus(status, badge, trayIcon, "Deteniendo después de la operación actual…", "DETENIENDO")
            }
            // Marks the stop as an edit, so onAgentStopped shows the printer hint and focuses the
            // queue combo. It then shows the printer section and stops the agent through the stop
            // button's own handler.
            changePrinter.addActionListener {
                editingPrinters.element = true
                selectPrinter.element()
                stop.doClick()
            }
            // The header button and the tray menu share requestExit. It closes at once when
            // nothing is busy and otherwise defers the close until the busy work ends.
            quit.addActionListener {
                requestExit(
                    agentBusy, pairingBusy, printing, closeAfterStopping, running, stop,
                    webPairing, serviceAlert, updateTimer, uptimeTimer, trayIcon, frame,
                )
            }
            // The tray is optional. Without tray support, or when adding the icon fails, trayIcon
            // stays null: showStatus then sets no tooltip and the window is revealed even for a
            // background launch. The menu handlers re-post their work with invokeLater before
            // touching Swing.
            if (SystemTray.isSupported()) {
                val popup = PopupMenu()
                popup.add(MenuItem("Abrir Talvora Print").apply {
                    addActionListener { SwingUtilities.invokeLater { reveal(frame, firstReveal) } }
                })
                popup.add(MenuItem("Salir").apply {
                    addActionListener {
                        SwingUtilities.invokeLater {
                            requestExit(
                                agentBusy, pairingBusy, printing, closeAfterStopping, running,
                                stop, webPairing, serviceAlert, updateTimer, uptimeTimer, trayIcon, frame,
                            )
                        }
                    }
                })
                // isImageAutoSize scales the app icon to the tray's slot. The icon's own action
                // event reveals the window, just like the menu's open item.
                val icon = TrayIcon(appIcon, "Talvora Print", popup).apply {
                    isImageAutoSize = true
                    addActionListener { SwingUtilities.invokeLater { reveal(frame, firstReveal) } }
                }
                try {
                    SystemTray.getSystemTray().add(icon)
                    trayIcon.element = icon
                } catch (e: AWTException) {
                    // Without a tray icon the window stays the only way back in.
                }
            }
            // Closing is handled by the listener: with a tray icon the window only hides; without
            // one it is minimized while busy and closes when idle.
            frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
            frame.addWindowListener(WindowCloseListener(
                trayIcon, frame, agentBusy, pairingBusy, printing, serviceAlert, updateTimer, uptimeTimer,
            ))

            // The sidebar reuses the window background colour. selectSection gives the active
            // entry limeSoft with ink text and the others the sidebar colour with
            // sidebarForeground text.
            val sidebar = background
            val sidebarForeground = Color(0x394657)
            val sidebarActive = limeSoft
            val pageTitle = text("Conexión", 32, ink, true)
            val pageDescription = text("Vincula este equipo para recibir tickets de tu sede.", 14, muted)
            val cardLayout = CardLayout()
            val pages = JPanel(cardLayout).apply { isOpaque = false }
            // The badge starts with the neutral borderColor fill. Each later showStatus call
            // replaces its text, background and foreground.
            badge.apply { isOpaque = false; background = borderColor; foreground = ink; font = type(11, true); border = BorderFactory.createEmptyBorder(6, 10, 6, 10) }

            status.apply { font = type(13); foreground = muted }
            val statusBanner = Card(limeSoft, limeSoft).apply {
                layout = BorderLayout(12, 0)
                add(status, BorderLayout.CENTER)
                add(badge, BorderLayout.EAST)
            }

            // The three inputs share one font, colours and a 250×36 preferred size, so they line
            // up inside the setting rows.
            listOf<JComponent>(
                connectionCode,
                queues,
                size,
            ).forEach {
                it.font = type(14)
                it.foreground = ink
                it.background = Color.WHITE
                it.preferredSize = Dimension(250, 36)
            }
            connectionCode.border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(borderColor),
                BorderFactory.createEmptyBorder(0, 10, 0, 10),
            )
            val printerActions = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                isOpaque = false
                add(findPrinter)
                add(refreshPrinters)
            }
            // The connection column holds every pairing control at once. updateActions and the
            // pairing flow change their visibility instead of swapping panels.
            val connectionActions = stack(8).apply {
                add(environment)
                add(openWeb)
                add(useCode)
                add(manualHint)
                add(manualActions)
                add(webCode)
                add(openAuthorization)
                add(cancelWebLogin)
            }
            // Each card name must match a key in pageKeys and pageText. selectSection shows the
            // card by that name and reads the description with getValue, which throws for an
            // unknown key.
            pages.add(settings(settingRow(
                "Vinculación de sede", "Autoriza este equipo para recibir tickets.", connectionActions,
            )), "Conexión")
            val printerControls = stack(8).apply {
                add(changePrinter)
                add(queues)
                add(printerActions)
                add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                    isOpaque = false
                    add(addPrinter)
                    add(removePrinter)
                })
            }
            // The printer page is the only page wrapped in a scroll pane. It carries four rows,
            // one of which contains the 72-pixel fleet list.
            pages.add(calveroScroll(settings(
                settingRow("Impresora", "Para Bluetooth, agrega la impresora en Windows.", printerControls, true),
                settingRow(
                    "Flota de impresión", "", stack(6).apply {
                        add(printerHint)
                        add(calveroScroll(printers).apply {
                            preferredSize = Dimension(360, 72)
                            border = BorderFactory.createLineBorder(borderColor)
                        })
                    }, true,
                ),
                settingRow("Ancho local (mm)", "Para pruebas y tickets sin ancho definido en Talvora.", size),
                settingRow("Impresión de prueba", "", stack(6).apply {
                    add(testPrint)
                    add(testHint)
                }),
            )), "Impresora")
            // The row holds the view and pause toggles. Below it come the queue status, a usage
            // note, the cancel, clear and Windows-queue buttons, and the ticket list.
            pages.add(settings(
                settingRow("Cola de impresión", "", JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                    isOpaque = false
                    add(recentButton)
                    add(pauseQueue)
                },
                ),
                stack(8).apply {
                    border = BorderFactory.createEmptyBorder(12, 0, 14, 0)
                    add(queueStatus)
                    add(text(
                        "Pausa la impresión para cancelar un ticket pendiente. Recientes conserva los últimos 25 resultados.",
                        12, muted,
                    ))
                    add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                        isOpaque = false
                        add(cancelTicket)
                        add(clearRecent)
                        add(openWindowsQueue)
                    })
                    add(calveroScroll(tickets).apply {
                        preferredSize = Dimension(480, 155)
                        border = BorderFactory.createLineBorder(borderColor)
                    })
                },
            ), "Cola")
            pages.add(settings(
                settingRow("Abrir al iniciar sesión", "Inicia Talvora Print en segundo plano.", autoStart),
                settingRow("Actualizaciones", "Descarga el instalador cuando haya una versión nueva.", stack(6).apply {
                    add(updateStatus)
                    add(checkUpdatesButton)
                }),
            ), "Preferencias")

            // linkedMapOf keeps insertion order. That order sets the order of the sidebar buttons
            // and the order in which selectSection repaints them.
            val pageKeys = linkedMapOf(
                "Conexión" to PrintButton("Conexión"),
                "Impresora" to PrintButton("Impresora"),
                "Cola" to PrintButton("Cola"),
                "Preferencias" to PrintButton("Preferencias"),
            )
            val pageText = mapOf(
                "Conexión" to "Vincula este equipo para recibir tickets de tu sede.",
                "Impresora" to "Selecciona la impresora y prueba el papel.",
                "Cola" to "Consulta los tickets y controla la impresión.",
                "Preferencias" to "Configura cómo inicia el agente en Windows.",
            )

            val navigation = JPanel(BorderLayout()).apply {
                background = sidebar
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, borderColor),
                    BorderFactory.createEmptyBorder(22, 12, 20, 12),
                )
                preferredSize = Dimension(112, 0)
            }
            val navigationStack = stack(8)
            // logo!! fails when the mark image could not be read. sidebarLogo then turns the image
            // into a set of pre-scaled variants for the 42-pixel-high label.
            navigationStack.add(JLabel(ImageIcon(sidebarLogo(logo!!))).apply {
                horizontalAlignment = SwingConstants.CENTER
                maximumSize = Dimension(Int.MAX_VALUE, 42)
            })
            navigationStack.add(Box.createVerticalStrut(17))
            val icons = mapOf(
                "Conexión" to "connection",
                "Impresora" to "printer",
                "Cola" to "queue",
                "Preferencias" to "preferences",
            )
            // Each button loads its icon from a resource named after the section through the icons
            // map, so every section name needs an entry there. The "navigation" client property
            // switches PrintButton to its sidebar painting.
            pageKeys.forEach { (name, button) ->
                val image = ImageIO.read(DesktopWindow::class.java.getResource("/nav-${icons.getValue(name)}.png"))
                button.apply {
                    icon = ImageIcon(image.getScaledInstance(23, 23, Image.SCALE_SMOOTH))
                    putClientProperty("navigation", true)
                    font = type(11)
                    horizontalAlignment = SwingConstants.CENTER
                    horizontalTextPosition = SwingConstants.CENTER
                    verticalTextPosition = SwingConstants.BOTTOM
                    iconTextGap = 4
                    border = BorderFactory.createEmptyBorder(8, 3, 8, 3)
                    maximumSize = Dimension(Int.MAX_VALUE, 59)
                    addActionListener {
                        selectSection(
                            pageTitle, pageDescription, pageText, cardLayout, pages, pageKeys,
                            sidebarActive, sidebar, sidebarForeground, name,
                        )
                    }
                }
                navigationStack.add(button)
            }
            navigation.add(navigationStack, BorderLayout.NORTH)

            // With the sections built, the placeholder holders now switch sections for real. The
            // connection section is shown first.
            selectConnection.element = {
                selectSection(
                    pageTitle, pageDescription, pageText, cardLayout, pages, pageKeys,
                    sidebarActive, sidebar, sidebarForeground, "Conexión",
                )
            }
            selectPrinter.element = {
                selectSection(
                    pageTitle, pageDescription, pageText, cardLayout, pages, pageKeys,
                    sidebarActive, sidebar, sidebarForeground, "Impresora",
                )
            }
            selectConnection.element()
            // This first pass over the control states runs before any settings are read.
            // loadingSetup is still true, so idle is false and most inputs start disabled.
            updateActions(
                loadingSetup, agentBusy, printing, pairingBusy, connectionCode,
                queues, saved, environment, updatingAutoStart, webLogin, localMode, browserUnavailable,
                connectionProgress, start, pauseQueue, running, linkedThisRun, stop, changePrinter, useCode,
                manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                clearRecent, recentQueue,
            )

            val header = JPanel(BorderLayout()).apply {
                background = Color.WHITE
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, borderColor),
                    BorderFactory.createEmptyBorder(14, 24, 14, 24),
                )
            }
            val service = stack(2).apply {
                add(text("Talvora Print", 16, ink, true))
                add(text("v${DesktopVersion.value}", 11, muted))
                add(locationLabel)
                add(uptimeLabel)
            }
            header.add(service, BorderLayout.CENTER)
            header.add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                isOpaque = false
                preferredSize = Dimension(370, 40)
                add(webLogin)
                add(connectionProgress)
                add(start)
                add(stop)
                add(quit)
            }, BorderLayout.EAST)
            val headerHost = JPanel(BorderLayout()).apply {
                background = Color.WHITE
                add(header, BorderLayout.NORTH)
                // The update button gets a row of its own under the header. That row is laid out
                // by HeaderFlowLayout, which is constructed with the same button.
                add(JPanel(HeaderFlowLayout(updateButton)).apply {
                    isOpaque = false
                    add(updateButton)
                }, BorderLayout.CENTER)
            }

            val content = Card(background, background, 36).apply {
                layout = BorderLayout(0, 16)
                border = BorderFactory.createEmptyBorder(18, 22, 18, 22)
                add(stack(9).apply {
                    add(pageTitle)
                    add(pageDescription)
                    add(JSeparator().apply { foreground = borderColor })
                }, BorderLayout.NORTH)
                add(Card(Color.WHITE, Color.WHITE, 28).apply {
                    layout = BorderLayout(0, 12)
                    border = BorderFactory.createEmptyBorder(16, 16, 16, 16)
                    add(statusBanner, BorderLayout.NORTH)
                    add(pages, BorderLayout.CENTER)
                }, BorderLayout.CENTER)
            }
            val workspace = JPanel(BorderLayout()).apply {
                background = Color.WHITE
                add(headerHost, BorderLayout.NORTH)
                add(JPanel(BorderLayout()).apply {
                    isOpaque = false
                    border = BorderFactory.createEmptyBorder(10, 8, 8, 10)
                    add(content, BorderLayout.CENTER)
                }, BorderLayout.CENTER)
            }
            frame.contentPane = JPanel(BorderLayout()).apply {
                background = Color.WHITE
                add(navigation, BorderLayout.WEST)
                add(workspace, BorderLayout.CENTER)
            }
            // The preferred content size sets the first packed window size. The minimum size is
            // applied after pack, so the user cannot shrink the window below 840×570.
            frame.contentPane.preferredSize = Dimension(1000, 610)
            frame.isResizable = true
            frame.pack()
            frame.minimumSize = Dimension(840, 570)
            frame.setLocationRelativeTo(null)
            // The hourly timer starts and an automatic update check runs at once. With a
            // background launch and a working tray icon the window stays hidden here. Otherwise it
            // is revealed now, before the settings finish loading.
            updateTimer.start()
            checkForUpdate(updateChecking, checkUpdatesButton, updateStatus, frame, availableUpdate, updateButton)
            if (!backgroundLaunch || trayIcon.element == null) reveal(frame, firstReveal)
            // The change is ignored in local mode, before a setup exists, or while another change
            // is still running. The clicked state is written on a background thread and then read
            // back from Windows. If the read value differs, check throws and the failure path
            // runs.
            autoStart.addActionListener {
                if (localMode.element || saved.element == null || updatingAutoStart.element) return@addActionListener
                val enabled = autoStart.isSelected
                updatingAutoStart.element = true
                updateActions(
                    loadingSetup, agentBusy, printing, pairingBusy, connectionCode,
                    queues, saved, environment, updatingAutoStart, webLogin, localMode, browserUnavailable,
                    connectionProgress, start, pauseQueue, running, linkedThisRun, stop, changePrinter, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
                Thread {
                    val result = runCatching {
                        WindowsSettings.setAutoStart(enabled)
                        check(WindowsSettings.autoStartEnabled() == enabled) {
                            "Windows no confirmó el cambio de inicio automático"
                        }
                    }
                    SwingUtilities.invokeLater {
                        updatingAutoStart.element = false
                        if (!frame.isDisplayable) return@invokeLater
                        if (result.isFailure) {
                            // Setting isSelected fires no ActionEvent, so reverting the checkbox
                            // does not re-enter this listener.
                            autoStart.isSelected = !enabled
                            JOptionPane.showMessageDialog(
                                frame, result.exceptionOrNull()?.message,
                                "Inicio con Windows", JOptionPane.WARNING_MESSAGE,
                            )
                        }
                        updateActions(
                            loadingSetup, agentBusy, printing, pairingBusy, connectionCode,
                            queues, saved, environment, updatingAutoStart, webLogin, localMode,
                            browserUnavailable, connectionProgress, start, pauseQueue, running,
                            linkedThisRun, stop, changePrinter, useCode, manualActions, pasteCode,
                            refreshPrinters, findPrinter, addPrinter, removePrinter, size, testPrint, testHint,
                            openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue, clearRecent,
                            recentQueue,
                        )
                    }
                }.start()
            }
            environment.addActionListener {
                // Index 1 is the local-testing entry, so requested is true when local mode is
                // chosen.
                val requested = environment.selectedIndex == 1
                // A switch is applied only when the choice really differs and no load, start,
                // stop, pairing or print is running. While loadingSetup is set, setting
                // the selection from code fires this listener without effect.
                if (requested != localMode.element && !loadingSetup.element && !agentBusy.element &&
                    !pairingBusy.element && !printing.element
                ) {
                    // On a real switch, the typed code, the hints, the recent results and the
                    // pause state are reset, and the ticket view returns to the pending list. The
                    // other environment's settings then load with resume = false, so no agent
                    // starts automatically.
                    localMode.element = requested
                    connectionCode.text = ""
                    manualActions.isVisible = false
                    manualHint.isVisible = false
                    recentQueue.clear()

                    queuePaused.set(false)
                    queueRefreshRequested.set(false)
                    pauseQueue.text = "Pausar impresión"
                    tickets.model = pendingQueue
                    recentButton.text = "Ver recientes"
                    loadEnvironment(
                        loadingSetup, localMode, agentBusy, printing, pairingBusy,
                        connectionCode, queues, saved, environment, updatingAutoStart, webLogin,
                        browserUnavailable, connectionProgress, start, pauseQueue, running, linkedThisRun,
                        stop, changePrinter, useCode, manualActions, pasteCode, refreshPrinters, findPrinter,
                        addPrinter, removePrinter, size, testPrint, testHint, openWeb, autoStart, cancelTicket,
                        queuePaused, tickets, pendingQueue, clearRecent, recentQueue, frame, savedFleet,
                        backgroundLaunch, locationLabel, printerEntries, lastServiceWarning, runningSince,
                        uptimeTimer, manualHint, uptimeLabel, status, badge, trayIcon, cancelledJobs, queueStatus,
                        queueRefreshRequested, serviceAlert, firstReveal, closeAfterStopping, editingPrinters,
                        updateTimer, selectConnection,
                        false,
                    )
                }
            }
            // This is the initial load, with resume = true. A saved setup for the current mode
            // starts the agent straight away in onEnvironmentLoaded.
            loadEnvironment(
                loadingSetup, localMode, agentBusy, printing, pairingBusy,
                connectionCode, queues, saved, environment, updatingAutoStart, webLogin, browserUnavailable,
                connectionProgress, start, pauseQueue, running, linkedThisRun, stop, changePrinter, useCode,
                manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                clearRecent, recentQueue, frame, savedFleet, backgroundLaunch, locationLabel, printerEntries,
                lastServiceWarning, runningSince, uptimeTimer, manualHint, uptimeLabel, status, badge, trayIcon,
                cancelledJobs, queueStatus, queueRefreshRequested, serviceAlert, firstReveal, closeAfterStopping,
                editingPrinters, updateTimer, selectConnection, true,
            )
        }
    }


    /**
     * Shows a modal prompt after a successful browser authorization. Its button disposes the
     * dialog and then moves to the printer section. Escape only disposes it and stays on the
     * current section.
     */
    private fun showAuthorizationConfirmation(owner: JFrame, selectPrinter: () -> Unit) {
        JDialog(owner, "Nordvale Desk", true).apply {
            val later = PrintButton("Elegir impresora", true).apply { addActionListener { dispose(); selectPrinter() } }
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            isResizable = false
            contentPane = JPanel(BorderLayout()).apply {
                background = Color.WHITE
                border = BorderFactory.createEmptyBorder(22, 24, 20, 24)
                add(stack(12).apply {
                    add(text("Sede autorizada", 22, ink, bold = true))
                    add(text("Nordvale autorizó este equipo para tu sede.", 14, ink))
                    add(text("Selecciona tu impresora y pulsa «Vincular e iniciar».", 13, muted))
                    add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(later) })
                }, BorderLayout.CENTER)
            }
            rootPane.defaultButton = later
            rootPane.registerKeyboardAction({ dispose() }, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)
            pack(); setLocationRelativeTo(owner); isVisible = true
        }
    }

    /**
     * Scrolls vertically only and never shows a horizontal bar. unitIncrement 18 sets the distance
     * of one arrow step, and the custom scroll-bar UI is drawn 12 pixels wide.
     */
    private fun calveroScroll(content: JComponent): JScrollPane =
        JScrollPane(content, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER).apply {
            border = BorderFactory.createEmptyBorder(); viewport.background = Color.WHITE
            verticalScrollBar.unitIncrement = 18
            verticalScrollBar.preferredSize = Dimension(12, 0)
            verticalScrollBar.setUI(CalveroScrollBarUI())
        }

    /**
     * Wraps the rows in one rounded Card with a separator between rows and none before the first.
     * The card sits in NORTH, so it keeps its preferred height instead of stretching to fill the
     * page.
     */
    private fun settings(vararg rows: JComponent) = JPanel(BorderLayout()).apply {
        isOpaque = false; add(Card().apply {
            border = BorderFactory.createEmptyBorder(0, 20, 0, 20)
            layout = BorderLayout()
            add(stack(0).apply {
                rows.forEachIndexed { index, row ->
                    if (index > 0) add(JSeparator().apply { foreground = borderColor })
                    add(row)
                }
            })
        }, BorderLayout.NORTH)
    }

    /**
     * The title and the optional help text form one column. Stacked rows place that column above
     * the control, which then spans the row. Other rows place the column at the left and
     * right-align the control.
     */
    private fun settingRow(title: String, help: String, action: JComponent, stacked: Boolean = false) =
        JPanel(BorderLayout(16, 8)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(16, 0, 16, 0)
        add(stack(5).apply { add(text(title, 15, ink, bold = true)); if (help.isNotEmpty()) add(text(help, 12, muted)) }, if (stacked) BorderLayout.NORTH else BorderLayout.WEST)
        if (stacked) add(action, BorderLayout.CENTER) else add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(action) }, BorderLayout.CENTER)
    }

    // Pre-scaled copies of the logo so HiDPI screens pick a sharp variant.
    private fun sidebarLogo(source: BufferedImage): Image {
        // Each variant scales the 46×37 base by one factor; at 2.0 that gives 92×74 and at 3.0 it
        // gives 138×111. BaseMultiResolutionImage lets Java2D pick the variant that best fits the
        // screen scale. Each Graphics2D is disposed in finally.
        val variants = listOf(1.0, 1.25, 1.5, 1.75, 2.0, 2.5, 3.0).map { scale ->
            val width = round(46 * scale).toInt(); val height = round(37 * scale).toInt()
            BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { variant ->
                variant.createGraphics().run {
                    try {
                        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                        drawImage(source, 0, 0, width, height, null)
                    } finally {
                        dispose()
                    }
                }
            }
        }
        return BaseMultiResolutionImage(*variants.toTypedArray())
    }

    /**
     * getResourceAsStream returns null for a missing file, and use closes the stream after
     * createFont. A missing file, an I/O error or a malformed font all end in the system-font
     * fallback with the requested style.
     */
    private fun loadFont(path: String, style: Int) = runCatching { DesktopWindow::class.java.getResourceAsStream(path)?.use { Font.createFont(Font.TRUETYPE_FONT, it) } }.getOrNull() ?: Font("Segoe UI", style, 12)

    /**
     * deriveFont(Float) changes only the size and keeps the style of the loaded font. An Int
     * argument would select the style overload instead, hence the toFloat.
     */
    private fun type(size: Int, bold: Boolean = false) = (if (bold) boldFont else regularFont).deriveFont(size.toFloat())

    private fun text(value: String, size: Int, color: Color, bold: Boolean = false) = JLabel(value).apply { font = type(size, bold); foreground = color }

    // Vertical column whose children are separated by gap pixels.
    private fun stack(gap: Int) = StackPanel(gap)

    /**
     * Only one check runs at a time: compareAndSet fails while another check is in flight, so a
     * click during an hourly check is ignored. The lookup runs on a daemon thread, so it cannot
     * keep the JVM alive. On the event thread the flag is released before the isDisplayable check,
     * so a closed window never leaves the flag set.
     */
    private fun checkForUpdate(
        checkingUpdates: AtomicBoolean,
        manualUpdate: PrintButton,
        updateStatus: JLabel,
        frame: JFrame,
        latestVersion: Ref.ObjectRef<String?>,
        update: PrintButton,
        manual: Boolean = false
    ) {
        if (!checkingUpdates.compareAndSet(false, true)) return
        manualUpdate.isEnabled = false
        if (manual) updateStatus.text = "Buscando una versión nueva…"
        thread(name = "Nordvale update check", isDaemon = true) {
            val result = runCatching { DesktopUpdates.latestAfter(DesktopVersion.value) }
            SwingUtilities.invokeLater {
                checkingUpdates.set(false); if (!frame.isDisplayable) return@invokeLater
                manualUpdate.isEnabled = true
                // A found version shows the update button labelled with it and stores the version
                // for the button's handler. A null result hides the button and reports that the
                // installed version is current.
                result.onSuccess { available ->
                    latestVersion.element = available
                    update.isVisible = available != null
                    available?.let { update.text = "Descargar v$it"; updateStatus.text = "Versión disponible: $it" }
                        ?: run { updateStatus.text = "Tienes la última versión." }
                }
                result.onFailure { if (manual) updateStatus.text = "No se pudo comprobar la versión. Revisa tu conexión e inténtalo de nuevo." }
            }
        }
    }

    /**
     * Formats elapsed monotonic time as hours:minutes:seconds. Example: 3725 seconds gives
     * 3725/3600 = 1, (3725/60)%60 = 2 and 3725%60 = 5, so the label reads 01:02:05. Hours are not
     * wrapped, so a run longer than 99 hours shows three digits. A null start shows the stopped
     * text.
     */
    private fun refreshUptime(agentStartedAt: Ref.ObjectRef<Long?>, uptime: JLabel) {
        uptime.text = agentStartedAt.element?.let { started ->
            val seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started)
            "Agente iniciado hace %02d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
        } ?: "Agente detenido"
    }

    /**
     * A null site shows the unlinked text. The tooltip repeats the label, so a company and site
     * name too long for the header can still be read.
     */
    private fun showSite(siteLabel: JLabel, site: LinkedSite?) {
        siteLabel.text = site?.let { "Compañía: ${it.company}  ·  Sede: ${it.location}" } ?: "Sede sin vincular"
        siteLabel.toolTipText = siteLabel.text
    }

    /**
     * Cancel needs all four conditions: a running agent, paused printing, the pending model on
     * screen and a selected row. Clear needs at least one recent result.
     */
    private fun refreshQueueActions(
        cancelTicket: PrintButton,
        running: AtomicBoolean,
        queuesPaused: AtomicBoolean,
        queueList: JList<String>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>
    ) {
        cancelTicket.isEnabled = running.get() && queuesPaused.get() && queueList.model === pendingJobs && queueList.selectedIndex >= 0
        clearRecent.isEnabled = recentJobs.size > 0
    }

    /**
     * Rebuilds the visible list from scratch and shows only active printers, each as "name · width
     * mm". Example: an active 58 mm printer named Caja appears as "Caja · 58 mm".
     */
    private fun refreshFleetList(
        fleetEntries: DefaultListModel<String>,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
    ) {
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
        // With no queue selected the result is null. Example: for a queue whose width is detected
        // as 58, the combo is set to 58 and the entry is marked as detected. If detection returns
        // null and the combo shows 80, the entry uses 80 and is marked manual. If neither gives a
        // width, the result is null.
        val queueName = queues.selectedItem as? String ?: return null
        val detected = SystemPrinter.detectPaperWidthMm(queueName)
        val paperWidthMm = detected
            ?: (width.selectedItem as? Int)
            ?: return null
        if (detected != null) width.selectedItem = detected
        return FleetPrinter(
            id = queueName,
            name = queueName,
            paperWidthMm = paperWidthMm,
            paperWidthSource = if (detected != null) FleetPrinter.PAPER_WIDTH_DETECTED else FleetPrinter.PAPER_WIDTH_MANUAL,
        )
    }

    /**
     * Drops any entry with the same id, appends the new one and keeps at most 20 entries.
     * Re-adding a printer therefore moves it to the end with its new width. Assigning a new list
     * keeps savedFleet and the visible list in step.
     */
    private fun mergeFleetEntry(
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        fleetEntries: DefaultListModel<String>,
        entry: FleetPrinter,
    ) {
        val current = configuredFleet.element.filter { it.id != entry.id }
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
        // A selected printer that is not in the fleet yet is merged in first, so it is also saved
        // with the setup. The result is the active fleet. If no entry is active, it falls back to
        // the selection alone, and with no selection either it returns an empty list, which
        // onStartClicked rejects.
        val selected = fleetFromSelection(queues, width)
        if (selected != null && configuredFleet.element.none { it.id == selected.id }) {
            mergeFleetEntry(configuredFleet, fleetEntries, selected)
        }
        val saved = configuredFleet.element.filter { it.active }
        return when {
            saved.isNotEmpty() -> saved
            selected != null -> listOf(selected)
            else -> emptyList()
        }
    }

    /**
     * Switches to the connection section, shows the code field, the paste button and their hint,
     * and moves focus into the field. Because codeActions becomes visible, the next updateActions
     * hides the use-code button.
     */
    private fun showCodeEntry(
        selectConnection: Ref.ObjectRef<() -> Unit>,
        codeActions: JPanel,
        codeHint: JLabel,
        connectionCode: JPasswordField,
    ) {
        selectConnection.element()
        codeActions.isVisible = true
        codeHint.isVisible = true
        connectionCode.requestFocusInWindow()
    }

    /**
     * Derives the visibility and enabled state of every control from the shared flags. It must run
     * on the event thread after any flag changes; nothing else refreshes these states. It reads
     * the flags and changes only the controls, so it can run any number of times in a row.
     */
    fun updateActions(
        loadingSetup: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        connectionCode: JPasswordField,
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
        // idle means no settings load, agent run, test print or pairing is in progress. Most
        // inputs need it. readyToLink is true once there is either a saved setup or a typed code.
        val idle = !loadingSetup.element && !agentBusy.element && !printing.element && !pairingBusy.element
        val hasCode = connectionCode.document.length > 0
        val hasQueue = queues.selectedItem != null
        val readyToLink = saved.element != null || hasCode
        environment.isEnabled = idle && !changingAutoStart.element
        // Web login is offered only in production, when nothing is linked or typed yet, and when
        // the browser route has not been refused. Start takes its place once readyToLink holds.
        webLogin.isVisible = !localMode.element &&
            !agentBusy.element &&
            !pairingBusy.element &&
            !readyToLink &&
            !browserUnavailable.element
        webLogin.isEnabled = idle
        pairingProgress.isVisible = pairingBusy.element
        start.isVisible = !agentBusy.element && !pairingBusy.element && readyToLink
        start.isEnabled = idle && !changingAutoStart.element && hasQueue
        // Pause stays disabled until the running agent has confirmed its site, so the queue cannot
        // be paused during the initial link.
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
        // The use-code button hides while the agent is busy, during pairing, and once the code
        // entry is already shown.
        useCode.isVisible = !agentBusy.element && !pairingBusy.element && !codeActions.isVisible
        listOf(useCode, connectionCode, pasteCode, refresh, findPrinters, queues, addFleetPrinter, removeFleetPrinter).forEach {
            it.isEnabled = idle
        }
        width.isEnabled = idle && hasQueue
        val linked = saved.element != null || linkedThisRun.element
        // A test print needs a chosen queue and a link from a saved setup or from this run. It is
        // allowed while the agent is idle, or while the agent is actually running, but not while
        // an agent run is still winding down after stop.
        testPrint.isEnabled = !loadingSetup.element &&
            !pairingBusy.element &&
            !printing.element &&
            hasQueue &&
            linked &&
            (!agentBusy.element || running.get())
        testHint.text = when {
            !linked -> "Vincula una sede para habilitar la prueba."
            !hasQueue -> "Selecciona una impresora para habilitar la prueba."
            else -> "Comprueba que el ticket salga correctamente."
        }
        openPos.text = if (localMode.element) "Abrir POS local" else "Abrir POS de producción"
        openPos.isEnabled = !loadingSetup.element && !pairingBusy.element
        // Auto-start can be changed only in production, for a saved setup, when Windows supports
        // it, and not during a load, a pairing or another change. While the agent is busy it also
        // needs the site confirmed in this run.
        autoStart.isEnabled = !loadingSetup.element &&
            !changingAutoStart.element &&
            !pairingBusy.element &&
            !localMode.element &&
            saved.element != null &&
            (!agentBusy.element || linkedThisRun.element) &&
            WindowsSettings.canAutoStart
    }

    /**
     * Tears down in order: the alert pop-up, both timers, the tray icon and finally the frame.
     * Background threads that finish later see frame.isDisplayable as false and skip their UI
     * work.
     */
    fun closeApp(
        serviceAlert: Ref.ObjectRef<JWindow?>,
        updateTimer: Timer,
        uptimeTimer: Timer,
        tray: Ref.ObjectRef<TrayIcon?>,
        frame: JFrame,
    ) {
        serviceAlert.element?.dispose()
        updateTimer.stop()
        uptimeTimer.stop()
        tray.element?.let(SystemTray.getSystemTray()::remove)
        frame.dispose()
    }

    /**
     * The first reveal maximises the window. Later reveals clear only the ICONIFIED bit and keep
     * the rest of the state. Example: a maximised window that was minimised has state 6 | 1 = 7;
     * clearing bit 1 gives 6, so it comes back maximised.
     */
    private fun reveal(
        frame: JFrame,
        firstReveal: Ref.BooleanRef,
    ) {
        frame.extendedState = if (firstReveal.element) {
            Frame.MAXIMIZED_BOTH
        } else {
            frame.extendedState and Frame.ICONIFIED.inv()
        }
        firstReveal.element = false
        frame.isVisible = true
        frame.toFront()
    }

    /**
     * Writes the message to the banner and its tooltip, and the badge text and tone. The label "EN
     * LÍNEA" always gets its own fixed colours and ignores tone. When a tray icon exists, its
     * tooltip is updated with the badge text.
     */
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
        val online = badgeText == "EN LÍNEA"
        badge.background = if (online) Color(0xDCFCE7) else tone
        badge.foreground = if (online) Color(0x166534) else ink
        tray.element?.setToolTip("Calvero Print · $badgeText")
    }

    /**
     * Replaces any earlier alert with a non-focusable, always-on-top pop-up in the bottom-right
     * corner of the frame's screen, clear of the taskbar insets by 16 pixels. Example: on a
     * 1920×1080 screen with a 40-pixel bottom inset, a 400×180 alert lands at x = 1920 − 400 − 16
     * = 1504 and y = 1080 − 180 − 40 − 16 = 844.
     */
    private fun showServiceAlert(
        serviceAlert: Ref.ObjectRef<JWindow?>,
        frame: JFrame,
        firstReveal: Ref.BooleanRef,
        title: String,
        detail: String,
    ) {
        serviceAlert.element?.dispose()
        val alert = JWindow().apply {
            // A non-focusable window does not take keyboard focus from whatever the user is typing
            // in when it appears.
            focusableWindowState = false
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
        val bounds = frame.graphicsConfiguration.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(frame.graphicsConfiguration)
        alert.setLocation(
            bounds.x + bounds.width - alert.width - insets.right - 16,
            bounds.y + bounds.height - alert.height - insets.bottom - 16,
        )
        serviceAlert.element = alert
        alert.isVisible = true
    }

    private val remotePrinterPage = URI("https://pos.example/pos/configuracion/impresora-remota")

    /**
     * Runs on the caller's thread, which is the event thread for both callers. Any failure to
     * browse becomes a status message that points to the code route.
     */
    private fun openBrowser(status: JTextArea, badge: BadgeLabel, tray: Ref.ObjectRef<TrayIcon?>, url: URI) {
        try {
            Desktop.getDesktop().browse(url)
            showStatus(status, badge, tray, "Confirma el código de este equipo en Nexora Web.", "ESPERANDO", limeSoft)
        } catch (e: Exception) {
            showStatus(status, badge, tray, "Windows no pudo abrir el navegador. Puedes usar el código del POS.", "REVISAR NAVEGADOR")
        }
    }

    /**
     * Local mode opens the development address, and every other case opens the fixed production
     * page. browse runs on its own thread, and only a failure comes back to the event thread as a
     * dialog that shows the address.
     */
    private fun openRemotePrinterPage(localMode: Ref.BooleanRef, frame: JFrame) {
        val destination = if (localMode.element) URI("http://localhost:4200/pos/configuracion/impresora-remota") else remotePrinterPage
        Thread {
            val opened = runCatching { Desktop.getDesktop().browse(destination) }.isSuccess
            SwingUtilities.invokeLater {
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

    /**
     * Runs the browser authorization on a background thread and puts the resulting code into the
     * code field. A second call while one runs returns at once because of the compareAndSet.
     * Cancellation, a closed window, a pending close request and the browser-unavailable case are
     * all handled in the completion block on the event thread.
     */
    private fun startWebPairing(
        webPairing: AtomicBoolean,
        pairingBusy: Ref.BooleanRef,
        pairingProgress: JLabel,
        selectConnection: Ref.ObjectRef<() -> Unit>,
        webCancel: PrintButton,
        loadingSetup: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        connectionCode: JPasswordField,
        queues: PrintSelect<String>,
        saved: Ref.ObjectRef<SavedSetup?>,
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
        badge: BadgeLabel,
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
        if (!webPairing.compareAndSet(false, true)) return
        pairingBusy.element = true
        pairingProgress.text = "Preparando acceso…"
        selectConnection.element()
        updateActions(loadingSetup, agentBusy, printing, pairingBusy, connectionCode, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
        webCancel.isEnabled = true
        webCancel.isVisible = true
        showStatus(status, badge, tray, "Preparando autorización en el navegador…", "CONECTANDO", limeSoft)
        Thread {
            // The Moshi adapter for Any turns a JSON body into maps. The field reader returns a
            // top-level string field, or null when the body is not an object or the field is
            // missing or not a string.
            val parser = Moshi.Builder().build().adapter(Any::class.java)
            val result = runCatching {
                // The last lambda is polled by the pairing loop, so clearing webPairing (cancel)
                // makes it stop. A returned code is parsed here so a malformed code fails inside
                // runCatching instead of reaching the code field.
                BrowserPairing.authorize(
                    "windows",
                    { body, field -> (parser.fromJson(body) as? Map<*, *>)?.get(field) as? String },
                    { code, url ->
                        SwingUtilities.invokeLater {
                            // Ignores a late code report once the pairing was cancelled or the
                            // window closed. Otherwise it shows the device code, keeps the
                            // authorization address for the open-browser button and opens it right
                            // away.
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
                // getAndSet both reads whether the pairing was still wanted and ends it, so a
                // cancel that arrives after this point has no effect.
                val stillActive = webPairing.getAndSet(false)
                if (!frame.isDisplayable) return@invokeLater
                // A quit requested during pairing closes the window here, after the pairing thread
                // has ended.
                if (closeAfterStop.element) {
                    closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
                    return@invokeLater
                }
                pairingBusy.element = false
                authorizationUrl.element = null
                openAuthorization.isVisible = false
                // A finished pairing without a code opens the manual code entry. If the failure
                // was BrowserPairing.Unavailable, browserUnavailable stays set, which hides the
                // web-login button and replaces the hint text.
                if (stillActive && result.getOrNull() == null) {
                    browserUnavailable.element = result.exceptionOrNull() is BrowserPairing.Unavailable
                    if (browserUnavailable.element) codeHint.text = "<html>El inicio directo no está habilitado.<br>En el POS, elige «Copiar código completo».</html>"
                    showCodeEntry(selectConnection, codeActions, codeHint, connectionCode)
                }
                webCancel.isVisible = false
                webCode.isVisible = false
                // A code is used only if the pairing was not cancelled. It fills the field, the
                // window is revealed and the confirmation dialog leads to the printer section.
                // Otherwise the status explains the cancellation or the failure.
                result.getOrNull()?.takeIf { stillActive }?.let { rawCode ->
                    connectionCode.text = rawCode
                    updateActions(loadingSetup, agentBusy, printing, pairingBusy, connectionCode, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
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
                updateActions(loadingSetup, agentBusy, printing, pairingBusy, connectionCode, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
            }
        }.start()
    }

    // Devuelve el enlace solo si coincide con el modo elegido; si no, muestra el aviso y devuelve null.
    private fun readPairingCode(localMode: Ref.BooleanRef, status: JTextArea, badge: BadgeLabel, tray: Ref.ObjectRef<TrayIcon?>, value: String): AgentLink? {
        // Example: a local code pasted while production is selected parses, fails the mode match
        // and returns the switch-to-local message. An IllegalArgumentException keeps its own text
        // only if it starts with "Para vincular por HTTP". Every other failure, including a null
        // message, falls back to the copy-the-full-code message.
        val message = try {
            val link = AgentLink.parse(value.trim())
            if (link.isLocal == localMode.element) return link
            if (link.isLocal)
                "Este código es local. Elige «Pruebas locales» y vuelve a pegarlo."
            else "Este código es remoto. Elige «Producción» y vuelve a pegarlo."
        } catch (e: IllegalArgumentException) {
            e.message?.takeIf { it.startsWith("Para vincular por HTTP") }
        } catch (_: Exception) {
            null
        } ?: "En el POS, selecciona «Copiar código completo» y vuelve a pegarlo."
        showStatus(status, badge, tray, message, "REVISAR CÓDIGO", Color(0xFEF3C7))
        return null
    }

    /**
     * A plain lookup, wrapped so the agent's cancelRequested callback can be written as a short
     * lambda.
     */
    private fun isPendingCancellation(
        pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>,
        id: String,
    ) = pendingCancellations.contains(id)

    /**
     * Called from the agent thread, so the model update is posted to the event thread. The list is
     * replaced as a whole each time. The count is written only when printing is not paused, which
     * keeps the pause message on screen. Example: three ids give "3 pendientes".
     */
    private fun showPendingJobs(
        pendingJobs: DefaultListModel<String>,
        queuesPaused: AtomicBoolean,
        queueStatus: JLabel,
        jobs: List<String>,
    ) {
        SwingUtilities.invokeLater {
            pendingJobs.clear()
            jobs.forEach { id -> pendingJobs.addElement("Ticket #$id · Pendiente") }

            if (!queuesPaused.get()) {
                queueStatus.text = if (jobs.isEmpty()) "Sin trabajos en cola." else "${jobs.size} pendientes"
            }
        }
    }

    /**
     * showResult handler. It is posted to the event thread because the agent reports from its own
     * thread. The ticket leaves both the pending list and the pending cancellations.
     */
    private fun showJobResult(pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>, pendingJobs: DefaultListModel<String>, recentJobs: DefaultListModel<String>, cancelTicket: PrintButton, running: AtomicBoolean, queuesPaused: AtomicBoolean, queueList: JList<String>, clearRecent: PrintButton, id: String, state: String, reason: String) { 
                SwingUtilities.invokeLater {
                    pendingCancellations.remove(id)
                    pendingJobs.removeElement("Ticket #$id · Pendiente")
                    // Maps the agent's state word to the text kept in recents. Any unknown state
                    // is treated as a failure and shows the agent's reason.
                    val result = when (state) {
                        "printed" -> "Enviado a Windows · salida en papel sin confirmar"
                        "cancelled" -> "Cancelado antes del envío"
                        "dispatching" -> "Envío interrumpido"
                        else -> "Fallido · $reason"
                    }
                    // The newest result goes to the top. The 26th entry, the oldest, is dropped,
                    // so at most 25 remain, as the queue page tells the user.
                    recentJobs.add(0, "Ticket #$id · $result")
                    if (recentJobs.size > 25) recentJobs.remove(25)
                    refreshQueueActions(cancelTicket, running, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                }
            }

    // Waits up to 18 seconds, returning early once the agent stops or a poll is requested.
    private fun waitForNextPoll(pollRequested: AtomicBoolean, active: () -> Boolean) { repeat(18) { if (!active() || pollRequested.getAndSet(false)) return; Thread.sleep(1_000) } }

    /**
     * Runs on the event thread once the agent reports its site. It records the confirmed setup,
     * clears the code that is no longer needed and relabels start for the next run.
     */
    private fun showLinkedSite(linkedThisRun: Ref.BooleanRef, site: LinkedSite, saved: Ref.ObjectRef<SavedSetup?>, confirmed: SavedSetup, connectionCode: JPasswordField, start: PrintButton, siteLabel: JLabel, loadingSetup: Ref.BooleanRef, agentBusy: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, queues: PrintSelect<String>, environment: PrintSelect<String>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, pause: PrintButton, running: AtomicBoolean, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, codeActions: JPanel, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<Int>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, cancelTicket: PrintButton, queuesPaused: AtomicBoolean, queueList: JList<String>, pendingJobs: DefaultListModel<String>, clearRecent: PrintButton, recentJobs: DefaultListModel<String>) { 
                        linkedThisRun.element = true
                        showSite(siteLabel, site)
                        saved.element = confirmed
                        connectionCode.text = ""
                        start.text = "Iniciar agente"
                        updateActions(loadingSetup, agentBusy, printing, pairingBusy, connectionCode, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                    }

    /**
     * Called on the agent thread. The setup is saved there, and a failed save is kept in
     * setupWarning, which makes showAgentStatus keep reporting a warning even while the agent is
     * online.
     */
    private fun saveLinkedSite(setup: SavedSetup, setupWarning: Ref.ObjectRef<String?>, linkedThisRun: Ref.BooleanRef, saved: Ref.ObjectRef<SavedSetup?>, connectionCode: JPasswordField, start: PrintButton, siteLabel: JLabel, loadingSetup: Ref.BooleanRef, agentBusy: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, queues: PrintSelect<String>, environment: PrintSelect<String>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, pause: PrintButton, running: AtomicBoolean, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, codeActions: JPanel, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<Int>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, cancelTicket: PrintButton, queuesPaused: AtomicBoolean, queueList: JList<String>, pendingJobs: DefaultListModel<String>, clearRecent: PrintButton, recentJobs: DefaultListModel<String>, site: LinkedSite) { 
                val confirmed = setup.copy(site = site)
                try { WindowsSettings.save(confirmed) } catch (error: Exception) { setupWarning.element = error.message ?: "No se pudo guardar la vinculación" }
                SwingUtilities.invokeLater {
                    showLinkedSite(linkedThisRun, site, saved, confirmed, connectionCode, start, siteLabel, loadingSetup, agentBusy, printing, pairingBusy, queues, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, pause, running, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                }
            }

    /**
     * The agent counts as healthy only with "En línea" and no save warning. Messages starting with
     * "Revisar impresora" get the printer label, and all others get the connection label. A pop-up
     * appears only when the warning text differs from the previous one. Going healthy clears
     * lastServiceWarning, so the same failure after a recovery pops up again.
     */
    private fun showAgentStatus(message: String, setupWarning: Ref.ObjectRef<String?>, serviceAlert: Ref.ObjectRef<JWindow?>, lastServiceWarning: Ref.ObjectRef<String?>, status: JTextArea, badge: BadgeLabel, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, firstReveal: Ref.BooleanRef) { 
                val active = message == "En línea" && setupWarning.element == null
                val label = when {
                    active -> "EN LÍNEA"
                    message.startsWith("Revisar impresora") -> "REVISAR IMPRESORA"
                    else -> "REVISAR CONEXIÓN"
                }
                val detail = setupWarning.element ?: message
                showStatus(status, badge, tray, detail, label, tone = if (active) limeSoft else Color(0xFEF3C7))
                if (active) serviceAlert.element?.dispose() else if (detail != lastServiceWarning.element) showServiceAlert(serviceAlert, frame, firstReveal, label, detail)
                lastServiceWarning.element = detail.takeIf { !active }
            }

    /**
     * report is called from the agent thread, so the UI work is moved to the event thread.
     */
    private fun reportAgentStatus(setupWarning: Ref.ObjectRef<String?>, serviceAlert: Ref.ObjectRef<JWindow?>, lastServiceWarning: Ref.ObjectRef<String?>, status: JTextArea, badge: BadgeLabel, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, firstReveal: Ref.BooleanRef, message: String) { SwingUtilities.invokeLater { showAgentStatus(message, setupWarning, serviceAlert, lastServiceWarning, status, badge, tray, frame, firstReveal) } }

    /**
     * Runs on the event thread after every agent run. With a pending close request it closes the
     * window. Otherwise it resets the run state, the uptime and the pending queue, and reopens
     * code entry if a code is still typed. After a change-printer stop it points the user to the
     * printer section.
     */
    private fun onAgentStopped(closeAfterStop: Ref.BooleanRef, agentBusy: Ref.BooleanRef, agentStartedAt: Ref.ObjectRef<Long?>, uptimeTimer: Timer, linkedThisRun: Ref.BooleanRef, pendingJobs: DefaultListModel<String>, pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>, queueStatus: JLabel, connectionCode: JPasswordField, editingPrinters: Ref.BooleanRef, queues: PrintSelect<String>, serviceAlert: Ref.ObjectRef<JWindow?>, updateTimer: Timer, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, uptime: JLabel, selectConnection: Ref.ObjectRef<() -> Unit>, codeActions: JPanel, codeHint: JLabel, status: JTextArea, badge: BadgeLabel, loadingSetup: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, saved: Ref.ObjectRef<SavedSetup?>, environment: PrintSelect<String>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, start: PrintButton, pause: PrintButton, running: AtomicBoolean, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<Int>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, cancelTicket: PrintButton, queuesPaused: AtomicBoolean, queueList: JList<String>, clearRecent: PrintButton, recentJobs: DefaultListModel<String>) { if (closeAfterStop.element) {
                                closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
                            } else {
                                agentBusy.element = false
                                agentStartedAt.element = null
                                uptimeTimer.stop()
                                refreshUptime(agentStartedAt, uptime)
                                linkedThisRun.element = false
                                pendingJobs.clear()
                                pendingCancellations.clear()
                                queueStatus.text = "Inicia el agente para consultar la cola."
                                if (connectionCode.document.length > 0) showCodeEntry(selectConnection, codeActions, codeHint, connectionCode)
                                if (editingPrinters.element) {
                                    editingPrinters.element = false
                                    showStatus(status, badge, tray, "Selecciona la impresora y pulsa Iniciar agente para aplicar.", "EDITANDO IMPRESORAS", tone = limeSoft)
                                    queues.requestFocusInWindow()
                                }
                                updateActions(loadingSetup, agentBusy, printing, pairingBusy, connectionCode, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs)
                            } }

    /**
     * Blocks the calling thread for the whole agent run. A normal return reports the stop.
     * DesktopAgent.AlreadyRunning and other exceptions show a warning and reveal the window. The
     * finally block always clears running and then schedules onAgentStopped, in that order.
     */
    private fun runAgent(setup: SavedSetup, queuesPaused: AtomicBoolean, running: AtomicBoolean, pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>, pendingJobs: DefaultListModel<String>, queueStatus: JLabel, recentJobs: DefaultListModel<String>, cancelTicket: PrintButton, queueList: JList<String>, clearRecent: PrintButton, pollRequested: AtomicBoolean, linkedThisRun: Ref.BooleanRef, saved: Ref.ObjectRef<SavedSetup?>, connectionCode: JPasswordField, start: PrintButton, siteLabel: JLabel, loadingSetup: Ref.BooleanRef, agentBusy: Ref.BooleanRef, printing: Ref.BooleanRef, pairingBusy: Ref.BooleanRef, queues: PrintSelect<String>, environment: PrintSelect<String>, changingAutoStart: Ref.BooleanRef, webLogin: PrintButton, localMode: Ref.BooleanRef, browserUnavailable: Ref.BooleanRef, pairingProgress: JLabel, pause: PrintButton, stop: PrintButton, changePrinter: PrintButton, useCode: PrintButton, codeActions: JPanel, pasteCode: PrintButton, refresh: PrintButton, findPrinters: PrintButton, addFleetPrinter: PrintButton, removeFleetPrinter: PrintButton, width: PrintSelect<Int>, testPrint: PrintButton, testHint: JLabel, openPos: PrintButton, autoStart: JCheckBox, serviceAlert: Ref.ObjectRef<JWindow?>, lastServiceWarning: Ref.ObjectRef<String?>, status: JTextArea, badge: BadgeLabel, tray: Ref.ObjectRef<TrayIcon?>, frame: JFrame, firstReveal: Ref.BooleanRef, closeAfterStop: Ref.BooleanRef, agentStartedAt: Ref.ObjectRef<Long?>, uptimeTimer: Timer, editingPrinters: Ref.BooleanRef, updateTimer: Timer, uptime: JLabel, selectConnection: Ref.ObjectRef<() -> Unit>, codeHint: JLabel) { val setupWarning = Ref.ObjectRef<String?>()
            try {
                DesktopAgent(
                    link = setup.link,
                    fleet = setup.printers,
                    paused = queuesPaused::get,
                    cancelRequested = { id -> isPendingCancellation(pendingCancellations, id) },
                    showPending = { jobs -> showPendingJobs(pendingJobs, queuesPaused, queueStatus, jobs) },
                    showResult = { id, state, reason -> showJobResult(pendingCancellations, pendingJobs, recentJobs, cancelTicket, running, queuesPaused, queueList, clearRecent, id, state, reason) },
                    waitForPoll = { active -> waitForNextPoll(pollRequested, active) }
                ).run(
                    active = running::get,
                    linked = { site -> saveLinkedSite(setup, setupWarning, linkedThisRun, saved, connectionCode, start, siteLabel, loadingSetup, agentBusy, printing, pairingBusy, queues, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, pause, running, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs, site) },
                    report = { message -> reportAgentStatus(setupWarning, serviceAlert, lastServiceWarning, status, badge, tray, frame, firstReveal, message) }
                )
                SwingUtilities.invokeLater { serviceAlert.element?.dispose(); showStatus(status, badge, tray, "Agente detenido.", "DETENIDO") }
            } catch (error: Exception) {
                SwingUtilities.invokeLater {
                    if (error is DesktopAgent.AlreadyRunning) showStatus(status, badge, tray, "Abre la otra instancia desde la bandeja o ciérrala y vuelve a iniciar.", "OTRA INSTANCIA ACTIVA", tone = Color(0xFEF3C7))
                    else showStatus(status, badge, tray, error.message ?: "Error del agente", "REVISAR CONEXIÓN", tone = Color(0xFEF3C7))
                    reveal(frame, firstReveal)
                }
            } finally { running.set(false)
                SwingUtilities.invokeLater {
                    onAgentStopped(closeAfterStop, agentBusy, agentStartedAt, uptimeTimer, linkedThisRun, pendingJobs, pendingCancellations, queueStatus, connectionCode, editingPrinters, queues, serviceAlert, updateTimer, tray, frame, uptime, selectConnection, codeActions, codeHint, status, badge, loadingSetup, printing, pairingBusy, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, stop, changePrinter, useCode, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, clearRecent, recentJobs)
                }
            } }

    /**
     * Sets running and the busy flags before updateActions, so stop is enabled and the inputs are
     * locked as soon as the start is accepted. It then shows the known site, starts the uptime
     * clock and launches runAgent on a new thread.
     */
    private fun startAgent(
        running: AtomicBoolean,
        lastServiceWarning: Ref.ObjectRef<String?>,
        agentStartedAt: Ref.ObjectRef<Long?>,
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
        connectionCode: JPasswordField,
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
        badge: BadgeLabel,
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
        selectConnection: Ref.ObjectRef<() -> Unit>,
        setup: SavedSetup
    ) {
        running.set(true)
        lastServiceWarning.element = null
        agentStartedAt.element = System.nanoTime()
        refreshUptime(agentStartedAt, uptime)
        uptimeTimer.start()
        showSite(siteLabel, setup.site)
        linkedThisRun.element = false
        agentBusy.element = true
        codeActions.isVisible = false
        codeHint.isVisible = false
        updateActions(
            loadingSetup, agentBusy, printing, pairingBusy, connectionCode, queues, saved,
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
                connectionCode,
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
     * Handles the start button: checks for a queue, resolves the link, builds the fleet and starts
     * the agent with a fresh SavedSetup.
     */
    private fun onStartClicked(
        queues: PrintSelect<String>,
        connectionCode: JPasswordField,
        saved: Ref.ObjectRef<SavedSetup?>,
        localMode: Ref.BooleanRef,
        autoStart: JCheckBox,
        status: JTextArea,
        badge: BadgeLabel,
        tray: Ref.ObjectRef<TrayIcon?>,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        width: PrintSelect<Int>,
        fleetEntries: DefaultListModel<String>,
        running: AtomicBoolean,
        lastServiceWarning: Ref.ObjectRef<String?>,
        agentStartedAt: Ref.ObjectRef<Long?>,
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
        selectConnection: Ref.ObjectRef<() -> Unit>,
        event: ActionEvent
    ) {
        // With no queue selected it stops here with a prompt, before reading the code.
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
        val pairingInput = connectionCode.password
        // An empty field reuses the saved link; the typed code is wiped once read.
        val link = try {
            // An empty field falls back to the saved link, which may be null. A typed code must
            // match the current mode. The finally block zeroes the char array even if parsing
            // throws.
            if (pairingInput.isEmpty()) saved.element?.link else readPairingCode(
                localMode,
                status,
                badge,
                tray,
                String(pairingInput)
            )
        } finally {
            pairingInput.fill('\u0000')
        }
        // If a typed code was rejected, readPairingCode has already shown why. Only the
        // empty-field case without a saved link needs a message here.
        if (link == null) {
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

        // Auto-start is never requested in local mode, whatever the checkbox shows.
        val nextStartAtLogin = !localMode.element && autoStart.isSelected
        // Keep the known site only while the link stays the same.
        val currentSite = saved.element?.takeIf { it.link == link }?.site
        startAgent(
            running, lastServiceWarning, agentStartedAt, uptimeTimer, linkedThisRun,
            agentBusy, codeActions, codeHint, uptime, siteLabel, loadingSetup, printing,
            pairingBusy, connectionCode, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable,
            pairingProgress, start, pause, stop, changePrinter, useCode, pasteCode,
            refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart,
            cancelTicket, queuesPaused, queueList, pendingJobs,
            clearRecent, recentJobs, status, badge, tray, pendingCancellations, queueStatus,
            pollRequested, serviceAlert, frame, firstReveal, closeAfterStop, editingPrinters, updateTimer,
            selectConnection, SavedSetup(link, agentFleet, nextStartAtLogin, currentSite)
        )
    }


    /**
     * Row indexes match only the active printers, so the removed printer is looked up among those.
     * Every entry with that id is then filtered out, inactive ones included.
     */
    private fun onRemoveFleetPrinterClicked(
        fleetList: JList<String>,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        status: JTextArea,
        badge: BadgeLabel,
        tray: Ref.ObjectRef<TrayIcon?>,
        fleetEntries: DefaultListModel<String>,
        event: ActionEvent
    ) {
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
        configuredFleet.element = configuredFleet.element.filterNot { it.id == removed.id }.toMutableList()
        refreshFleetList(fleetEntries, configuredFleet)
        showStatus(
            status, badge, tray, "Se quitó ${removed.name} de la flota.",
            "FLOTA ACTUALIZADA", limeSoft
        )
    }


    /**
     * Runs on the event thread after a test print. A quit requested meanwhile closes the window.
     * Otherwise printing is released before updateActions, so the controls unlock, and the result
     * is reported.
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
        connectionCode: JPasswordField,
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
        status: JTextArea,
        badge: BadgeLabel
    ) {
        if (closeAfterStop.element) {
            closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
        } else {
            printing.element = false
            updateActions(
                loadingSetup,
                agentBusy,
                printing,
                pairingBusy,
                connectionCode,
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
            if (result.isSuccess) {
                showStatus(status, badge, tray, "Revisa que el ticket haya salido en papel.", "PRUEBA ENVIADA", limeSoft)
            } else {
                showStatus(status, badge, tray, "Revisa la cola y el papel de la impresora.", "ERROR DE PRUEBA", Color(0xFEF3C7))
            }
        }
    }

    /**
     * Handles the test-print button. The print runs on its own thread with the queue and width
     * read at click time, so later changes to the combos do not affect the ticket in progress.
     */
    private fun onTestPrintClicked(
        testPrint: PrintButton,
        queues: PrintSelect<String>,
        width: PrintSelect<Int>,
        printing: Ref.BooleanRef,
        status: JTextArea,
        badge: BadgeLabel,
        tray: Ref.ObjectRef<TrayIcon?>,
        loadingSetup: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        connectionCode: JPasswordField,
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
        testHint: JLabel,
        openPos: PrintButton,
        autoStart: JCheckBox,
        cancelTicket: PrintButton,
        queuesPaused: AtomicBoolean,
        queueList: JList<String>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>,
        closeAfterStop: Ref.BooleanRef,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        updateTimer: Timer,
        uptimeTimer: Timer,
        frame: JFrame,
        event: ActionEvent
    ) {
        // The enabled check guards against programmatic clicks while updateActions has the button
        // disabled.
        if (testPrint.isEnabled) {
            val queue = queues.selectedItem as? String
            if (queue == null) {
                showStatus(status, badge, tray, "Agrega una impresora antes de probar.", "ELIGE IMPRESORA", limeSoft)
            } else {
                val paper = width.selectedItem as Int
                // printing is set before updateActions, so every input locks for the duration of
                // the print and quitting is deferred until it ends.
                printing.element = true
                updateActions(
                    loadingSetup,
                    agentBusy,
                    printing,
                    pairingBusy,
                    connectionCode,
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
                Thread {
                    val result = runCatching {
                        SystemPrinter.printTest(queue, "Example Agent", paper)
                    }
                    SwingUtilities.invokeLater {
                        onTestPrintFinished(closeAfterStop, printing, result, serviceAlert, updateTimer, uptimeTimer, tray, frame, loadingSetup, agentBusy, pairingBusy, connectionCode, queues, saved, environment, changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress, start, pause, running, linkedThisRun, stop, changePrinter, useCode, codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter, width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList, pendingJobs, clearRecent, recentJobs, status, badge)
                    }
                }.start()
            }
        }
    }

    /**
     * While anything is busy, closing is deferred by setting closeAfterStop. A running agent is
     * also stopped and a pairing is cancelled. onAgentStopped, onTestPrintFinished or the pairing
     * completion then closes the window. Only an idle window closes at once.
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
                stop.doClick()
            }
            if (pairingBusy.element) {
                webPairing.set(false)
            }
        } else {
            closeApp(serviceAlert, updateTimer, uptimeTimer, tray, frame)
        }
    }

    /**
     * Shows the named card, sets the heading and the description, and repaints every sidebar
     * button. The selectedSection property lets PrintButton draw the active entry's edge. section
     * must be a key of descriptions, or getValue throws.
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
        sectionDescription.text = descriptions.getValue(section)
        deckLayout.show(deck, section)
        buttons.forEach { (name, button) ->
            val selected = name == section
            button.background = if (selected) railActive else rail
            button.foreground = if (selected) ink else railMuted
            button.putClientProperty("selectedSection", selected)
            button.repaint()
        }
    }

    /**
     * An adapter with an ActionEvent parameter that forwards to selectSection for the given
     * section name.
     */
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
        event: ActionEvent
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
     * Applies the settings read by loadEnvironment on the event thread. It does nothing if the
     * window has closed meanwhile. It clears loadingSetup, stores the setup or null on failure,
     * and fills the site, fleet, width and queue. It then chooses at most one follow-up: start the
     * agent, ask for a new code, prompt for a local code, show the stopped state, or reveal a
     * hidden window.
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
        width: PrintSelect<Int>,
        queues: PrintSelect<String>,
        resume: Boolean,
        local: Boolean,
        backgroundLaunch: Boolean,
        siteLabel: JLabel,
        fleetEntries: DefaultListModel<String>,
        running: AtomicBoolean,
        lastServiceWarning: Ref.ObjectRef<String?>,
        agentStartedAt: Ref.ObjectRef<Long?>,
        uptimeTimer: Timer,
        linkedThisRun: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        codeActions: JPanel,
        codeHint: JLabel,
        uptime: JLabel,
        printing: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        connectionCode: JPasswordField,
        environment: PrintSelect<String>,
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
        queueList: JList<String>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>,
        status: JTextArea,
        badge: BadgeLabel,
        tray: Ref.ObjectRef<TrayIcon?>,
        pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>,
        queueStatus: JLabel,
        pollRequested: AtomicBoolean,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        firstReveal: Ref.BooleanRef,
        closeAfterStop: Ref.BooleanRef,
        editingPrinters: Ref.BooleanRef,
        updateTimer: Timer,
        selectConnection: Ref.ObjectRef<() -> Unit>
    ) {
        if (frame.isDisplayable) {
            loadingSetup.element = false
            // A failed load leaves no saved setup, so the failure branch below asks for a new
            // code.
            saved.element = if (loaded.isFailure) null else loaded.getOrThrow()
            val setup = saved.element
            showSite(siteLabel, setup?.site)
            start.text = if (setup == null) "Vincular e iniciar" else "Iniciar agente"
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
            // Only a resume load with a setup starts the agent. A switch of environment loads with
            // resume = false and never starts it.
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
                    connectionCode,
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
                // A failed load always reveals the window, even for a background launch, because
                // the user has to paste a new code.
                showStatus(status, badge, tray, "Pega de nuevo el código de este entorno.", "REVISAR VINCULACIÓN", Color(0xFEF3C7))
                showCodeEntry(selectConnection, codeActions, codeHint, connectionCode)
                reveal(frame, firstReveal)
            } else if (local && setup == null) {
                showStatus(status, badge, tray, "Abre el POS local y copia un código de la sede de prueba.", "PRUEBAS LOCALES", limeSoft)
                showCodeEntry(selectConnection, codeActions, codeHint, connectionCode)
            } else if (!resume) {
                // After an environment switch the banner names the mode now in effect.
                showStatus(status, badge, tray, if (local) "Estás en pruebas locales." else "Estás en producción.", "AGENTE DETENIDO")
            } else if (backgroundLaunch) {
                // This case is a resume load without a saved setup. A background launch kept the
                // window hidden, so it is shown now for the user to link.
                reveal(frame, firstReveal)
            }
            updateActions(
                loadingSetup,
                agentBusy,
                printing,
                pairingBusy,
                connectionCode,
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

    // Reads the saved setup off the event thread, then applies it back on the event thread.
    private fun loadEnvironment(
        loadingSetup: Ref.BooleanRef,
        localMode: Ref.BooleanRef,
        agentBusy: Ref.BooleanRef,
        printing: Ref.BooleanRef,
        pairingBusy: Ref.BooleanRef,
        connectionCode: JPasswordField,
        queues: PrintSelect<String>,
        saved: Ref.ObjectRef<SavedSetup?>,
        environment: PrintSelect<String>,
        changingAutoStart: Ref.BooleanRef,
        webLogin: PrintButton,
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
        frame: JFrame,
        configuredFleet: Ref.ObjectRef<List<FleetPrinter>>,
        backgroundLaunch: Boolean,
        siteLabel: JLabel,
        fleetEntries: DefaultListModel<String>,
        lastServiceWarning: Ref.ObjectRef<String?>,
        agentStartedAt: Ref.ObjectRef<Long?>,
        uptimeTimer: Timer,
        codeHint: JLabel,
        uptime: JLabel,
        status: JTextArea,
        badge: BadgeLabel,
        tray: Ref.ObjectRef<TrayIcon?>,
        pendingCancellations: ConcurrentHashMap.KeySetView<String, Boolean>,
        queueStatus: JLabel,
        pollRequested: AtomicBoolean,
        serviceAlert: Ref.ObjectRef<JWindow?>,
        firstReveal: Ref.BooleanRef,
        closeAfterStop: Ref.BooleanRef,
        editingPrinters: Ref.BooleanRef,
        updateTimer: Timer,
        selectConnection: Ref.ObjectRef<() -> Unit>,
        resume: Boolean
    ) {
        // The flag is set before updateActions so that the controls reflect the loading state for
        // the whole time the settings are being read. onEnvironmentLoaded receives it to clear it.
        loadingSetup.element = true
        // The mode is captured once here so that the background read and onEnvironmentLoaded both use
        // the mode in effect at call time, even if localMode.element changes before the thread runs.
        val local = localMode.element
        updateActions(
            loadingSetup,
            agentBusy,
            printing,
            pairingBusy,
            connectionCode,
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
            // A failing load is kept as a failed Result and handed to onEnvironmentLoaded, so the
            // error reaches the event thread instead of ending this thread silently.
            val loaded = runCatching { WindowsSettings.load(local) }
            // startWithWindows is false in local mode and when the query fails, so the checkbox
            // then shows as unchecked.
            val startWithWindows = !local && runCatching { WindowsSettings.autoStartEnabled() }.getOrDefault(false)
            SwingUtilities.invokeLater {
                onEnvironmentLoaded(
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
                    connectionCode,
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

    /**
     * A transparent panel that draws its own rounded rectangle. isOpaque = false keeps Swing from
     * filling the square bounds behind the corners.
     */
    private class Card(
        private val fill: Color = Color.WHITE,
        private val outline: Color = borderColor,
        private val cornerArc: Int = 20
    ) : JPanel() {
        init {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(16, 18, 16, 18)
        }

        /**
         * Draws on a copy of the Graphics, so the antialiasing hint and colours do not leak to
         * children. The shape is drawn before super, so the panel's own content paints over it.
         * width − 1 and height − 1 keep the outline inside the bounds.
         */
        override fun paintComponent(graphics: Graphics) {
            val painter = graphics.create() as Graphics2D
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                painter.color = fill
                painter.fillRoundRect(0, 0, width - 1, height - 1, cornerArc, cornerArc)
                painter.color = outline
                painter.drawRoundRect(0, 0, width - 1, height - 1, cornerArc, cornerArc)
            } finally {
                painter.dispose()
            }
            super.paintComponent(graphics)
        }
    }

    /**
     * A JButton that draws its own rounded face and turns off the default look through the four
     * flags in init. primary selects the lime fill. focusOutline is the edge colour used when a
     * non-navigation button has focus.
     */
    class PrintButton(
        value: String,
        private val primary: Boolean = false,
        private val focusOutline: Color = ink
    ) : JButton(value) {
        init {
            font = type(13, true)
            foreground = ink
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
                // Checks run in order and the first match wins. Navigation buttons take their
                // colour from the background set by selectSection, with hover shown as limeSoft.
                // Disabled buttons use their background. Primary buttons are lime with a darker
                // hover, and the rest are white with a limeSoft hover.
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
                // The edge is drawn as a full rounded shape, and the fill is then inset by one
                // pixel, which leaves a one-pixel ring. A focused, hovered or selected navigation
                // button gets an accent ring. A primary enabled button's ring matches its fill, so
                // it shows no visible outline.
                val edge = when {
                    navigation && (hasFocus() || model.isRollover || getClientProperty("selectedSection") == true) -> Color(0xAFCA23)
                    navigation -> background
                    hasFocus() -> focusOutline
                    primary && isEnabled -> current
                    else -> borderColor
                }
                // Buttons 4 pixels or smaller skip the shape, because the inset fill would have no
                // positive size.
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

    /**
     * A combo box that draws its own rounded field and renders a null value as a placeholder
     * prompt. The list shows at most seven rows before it scrolls.
     */
    class PrintSelect<T>(items: Array<T>) : JComboBox<T>(items) {
        init {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(1, 12, 1, 4)
            maximumRowCount = 7
            setUI(PrintSelectComboBoxUI())
            renderer = object : DefaultListCellRenderer() {
                override fun getListCellRendererComponent(
                    list: JList<*>,
                    value: Any?,
                    index: Int,
                    isSelected: Boolean,
                    cellHasFocus: Boolean
                ): Component {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
                    // A null value, such as no selected queue, shows the prompt text in the muted
                    // colour. Every entry turns muted while the combo is disabled.
                    text = value?.toString() ?: "Selecciona una impresora"
                    font = type(14)
                    foreground = if (value == null || !this@PrintSelect.isEnabled) muted else ink
                    background = if (isSelected) limeSoft else Color.WHITE
                    // index −1 is the closed combo's own display area. It stays transparent and
                    // unpadded so the rounded field painted by the combo shows through, while
                    // popup rows get an opaque fill and padding.
                    isOpaque = index >= 0
                    border = if (index >= 0) BorderFactory.createEmptyBorder(8, 10, 8, 10) else null
                    return this
                }
            }
        }

        /**
         * Fills a rounded field in white when enabled, or in the component background when
         * disabled. The outline switches to the accent colour while the combo has focus or its
         * popup is open.
         */
        override fun paintComponent(graphics: Graphics) {
            val painter = graphics.create() as Graphics2D
            try {
                painter.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                painter.color = if (isEnabled) Color.WHITE else background
                painter.fillRoundRect(0, 0, width - 1, height - 1, 18, 18)
                painter.color = if (hasFocus() || isPopupVisible) Color(0x879719) else borderColor
                painter.drawRoundRect(0, 0, width - 1, height - 1, 18, 18)
            } finally {
                painter.dispose()
            }
            super.paintComponent(graphics)
        }
    }
}
