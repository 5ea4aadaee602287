/*
 * Bridges edits to a watched text document into the window's shared refresh of its actions. The
 * listener keeps the same ref holders, atomics, widgets and list models that the window uses. On
 * any document event it passes them all, in a fixed order, to DesktopWindow.updateActions. It
 * hands over the Ref and Atomic holders themselves rather than copies of their values. As a
 * result, the refresh reads whatever the flags and saved setup hold when the event fires, not what
 * they held at construction.
 */
package com.calvero.printagent.desktop

import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.jvm.internal.Ref

/** Re-evaluates the window's actions whenever the watched document changes. */
class UpdateActionsListener(
    val loadingSetup: Ref.BooleanRef,
    val agentBusy: Ref.BooleanRef,
    val printing: Ref.BooleanRef,
    val pairingBusy: Ref.BooleanRef,
    val connectionCode: JPasswordField,
    val queues: DesktopWindow.PrintSelect<String>,
    val saved: Ref.ObjectRef<SavedSetup?>,
    val environment: DesktopWindow.PrintSelect<String>,
    val changingAutoStart: Ref.BooleanRef,
    val webLogin: DesktopWindow.PrintButton,
    val localMode: Ref.BooleanRef,
    val browserUnavailable: Ref.BooleanRef,
    val pairingProgress: JLabel,
    val start: DesktopWindow.PrintButton,
    val pause: DesktopWindow.PrintButton,
    val running: AtomicBoolean,
    val linkedThisRun: Ref.BooleanRef,
    val stop: DesktopWindow.PrintButton,
    val changePrinter: DesktopWindow.PrintButton,
    val useCode: DesktopWindow.PrintButton,
    val codeActions: JPanel,
    val pasteCode: DesktopWindow.PrintButton,
    val refresh: DesktopWindow.PrintButton,
    val findPrinters: DesktopWindow.PrintButton,
    val addFleetPrinter: DesktopWindow.PrintButton,
    val removeFleetPrinter: DesktopWindow.PrintButton,
    val width: DesktopWindow.PrintSelect<Int>,
    val testPrint: DesktopWindow.PrintButton,
    val testHint: JLabel,
    val openPos: DesktopWindow.PrintButton,
    val autoStart: JCheckBox,
    val cancelTicket: DesktopWindow.PrintButton,
    val queuesPaused: AtomicBoolean,
    val queueList: JList<String>,
    val pendingJobs: DefaultListModel<String>,
    val clearRecent: DesktopWindow.PrintButton,
    val recentJobs: DefaultListModel<String>,
) : DocumentListener {
    // All three DocumentListener callbacks lead to the same refresh. Inserting text, removing it
    // or changing attributes each re-evaluates every action.
    override fun insertUpdate(event: DocumentEvent) = updateActions()
    override fun removeUpdate(event: DocumentEvent) = updateActions()
    override fun changedUpdate(event: DocumentEvent) = updateActions()

    // The arguments follow DesktopWindow.updateActions' parameter order position by position. A
    // new control needs a constructor property and an argument placed at the matching position
    // here.
    private fun updateActions() = DesktopWindow.updateActions(
        loadingSetup, agentBusy, printing, pairingBusy, connectionCode, queues, saved, environment,
        changingAutoStart, webLogin, localMode, browserUnavailable, pairingProgress,
        start, pause, running, linkedThisRun, stop, changePrinter, useCode,
        codeActions, pasteCode, refresh, findPrinters, addFleetPrinter, removeFleetPrinter,
        width, testPrint, testHint, openPos, autoStart, cancelTicket, queuesPaused, queueList,
        pendingJobs, clearRecent, recentJobs,
    )
}
