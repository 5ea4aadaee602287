package com.calvero.printagent.desktop

import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Frame
import java.awt.Image
import java.net.URI
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.ImageIcon
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

object DesktopWindow {
    private val ink = Color(0x111315)
    private val muted = Color(0x64748B)
    private val background = Color(0xF2F5F9)
    private val borderColor = Color(0xE2E8F0)
    private val lime = Color(0xD7E957)
    private val limeSoft = Color(0xEEF4CF)
    private val remotePrinterPage =
        URI("https://tallo.example/pos/configuracion/impresora-remota")

    private val regularFont by lazy { loadFont("/Manrope-Regular.ttf", Font.PLAIN) }
    private val boldFont by lazy { loadFont("/Manrope-Bold.ttf", Font.BOLD) }

    fun showAlreadyOpen() {
        // Swing components must be built on the event dispatch thread, so this can be called from
        // any thread.
        SwingUtilities.invokeLater {
            val dialog = JDialog(null as Frame?, "Tallo Agent", true)
            val icon = ImageIO.read(DesktopWindow::class.java.getResource("/calvero-print-rounded.png"))
            val accept = PrintButton("Entendido", true, Color(0x879719)).apply {
                addActionListener { dialog.dispose() }
            }
            dialog.iconImage = icon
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
                    // Non-opaque, so the white content pane shows behind the button.
                    isOpaque = false
                    add(accept)
                }, BorderLayout.SOUTH)
            }
            // Enter triggers the accept button.
            dialog.rootPane.defaultButton = accept
            // Escape closes the dialog wherever focus sits inside the window.
            dialog.rootPane.registerKeyboardAction({ dialog.dispose() }, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)
            // Packing first fixes the final size, which setLocationRelativeTo(null) needs to
            // centre the dialog on screen.
            dialog.pack()
            dialog.setLocationRelativeTo(null)
            // For a modal dialog this call does not return until the dialog is disposed, so it
            // must stay last, after pack and positioning.
            dialog.isVisible = true
        }
    }
}
