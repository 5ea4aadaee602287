package com.calvero.printagent.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.plaf.basic.BasicScrollBarUI
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import kotlin.math.round

object DesktopWindow {
    private val ink = Color(0x111315)
    private val muted = Color(100, 116, 139)
    private val borderColor = Color(226, 232, 240)
    private val regularFont: Font by lazy { loadFont("/fonts/DMSans-Regular.ttf", Font.PLAIN) }
    private val boldFont: Font by lazy { loadFont("/fonts/DMSans-Bold.ttf", Font.BOLD) }

    private fun showAuthorizationConfirmation(owner: JFrame, selectPrinter: () -> Unit) {
        JDialog(owner, "Nordvale Desk", true).apply {
            // The dialog is disposed first, so the modal dialog is closed before printer selection
            // runs.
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
            // Escape closes the dialog without starting printer selection.
            rootPane.registerKeyboardAction({ dispose() }, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)
            // The dialog is modal, so this call blocks until the dialog is disposed.
            pack(); setLocationRelativeTo(owner); isVisible = true
        }
    }

    private fun calveroScroll(content: JComponent): JScrollPane =
        JScrollPane(content, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER).apply {
            border = BorderFactory.createEmptyBorder(); viewport.background = Color.WHITE
            verticalScrollBar.unitIncrement = 18
            verticalScrollBar.preferredSize = Dimension(12, 0)
            verticalScrollBar.setUI(object : BasicScrollBarUI() {
                override fun configureScrollBarColors() {
                    thumbColor = borderColor
                    trackColor = Color.WHITE
                }

                override fun createDecreaseButton(orientation: Int): JButton = emptyButton()

                override fun createIncreaseButton(orientation: Int): JButton = emptyButton()

                // Arrow buttons are hidden by giving them no size.
                private fun emptyButton() = JButton().apply { preferredSize = Dimension(0, 0) }
            })
        }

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

    private fun settingRow(title: String, help: String, action: JComponent, stacked: Boolean = false) =
        JPanel(BorderLayout(16, 8)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(16, 0, 16, 0)
        // When stacked, the title sits above a full-width action. Otherwise the action is
        // right-aligned beside it. An empty help string shows only the title.
        add(stack(5).apply { add(text(title, 15, ink, bold = true)); if (help.isNotEmpty()) add(text(help, 12, muted)) }, if (stacked) BorderLayout.NORTH else BorderLayout.WEST)
        if (stacked) add(action, BorderLayout.CENTER) else add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false; add(action) }, BorderLayout.CENTER)
    }

    // Pre-scaled copies of the logo so HiDPI screens pick a sharp variant.
    private fun sidebarLogo(source: BufferedImage): Image {
        // Each variant is the 46×37 base times the scale, rounded. For example, 1.25 gives 58×46.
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
     * A missing or unreadable resource falls back to Segoe UI. Since type() always derives a size,
     * the 12 here is never what gets shown.
     */
    private fun loadFont(path: String, style: Int) = runCatching { DesktopWindow::class.java.getResourceAsStream(path)?.use { Font.createFont(Font.TRUETYPE_FONT, it) } }.getOrNull() ?: Font("Segoe UI", style, 12)

    /**
     * The size must be a Float because the Int overload of deriveFont changes the style instead.
     */
    private fun type(size: Int, bold: Boolean = false) = (if (bold) boldFont else regularFont).deriveFont(size.toFloat())

    private fun text(value: String, size: Int, color: Color, bold: Boolean = false) = JLabel(value).apply { font = type(size, bold); foreground = color }

    // Vertical column whose children are separated by gap pixels.
    private fun stack(gap: Int) = object : JPanel() {
        init {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }

        override fun add(comp: Component): Component {
            // Struts go only between children, never before the first one. A gap of 0 adds none.
            if (gap > 0 && componentCount > 0) super.add(Box.createVerticalStrut(gap))
            (comp as? JComponent)?.alignmentX = Component.LEFT_ALIGNMENT
            return super.add(comp)
        }
    }

    private fun checkForUpdate(
        checkingUpdates: AtomicBoolean,
        manualUpdate: PrintButton,
        updateStatus: JLabel,
        frame: JFrame,
        latestVersion: Ref.ObjectRef<String?>,
        update: PrintButton,
        manual: Boolean = false
    ) {
        // Only one update check runs at a time. A second request, manual or automatic, is dropped
        // while one is in flight.
        if (!checkingUpdates.compareAndSet(false, true)) return
        manualUpdate.isEnabled = false
        if (manual) updateStatus.text = "Buscando una versión nueva…"
        thread(name = "Nordvale update check", isDaemon = true) {
            val result = runCatching { DesktopUpdates.latestAfter(DesktopVersion.value) }
            SwingUtilities.invokeLater {
                // The flag is cleared before the displayable check, so a check that finishes after
                // the window closes still releases it. Nothing is updated on a disposed frame.
                checkingUpdates.set(false); if (!frame.isDisplayable) return@invokeLater
                manualUpdate.isEnabled = true
                result.onSuccess { available ->
                    latestVersion.element = available
                    // The download button is shown only when a newer version exists.
                    update.isVisible = available != null
                    available?.let { update.text = "Descargar v$it"; updateStatus.text = "Versión disponible: $it" }
                        ?: run { updateStatus.text = "Tienes la última versión." }
                }
                // Automatic checks fail silently. Only a manual check reports a connection
                // problem.
                result.onFailure { if (manual) updateStatus.text = "No se pudo comprobar la versión. Revisa tu conexión e inténtalo de nuevo." }
            }
        }
    }

    private fun refreshUptime(agentStartedAt: Ref.ObjectRef<Long?>, uptime: JLabel) {
        // The start value must come from System.nanoTime. Hours do not wrap at 24, so 3725 s shows
        // 01:02:05 and 90000 s shows 25:00:00.
        uptime.text = agentStartedAt.element?.let { started ->
            val seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - started)
            "Agente iniciado hace %02d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
        } ?: "Agente detenido"
    }

    private fun showSite(siteLabel: JLabel, site: LinkedSite?) {
        // The tooltip repeats the text so a clipped label can still be read in full.
        siteLabel.text = site?.let { "Compañía: ${it.company}  ·  Sede: ${it.location}" } ?: "Sede sin vincular"
        siteLabel.toolTipText = siteLabel.text
    }

    private fun refreshQueueActions(
        cancelTicket: PrintButton,
        running: AtomicBoolean,
        queuesPaused: AtomicBoolean,
        queueList: JList<String>,
        pendingJobs: DefaultListModel<String>,
        clearRecent: PrintButton,
        recentJobs: DefaultListModel<String>
    ) {
        // Cancelling needs all of these: the agent is running, the queues are paused, the list is
        // showing the pending model itself (an identity check, not a content check), and a row is
        // selected.
        cancelTicket.isEnabled = running.get() && queuesPaused.get() && queueList.model === pendingJobs && queueList.selectedIndex >= 0
        clearRecent.isEnabled = recentJobs.size > 0
    }
}
