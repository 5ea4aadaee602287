package com.calvero.printagent.desktop

import java.awt.AWTException
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Image
import java.awt.LayoutManager
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.datatransfer.DataFlavor
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListModel
import javax.swing.ImageIcon
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JSeparator
import javax.swing.JTextArea
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.jvm.internal.Ref

object DesktopWindow {
    private val ink = Color(0x111315)
    internal val muted = Color(0x64748B)
    private val background = Color(0xF2F5F9)
    internal val borderColor = Color(0xE2E8F0)
    private val limeSoft = Color(0xEEF4CF)

    /**
     * Builds the desktop window, its sections and the tray icon, and wires each control
     * to its action. With [backgroundLaunch] the window stays hidden as long as a tray
     * icon could be added.
     */
    fun open(backgroundLaunch: Boolean) {
        SwingUtilities.invokeLater {
            val frame = JFrame("Talvora Print · Escritorio")
            // Both images must be present on the classpath; a missing resource makes ImageIO.read
            // throw.
            val logo = ImageIO.read(DesktopWindow::class.java.getResource("/calvero-mark.png"))
            val appIcon = ImageIO.read(DesktopWindow::class.java.getResource("/calvero-print-rounded.png"))
            frame.iconImage = appIcon
            val connectionCode = JPasswordField(26)
            val printer = PrintSelect(SystemPrinter.queueNames().toTypedArray())
            // Paper widths in millimetres; 80 is selected first.
            val size = PrintSelect(arrayOf(80, 58))
            val refreshPrinters = PrintButton("Actualizar lista")
            val findPrinter = PrintButton("Agregar en Windows")
            val pasteCode = PrintButton("Pegar del portapapeles")
            val webLogin = PrintButton("Iniciar sesión con Talvora", true)
            val cancelWebLogin = PrintButton("Cancelar autorización")
                .apply { isVisible = false }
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
            val updateChecking = AtomicBoolean(false)
            val availableUpdate = Ref.ObjectRef<String?>()
            updateButton.addActionListener {
                // Does nothing until an update check has stored a version.
                val version = availableUpdate.element ?: return@addActionListener
                val shouldDownload = JOptionPane.showConfirmDialog(
                    frame,
                    "Talvora Print $version está disponible. ¿Quieres descargar el instalador oficial?",
                    "Actualizar Talvora Print",
                    JOptionPane.OK_CANCEL_OPTION,
                ) == JOptionPane.OK_OPTION
                if (shouldDownload) {
                    // If the browser cannot be opened, the user is pointed to the download page
                    // instead.
                    runCatching { Desktop.getDesktop().browse(DesktopUpdates.installer(version)) }
                        .onFailure {
                            JOptionPane.showMessageDialog(frame, "Abre talvora.example/print para descargar la actualización.")
                        }
                }
            }
            val checkUpdatesButton = PrintButton("Buscar actualizaciones")
            val updateStatus = text("Versión instalada: ${DesktopVersion.value}", 12, muted)
            checkUpdatesButton.addActionListener {
                // The manual check passes true; the hourly timer and the startup check use the
                // default.
                checkForUpdate(updateChecking, checkUpdatesButton, updateStatus, frame, availableUpdate, updateButton, true)
            }
            // 3,600,000 ms is one hour. The first tick also comes an hour after start, so a
            // separate check runs at startup.
            val updateTimer = Timer(3_600_000) {
                checkForUpdate(updateChecking, checkUpdatesButton, updateStatus, frame, availableUpdate, updateButton)
            }
            val editPairing = PrintButton("Cambiar impresora", true)
            val printerEntries = DefaultListModel<FleetPrinter>()
            val savedFleet = Ref.ObjectRef<List<FleetPrinter>>()
            // The fleet starts empty.
            savedFleet.element = mutableListOf()
            val addPrinter = PrintButton("Agregar a flota")
            val removePrinter = PrintButton("Quitar de flota")
            val printerHint = text(
                "Puedes registrar varias colas. Los tickets con destino usan el id de cola.",
                12,
                muted,
            )
            val printers = JList(printerEntries).apply {
                font = type(13)
                fixedCellHeight = 27
            }
            val stop = PrintButton("Detener").apply { isEnabled = false }
            val locationLabel = text("Sede sin vincular", 12, ink, true)
            val uptimeLabel = text("Agente detenido", 11, muted)
            val runningSince = Ref.ObjectRef<Long?>()
            // Refreshes the uptime label once a second (1,000 ms).
            val uptimeTimer = Timer(1_000) { refreshUptime(runningSince, uptimeLabel) }
            val status = JTextArea("Vincula esta computadora a una sede para recibir tickets.", 3, 28).apply {
                isEditable = false
                isOpaque = false
                lineWrap = true
                wrapStyleWord = true
                border = BorderFactory.createEmptyBorder(4, 0, 0, 0)
            }
            val running = AtomicBoolean(false)
            val queuePaused = AtomicBoolean(false)
            val queueRefreshRequested = AtomicBoolean(false)
            val pauseQueue = PrintButton("Pausar impresión")
            val pendingQueue = DefaultListModel<String>()
            val recentQueue = DefaultListModel<String>()
            val queueStatus = text("Inicia el agente para consultar la cola.", 13, muted)
            val recentButton = PrintButton("Ver recientes")
            val tickets = JList(pendingQueue).apply {
                font = type(13)
                fixedCellHeight = 27
            }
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
            recentButton.addActionListener {
                // Identity check: the shown model tells which list is on screen.
                val showingRecent = tickets.model === recentQueue
                tickets.model = if (showingRecent) pendingQueue else recentQueue
                recentButton.text = if (showingRecent) "Ver recientes" else "Ver cola"
            }
            val cancelledJobs = ConcurrentHashMap.newKeySet<String>()
            val cancelTicket = PrintButton("Cancelar ticket").apply { isEnabled = false }
            val clearRecent = PrintButton("Limpiar recientes").apply { isEnabled = false }
            val openWindowsQueue = PrintButton("Abrir cola de Windows")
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
            cancelTicket.addActionListener {
                if (!cancelTicket.isEnabled) return@addActionListener
                val selected = tickets.selectedValue ?: return@addActionListener
                // "Ticket #42 · Mesa 3" yields "42". Text without " ·" is kept whole after the
                // prefix is removed.
                val ticket = selected.removePrefix("Ticket #").substringBefore(" ·")
                // Adding an id already in the set changes nothing. The concurrent set can be read
                // from another thread.
                cancelledJobs.add(ticket)
                queueRefreshRequested.set(true)
                queueStatus.text = "Cancelación solicitada para el ticket #$ticket."
            }
            openWindowsQueue.addActionListener {
                // Does nothing unless a queue name is selected.
                val printer = printer.selectedItem as? String ?: return@addActionListener
                runCatching {
                    // printui /o opens the Windows queue view for the printer named after /n. If
                    // it cannot start, the dialog names the printer to open by hand.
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
            val badge = object : JLabel() {
                override fun paintComponent(graphics: Graphics) {
                    // Draws on a copy so the antialiasing hint and fill color never reach
                    // super.paintComponent; the copy is disposed before the text is painted over
                    // it.
                    val pill = graphics.create() as Graphics2D
                    pill.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    // Inside this object `background` resolves to the label's own background
                    // property, not the palette color of the same name, so the pill takes whatever
                    // color the badge currently carries (borderColor at first).
                    pill.color = background
                    // An arc equal to the height gives fully round ends; a 28 px tall badge gets
                    // 14 px radius caps.
                    pill.fillRoundRect(0, 0, width, height, height, height)
                    pill.dispose()
                    super.paintComponent(graphics)
                }
            }
            val trayIcon = Ref.ObjectRef<TrayIcon?>()
            val closeAfterStopping = Ref.BooleanRef()
            val isEditingPairing = Ref.BooleanRef()
            // Null while no pairing is stored; auto-start changes are refused then.
            val saved = Ref.ObjectRef<Any?>()
            val isStartingOrStopping = Ref.BooleanRef()
            val startedThisSession = Ref.BooleanRef()
            val printing = Ref.BooleanRef()
            val startingProvisioning = Ref.BooleanRef()
            val loadingPreference = Ref.BooleanRef()
            // Starts true, so the environment listener ignores selection changes made while
            // preferences load.
            loadingPreference.element = true
            val updatingAutoStart = Ref.BooleanRef()
            val lastServiceWarning = Ref.ObjectRef<String?>()
            val serviceAlert = Ref.ObjectRef<Any?>()
            val webAuthorizationFailed = Ref.BooleanRef()
            val useCode = PrintButton("Usar código del POS")
            val manualHint = text("En Impresora remota, elige «Copiar código completo».", 12, muted)
                .apply { isVisible = false }
            val manualActions = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                isOpaque = false
                isVisible = false
                add(connectionCode)
                add(pasteCode)
            }
            // Start as no-ops because the section pages are built further down; calls made before
            // then change nothing.
            val selectConnection = Ref.ObjectRef<() -> Unit>()
            selectConnection.element = {}
            val selectPrinter = Ref.ObjectRef<() -> Unit>()
            selectPrinter.element = {}
            connectionCode.document.addDocumentListener(object : DocumentListener {
                override fun insertUpdate(event: DocumentEvent) = changed()
                override fun removeUpdate(event: DocumentEvent) = changed()
                override fun changedUpdate(event: DocumentEvent) = changed()

                private fun changed() {
                    updateActions(
                        loadingPreference, isStartingOrStopping, printing, startingProvisioning, connectionCode,
                        printer, saved, environment, updatingAutoStart, webLogin, localMode, webAuthorizationFailed,
                        connectionProgress, start, pauseQueue, running, startedThisSession, stop, editPairing, useCode,
                        manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                        testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                        clearRecent, recentQueue,
                    )
                }
            })
            printer.addActionListener {
                updateActions(
                    loadingPreference, isStartingOrStopping, printing, startingProvisioning, connectionCode,
                    printer, saved, environment, updatingAutoStart, webLogin, localMode, webAuthorizationFailed,
                    connectionProgress, start, pauseQueue, running, startedThisSession, stop, editPairing, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
            }
            useCode.addActionListener {
                showCodeEntry(selectConnection, manualActions, manualHint, connectionCode)
                updateActions(
                    loadingPreference, isStartingOrStopping, printing, startingProvisioning, connectionCode,
                    printer, saved, environment, updatingAutoStart, webLogin, localMode, webAuthorizationFailed,
                    connectionProgress, start, pauseQueue, running, startedThisSession, stop, editPairing, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
            }

            val firstReveal = Ref.BooleanRef()
            firstReveal.element = true
            openWeb.addActionListener {
                openRemotePrinterPage(localMode, frame)
            }
            openAuthorization.addActionListener {
                webAuthorizationUrl.element?.let { openBrowser(status, badge, trayIcon, it) }
            }
            cancelWebLogin.addActionListener {
                // Cancelling clears the flag and hides the browser button; the label shows
                // "Cancelando…" meanwhile.
                webPairing.set(false)
                cancelWebLogin.isEnabled = false
                openAuthorization.isVisible = false
                connectionProgress.text = "Cancelando…"
            }
            webLogin.addActionListener {
                webLoginAction(
                    webPairing, startingProvisioning, connectionProgress, selectConnection, cancelWebLogin,
                    loadingPreference, isStartingOrStopping, printing, connectionCode, printer, saved, environment,
                    updatingAutoStart, webLogin, localMode, webAuthorizationFailed, start, pauseQueue, running,
                    startedThisSession, stop, editPairing, useCode, manualActions, pasteCode, refreshPrinters,
                    findPrinter, addPrinter, removePrinter, size, testPrint, testHint, openWeb, autoStart,
                    cancelTicket, queuePaused, tickets, pendingQueue, clearRecent, recentQueue, status, badge,
                    trayIcon, frame, webCode, webAuthorizationUrl, openAuthorization, closeAfterStopping, manualHint,
                    serviceAlert, updateTimer, uptimeTimer, selectPrinter, firstReveal,
                )
            }
            pasteCode.addActionListener {
                connectionCode.requestFocusInWindow()
                // Any clipboard failure or non-text content becomes an empty string, which is
                // reported as an empty clipboard.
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
                // The field is filled only after readPairingCode accepts the code; a null result
                // leaves it untouched.
                connectionCode.text = code
                val source = if (parsed.isLocal) "Código local pegado. " else "Código pegado. "
                showStatus(
                    status, badge, trayIcon,
                    source + "Elige una impresora y pulsa Vincular e iniciar.",
                    "CÓDIGO LISTO", limeSoft,
                )
            }
            refreshPrinters.addActionListener {
                val selected = printer.selectedItem
                // A new model drops the selection; the previous queue is reselected only if it
                // still exists, otherwise the model's first entry stays selected.
                printer.model = DefaultComboBoxModel(SystemPrinter.queueNames().toTypedArray())
                if ((0 until printer.itemCount).any { printer.getItemAt(it) == selected }) {
                    printer.selectedItem = selected
                }
            }
            findPrinter.addActionListener {
                try {
                    // On any OS other than Windows, check throws IllegalStateException, so the
                    // catch shows the manual path. A failed process start lands there too.
                    check(System.getProperty("os.name").startsWith("Windows", ignoreCase = true))
                    // "start" is a cmd built-in, hence cmd.exe /c; /d skips AutoRun commands.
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
            start.addActionListener {
                startAgent(
                    printer, connectionCode, saved, localMode,
                    autoStart, status, badge, trayIcon, savedFleet, size, printerEntries,
                    running, lastServiceWarning, runningSince, uptimeTimer,
                    startedThisSession,
                    isStartingOrStopping, manualActions, manualHint, uptimeLabel,
                    locationLabel, loadingPreference, printing, startingProvisioning, environment, updatingAutoStart,
                    webLogin, webAuthorizationFailed, connectionProgress, start, pauseQueue, stop, editPairing,
                    useCode, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, testPrint, testHint,
                    openWeb, cancelTicket, queuePaused, tickets, pendingQueue, clearRecent, recentQueue,
                    cancelledJobs, queueStatus, queueRefreshRequested, serviceAlert, frame, firstReveal,
                    closeAfterStopping, isEditingPairing, updateTimer, selectConnection,
                )
            }
            addPrinter.addActionListener {
                // A null entry means the queue or width is missing, so nothing is merged.
                val entry = fleetFromSelection(printer, size) ?: run {
                    showStatus(status, badge, trayIcon, "Selecciona cola y ancho antes de agregar.", "ELIGE IMPRESORA", limeSoft)
                    return@addActionListener
                }
                mergeFleetEntry(savedFleet, printerEntries, entry)
                showStatus(status, badge, trayIcon, "${entry.name} quedó en la flota.", "FLOTA ACTUALIZADA", limeSoft)
            }
            removePrinter.addActionListener { removeFleet(printers, savedFleet, status, badge, trayIcon, printerEntries) }
            testPrint.addActionListener {
                runTestPrint(
                    testPrint, printer, size, printing, status, badge, trayIcon, loadingPreference,
                    isStartingOrStopping, startingProvisioning, connectionCode, saved, environment,
                    updatingAutoStart, webLogin, localMode, webAuthorizationFailed, connectionProgress, start,
                    pauseQueue, running, startedThisSession, stop, editPairing, useCode, manualActions, pasteCode,
                    refreshPrinters, findPrinter, addPrinter, removePrinter, testHint, openWeb, autoStart,
                    cancelTicket, queuePaused, tickets, pendingQueue, clearRecent, recentQueue, closeAfterStopping,
                    serviceAlert, updateTimer, uptimeTimer, frame,
                )
            }
            stop.addActionListener {
                // Only clears the flag. The status text tells the user the current operation
                // finishes first.
                running.set(false)
                updateActions(
                    loadingPreference, isStartingOrStopping, printing, startingProvisioning, connectionCode,
                    printer, saved, environment, updatingAutoStart, webLogin, localMode, webAuthorizationFailed,
                    connectionProgress, start, pauseQueue, running, startedThisSession, stop, editPairing, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
                showStatus(status, badge, trayIcon, "Deteniendo después de la operación actual…", "DETENIENDO")
            }
            editPairing.addActionListener {
                // The flag is set before the click so the stop path sees that pairing is being
                // edited. doClick fires nothing while stop is disabled, so then only the flag and
                // the page change take effect.
                isEditingPairing.element = true
                selectPrinter.element()
                stop.doClick()
            }
            quit.addActionListener {
                requestExit(
                    isStartingOrStopping, startingProvisioning, printing, closeAfterStopping, running, stop,
                    webPairing, serviceAlert, updateTimer, uptimeTimer, trayIcon, frame,
                )
            }
            if (SystemTray.isSupported()) {
                val popup = PopupMenu()
                popup.add(MenuItem("Abrir Talvora Print").apply {
                    // Deferred with invokeLater so the window work runs after the tray event
                    // returns.
                    addActionListener { SwingUtilities.invokeLater { reveal(frame, firstReveal) } }
                })
                popup.add(MenuItem("Salir").apply {
                    addActionListener {
                        SwingUtilities.invokeLater {
                            requestExit(
                                isStartingOrStopping, startingProvisioning, printing, closeAfterStopping, running,
                                stop, webPairing, serviceAlert, updateTimer, uptimeTimer, trayIcon, frame,
                            )
                        }
                    }
                })
                val icon = TrayIcon(appIcon, "Talvora Print", popup).apply {
                    // Scales the image to the slot size the tray provides.
                    isImageAutoSize = true
                    addActionListener { SwingUtilities.invokeLater { reveal(frame, firstReveal) } }
                }
                try {
                    // add throws AWTException when the tray refuses the icon; trayIcon then stays
                    // null, so closing disposes the window and a background launch still shows it.
                    SystemTray.getSystemTray().add(icon)
                    trayIcon.element = icon
                } catch (e: AWTException) {
                    // Without a tray icon the window stays the only way back in.
                }
            }
            // Closing is handled by the listener: with a tray icon the window only hides; without
            // one it closes only when idle.
            frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosing(event: WindowEvent) {
                    if (trayIcon.element != null) {
                        frame.isVisible = false
                        return
                    }
                    // A close request during start/stop, provisioning or printing is ignored, and
                    // the user has to close again later.
                    if (isStartingOrStopping.element || startingProvisioning.element || printing.element) return
                    // Both timers are stopped before dispose; they would otherwise keep firing
                    // after the window is gone.
                    updateTimer.stop()
                    uptimeTimer.stop()
                    frame.dispose()
                }
            })

            val sidebar = background
            val sidebarForeground = Color(0x394657)
            val sidebarActive = limeSoft
            val pageTitle = text("Conexión", 32, ink, true)
            val pageDescription = text("Vincula este equipo para recibir tickets de tu sede.", 14, muted)
            val cardLayout = CardLayout()
            val pages = JPanel(cardLayout).apply { isOpaque = false }
            // Kept non-opaque so the JLabel superclass paints no rectangle over the rounded pill.
            badge.apply { isOpaque = false; background = borderColor; foreground = ink; font = type(11, true); border = BorderFactory.createEmptyBorder(6, 10, 6, 10) }

            status.apply { font = type(13); foreground = muted }
            val statusBanner = Card(limeSoft, limeSoft).apply {
                layout = BorderLayout(12, 0)
                add(status, BorderLayout.CENTER)
                add(badge, BorderLayout.EAST)
            }

            listOf<JComponent>(
                connectionCode,
                printer,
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
            // Card names must match the keys of pageKeys, pageText and icons exactly; selecting a
            // section uses the same strings.
            pages.add(settings(arrayOf<JComponent>(settingRow(
                "Vinculación de sede", "Autoriza este equipo para recibir tickets.", connectionActions,
            ))), "Conexión")
            val printerControls = stack(8).apply {
                add(editPairing)
                add(printer)
                add(printerActions)
                add(JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
                    isOpaque = false
                    add(addPrinter)
                    add(removePrinter)
                })
            }
            pages.add(calveroScroll(settings(arrayOf<JComponent>(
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
            ))), "Impresora")
            pages.add(settings(arrayOf<JComponent>(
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
            )), "Cola")
            pages.add(settings(arrayOf<JComponent>(
                settingRow("Abrir al iniciar sesión", "Inicia Talvora Print en segundo plano.", autoStart),
                settingRow("Actualizaciones", "Descarga el instalador cuando haya una versión nueva.", stack(6).apply {
                    add(updateStatus)
                    add(checkUpdatesButton)
                }),
            )), "Preferencias")

            // Insertion order sets the sidebar order.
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
                // Only the width counts in BorderLayout.WEST; the height is stretched to the
                // window.
                preferredSize = Dimension(112, 0)
            }
            val navigationStack = stack(8)
            // ImageIO.read returns null when no reader decodes the image, and the !! then fails
            // here.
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

            // From here on, selectConnection and selectPrinter switch to real pages.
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
            // Sets every control's enabled state once before the window is first shown.
            updateActions(
                loadingPreference, isStartingOrStopping, printing, startingProvisioning, connectionCode,
                printer, saved, environment, updatingAutoStart, webLogin, localMode, webAuthorizationFailed,
                connectionProgress, start, pauseQueue, running, startedThisSession, stop, editPairing, useCode,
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
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 24, 8)).apply {
                    isOpaque = false
                    add(updateButton)
                    // Pins the update button to the right edge and takes no room while it is hidden.
                    layout = object : LayoutManager {
                        override fun addLayoutComponent(name: String?, comp: Component?) = Unit
                        override fun removeLayoutComponent(comp: Component?) = Unit
                        override fun preferredLayoutSize(parent: Container): Dimension =
                            if (updateButton.isVisible) {
                                Dimension(0, updateButton.preferredSize.height + 16)
                            } else {
                                Dimension(0, 0)
                            }

                        override fun minimumLayoutSize(parent: Container): Dimension = preferredLayoutSize(parent)
                        override fun layoutContainer(parent: Container) {
                            val preferred = updateButton.preferredSize
                            // Right-aligned with a 24 px margin: in an 888 px wide row, a 200 px
                            // button starts at x = 664.
                            updateButton.setBounds(parent.width - preferred.width - 24, 8, preferred.width, preferred.height)
                        }
                    }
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
            // Packed to the preferred size first; the minimum of 840 × 570 then lets the user
            // shrink it.
            frame.contentPane.preferredSize = Dimension(1000, 610)
            frame.isResizable = true
            frame.pack()
            frame.minimumSize = Dimension(840, 570)
            frame.setLocationRelativeTo(null)
            updateTimer.start()
            // Checks at once; the timer's first tick is an hour away.
            checkForUpdate(updateChecking, checkUpdatesButton, updateStatus, frame, availableUpdate, updateButton)
            // A background launch stays hidden only while a tray icon exists to reopen the window.
            if (!backgroundLaunch || trayIcon.element == null) reveal(frame, firstReveal)
            autoStart.addActionListener {
                // Ignored in local mode, while saved is null, or while a previous write is still
                // running.
                if (localMode.element || saved.element == null || updatingAutoStart.element) return@addActionListener
                val enabled = autoStart.isSelected
                // Raised before updateActions so the controls reflect the pending write.
                updatingAutoStart.element = true
                updateActions(
                    loadingPreference, isStartingOrStopping, printing, startingProvisioning, connectionCode,
                    printer, saved, environment, updatingAutoStart, webLogin, localMode, webAuthorizationFailed,
                    connectionProgress, start, pauseQueue, running, startedThisSession, stop, editPairing, useCode,
                    manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                    testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                    clearRecent, recentQueue,
                )
                // The Windows setting is written off the event thread and read back; a read-back
                // that differs counts as failure.
                Thread {
                    val result = runCatching {
                        WindowsSettings.setAutoStart(enabled)
                        check(WindowsSettings.autoStartEnabled() == enabled) {
                            "Windows no confirmó el cambio de inicio automático"
                        }
                    }
                    // The flag is cleared even if the window is gone; dialogs and updates happen
                    // only while it is displayable.
                    SwingUtilities.invokeLater {
                        updatingAutoStart.element = false
                        if (!frame.isDisplayable) return@invokeLater
                        if (result.isFailure) {
                            // On failure the checkbox returns to the state it had before the
                            // click.
                            autoStart.isSelected = !enabled
                            JOptionPane.showMessageDialog(
                                frame, result.exceptionOrNull()?.message,
                                "Inicio con Windows", JOptionPane.WARNING_MESSAGE,
                            )
                        }
                        updateActions(
                            loadingPreference, isStartingOrStopping, printing, startingProvisioning, connectionCode,
                            printer, saved, environment, updatingAutoStart, webLogin, localMode,
                            webAuthorizationFailed, connectionProgress, start, pauseQueue, running,
                            startedThisSession, stop, editPairing, useCode, manualActions, pasteCode,
                            refreshPrinters, findPrinter, addPrinter, removePrinter, size, testPrint, testHint,
                            openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue, clearRecent,
                            recentQueue,
                        )
                    }
                }.start()
            }
            environment.addActionListener {
                // Index 1 is "Pruebas locales"; every other index is production.
                val requested = environment.selectedIndex == 1
                // A switch is applied only when the choice really differs and no load, start,
                // stop, provisioning or print is running. While loadingPreference is set, setting
                // the selection from code fires this listener without effect.
                if (requested != localMode.element && !loadingPreference.element && !isStartingOrStopping.element &&
                    !startingProvisioning.element && !printing.element
                ) {
                    localMode.element = requested
                    // Everything tied to the previous environment is reset: the typed code, the
                    // manual entry controls, the recent list, the pause state and the list view.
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
                        loadingPreference, localMode, isStartingOrStopping, printing, startingProvisioning,
                        connectionCode, printer, saved, environment, updatingAutoStart, webLogin,
                        webAuthorizationFailed, connectionProgress, start, pauseQueue, running, startedThisSession,
                        stop, editPairing, useCode, manualActions, pasteCode, refreshPrinters, findPrinter,
                        addPrinter, removePrinter, size, testPrint, testHint, openWeb, autoStart, cancelTicket,
                        queuePaused, tickets, pendingQueue, clearRecent, recentQueue, frame, savedFleet,
                        backgroundLaunch, locationLabel, printerEntries, lastServiceWarning, runningSince,
                        uptimeTimer, manualHint, uptimeLabel, status, badge, trayIcon, cancelledJobs, queueStatus,
                        queueRefreshRequested, serviceAlert, firstReveal, closeAfterStopping, isEditingPairing,
                        updateTimer, selectConnection,
                        false,
                    )
                }
            }
            // Initial load passes true; the environment switch above passes false.
            loadEnvironment(
                loadingPreference, localMode, isStartingOrStopping, printing, startingProvisioning,
                connectionCode, printer, saved, environment, updatingAutoStart, webLogin, webAuthorizationFailed,
                connectionProgress, start, pauseQueue, running, startedThisSession, stop, editPairing, useCode,
                manualActions, pasteCode, refreshPrinters, findPrinter, addPrinter, removePrinter, size,
                testPrint, testHint, openWeb, autoStart, cancelTicket, queuePaused, tickets, pendingQueue,
                clearRecent, recentQueue, frame, savedFleet, backgroundLaunch, locationLabel, printerEntries,
                lastServiceWarning, runningSince, uptimeTimer, manualHint, uptimeLabel, status, badge, trayIcon,
                cancelledJobs, queueStatus, queueRefreshRequested, serviceAlert, firstReveal, closeAfterStopping,
                isEditingPairing, updateTimer, selectConnection, true,
            )
        }
    }

}
