package com.midarel.riekdrop.desktop

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import com.midarel.riekdrop.desktop.ui.HomeScreen
import com.midarel.riekdrop.desktop.ui.SettingsScreen
import com.midarel.riekdrop.ui.components.BeamCard
import com.midarel.riekdrop.ui.components.IncomingRequestBody
import com.midarel.riekdrop.ui.components.RenameBody
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamShapes
import com.midarel.riekdrop.ui.theme.BeamTheme
import com.midarel.riekdrop.ui.theme.Motion
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Window as AwtWindow
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.event.ComponentListener
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JFileChooser
import javax.swing.UIManager
import java.awt.Toolkit

// Mark the window visible, then bring it to front and focus it on every summons.
private suspend fun FrameWindowScope.showAndFocusOnSummons(state: AppState) {
    // Set before collecting, because collect suspends until the flow ends and anything after it
    // would wait.
    state.windowVisible = true
    state.summons.collect {
        window.toFront()
        window.requestFocus()
    }
}

// Show every toast in a snackbar; several received in a row queue up.
private suspend fun showToasts(state: AppState, snackbar: SnackbarHostState) {
    // showSnackbar suspends until dismissed, so the next toast waits its turn.
    state.toasts.collect { snackbar.showSnackbar(it.text) }
}

// Open the window whenever a summons arrives.
private suspend fun openWindowOnSummons(state: AppState, windowOpen: MutableState<Boolean>) {
    state.summons.collect { windowOpen.value = true }
}

// ── JVM wiring: DESKTOP ONLY (needs AWT for the file picker + clipboard).
// This file provides the platform glue: file pickers, java.awt clipboard,
// the desktop drop target, and the tray-app lifecycle.
//
// TWO flows:
//
//   • The system tray owns the process. The main window is TRANSIENT:
//     closing it hides it back to the tray; quitting is the tray menu only.
//   • INCOMING REQUEST is a SEPARATE, small always-on-top window in the
//     bottom-right corner — reachable even while the main window is hidden
//     in the tray.
fun main(args: Array<String>) {
    // Only one instance runs; acquire returns null when another one already does.
    val instance = SingleInstance.acquire(args.toList()) ?: return

    // Native look for the Swing/AWT dialogs.
    runCatching {
        // If the native look cannot be set, the default Swing look stays.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName())
    }

    val state = AppState()
    // With --background the process starts with only the tray icon; the main window opens on a
    // summons or from the tray.
    val startedInBackground = args.contains("--background")
    // Command-line files are added before start(). Flags and paths that don't exist are dropped by
    // fileArgs.
    state.add(fileArgs(args.toList()))

    // Arguments from a later launch are added here, and the window is summoned.
    instance.listen { later ->
        state.add(fileArgs(later))
        // tryEmit is used because this callback is not a coroutine, and its result is ignored.
        // When the window is closed, the app-level collector reopens it. When it is open, the
        // window-level collector raises it.
        state.summons.tryEmit(Unit)
    }

    // start() runs after the listener is registered and the initial files are added.
    state.start()

    application {
        // The tray owns the process: closing the main window hides it,
        // quitting is done from the tray menu.
        var windowOpen by remember { mutableStateOf(!startedInBackground) }
        val trayState = rememberTrayState()
        val beamPainter = remember { resourcePainter("beam.png") }
        val trayPainter = remember { resourcePainter("tray.png") }
        // A non-null request shows the request window; null removes it. The request window is
        // independent of windowOpen.
        val pendingRequest by state.pendingRequest.collectAsState()

        // Notices reach the tray as notifications while the window is hidden.
        LaunchedEffect(Unit) { collectNotices(state, trayState) }

        // A summons opens the main window.
        LaunchedEffect(Unit) {
            state.summons.collect {
                windowOpen = true
            }
        }

        // Said once: both the summons below and onClose check and set the same toldAboutTray flag.
        fun tellAboutTray() {
            if (!state.settings.toldAboutTray) {
                state.settings.markToldAboutTray()
                trayState.sendNotification(
                    Notification(
                        "Beam is still running",
                        "It keeps receiving from the tray. Right-click the icon to quit.",
                        Notification.Type.None,
                    )
                )
            }
        }

        // This runs on every incoming request, whether or not the main window is open.
        LaunchedEffect(Unit) {
            state.summons.collect { tellAboutTray() }
        }

        Tray(
            icon = trayPainter,
            state = trayState,
            tooltip = "Beam",
            // Clicking the tray icon opens the main window.
            onAction = { windowOpen = true },
            // Quitting stops the app state before leaving the application.
            menu = {
                Item("Open Beam", onClick = { windowOpen = true })
                Separator()
                Item("Quit Beam", onClick = {
                    state.stop()
                    exitApplication()
                })
            },
        )

        if (windowOpen) {
            MainWindow(
                state = state,
                icon = beamPainter,
                onClose = {
                    windowOpen = false
                    tellAboutTray()
                },
            )
        }

        // ── The incoming-request card: its OWN small always-on-top window,
        // placed in the bottom-right corner. Accept/Decline from anywhere.
        pendingRequest?.let { request ->
            RequestWindow(icon = beamPainter) {
                BeamTheme {
                    BeamCard(
                        modifier = Modifier.padding(10.dp),
                        shape = BeamShapes.card,
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            IncomingRequestBody(
                                request = request,
                                onAccept = { remember -> state.decide(true, remember) },
                                onReject = { state.decide(false) },
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── The main window, phone-sized and centred on screen.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun MainWindow(
    state: AppState,
    icon: BitmapPainter,
    onClose: () -> Unit,
) {
    val windowState = rememberWindowState(
        size = DpSize(460.dp, 760.dp),
        position = WindowPosition.Aligned(Alignment.Center),
    )

    var showSettings by remember { mutableStateOf(false) }
    val renamingState = remember { mutableStateOf(false) }
    var renaming by renamingState
    val dragHoverState = remember { mutableStateOf(false) }
    val dragHover by dragHoverState
    val snackbarHost = remember { SnackbarHostState() }

    val lastTarget = state.lastTarget.collectAsState()

    Window(
        onCloseRequest = onClose,
        state = windowState,
        title = "Beam",
        icon = icon,
        // Ctrl+V, Ctrl+O, Enter to send again to the last target, Escape while renaming.
        onPreviewKeyEvent = remember(state) { MainWindowKeyHandler(state, renamingState, lastTarget) },
    ) {
        // The window enforces a minimum size so the layout never gets squeezed.
        window.minimumSize = Dimension(400, 560)

        // While composed, the window counts as visible, and a summons raises and focuses it.
        LaunchedEffect(Unit) { showAndFocusOnSummons(state) }
        DisposableEffect(Unit) { HideWindowOnDispose(state) }

        DisposableEffect(Unit) {
            // Closing the main window to the tray clears the pending text.
            onDispose { state.setText(null) }
        }

        // Toasts show in the bottom snackbar.
        LaunchedEffect(Unit) { showToasts(state, snackbarHost) }

        // WINDOW-level drop target: a drop anywhere on the window adds the files.
        val dragTarget = remember { FileDropTarget(dragHoverState, state) }

        BeamTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BeamColors.canvas)
                    .dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dragTarget),
                contentAlignment = Alignment.TopStart,
            ) {
                AnimatedContent(
                    targetState = showSettings,
                    transitionSpec = { fadeIn(Motion.settle()) togetherWith fadeOut(Motion.quick()) },
                    label = "screen",
                ) { settings ->
                    if (settings) {
                        SettingsScreen(
                            state = state,
                            onBack = { showSettings = false },
                            onRename = { renaming = true },
                            onChooseFolder = {
                                val chooser = JFileChooser(state.saveDir).apply {
                                    // The chooser opens in the current save directory and accepts
                                    // only directories.
                                    fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                                    dialogTitle = "Save received files to"
                                    approveButtonText = "Save here"
                                }
                                if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
                                    // The setting changes only on approval; cancelling keeps the
                                    // previous directory.
                                    state.settings.setSaveDir(chooser.selectedFile.absolutePath)
                                }
                            },
                        )
                    } else {
                        HomeScreen(
                            state = state,
                            dragging = dragHover,
                            onChoose = { chooseFiles(state, window) },
                            onSettings = { showSettings = true },
                            onCopy = { text ->
                                runCatching {
                                    // Clipboard errors are swallowed here, and the toast is shown
                                    // regardless.
                                    Toolkit.getDefaultToolkit().systemClipboard
                                        .setContents(StringSelection(text), null)
                                }
                                state.toast("Copied", false)
                            },
                        )
                    }
                }

                // The rename dialog is drawn over the whole window.
                if (renaming) {
                    RenameOverlay(
                        current = state.settings.alias.value,
                        onSave = { new ->
                            state.settings.setAlias(new)
                            renaming = false
                        },
                        onDismiss = { renaming = false },
                    )
                }

                // Snackbar at the bottom edge.
                SnackbarHost(
                    hostState = snackbarHost,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(BeamDimens.screen),
                    snackbar = MainLambdas.snackbarLambda,
                )
            }
        }
    }
}

@Composable
private fun RenameOverlay(
    current: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B0A12).copy(alpha = 0.45f))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Clicks on the card itself must not reach the dismissing scrim.
        val cardInteraction = remember { MutableInteractionSource() }
        // The card's empty click handler consumes clicks, so only clicks on the surrounding scrim
        // call onDismiss. indication = null means neither layer shows a ripple.
        BeamCard(
            modifier = Modifier
                .padding(BeamDimens.screen)
                .widthIn(max = 420.dp)
                .clickable(interactionSource = cardInteraction, indication = null, onClick = {}),
            fill = BeamColors.canvas,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                RenameBody(
                    current = current,
                    placeholder = "PC",
                    onSave = onSave,
                )
            }
        }
    }
}

// The incoming-request window: undecorated, transparent, always-on-top and
// kept in the primary screen's bottom-right corner, so it is reachable while
// the main window is hidden in the tray (see [placeInCorner]).
@Composable
private fun RequestWindow(
    icon: BitmapPainter,
    content: @Composable () -> Unit,
) {
    // Only the width is fixed. The height is left unspecified so the window fits its content, and
    // componentResized then moves it back into the corner.
    val windowState = rememberWindowState(size = DpSize(420.dp, Dp.Unspecified))
    Window(
        onCloseRequest = remember { {} }, // undecorated: there is nothing to close
        state = windowState,
        title = "Beam",
        icon = icon,
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = true,
        alwaysOnTop = true,
    ) {
        // The corner is measured from the window's current size, so placement is redone on every
        // resize and show. The listener is removed when this window leaves composition.
        DisposableEffect(Unit) {
            // Keep the window in the corner as its size changes.
            val listener = object : ComponentListener {
                override fun componentResized(event: java.awt.event.ComponentEvent) {
                    placeInCorner(window)
                }
                override fun componentShown(event: java.awt.event.ComponentEvent) {
                    placeInCorner(window)
                }
                override fun componentMoved(event: java.awt.event.ComponentEvent) {}
                override fun componentHidden(event: java.awt.event.ComponentEvent) {}
            }
            window.addComponentListener(listener)
            placeInCorner(window)
            window.toFront()
            onDispose { window.removeComponentListener(listener) }
        }
        content()
    }
}

internal fun placeInCorner(window: AwtWindow) {
    // maximumWindowBounds is the primary screen minus taskbars and docks. With bounds
    // 0,0,1920,1040 and a 420×300 window, the window goes to 1492,732. When the window is taller
    // than the usable area, the top is pinned to bounds.y so the card's top stays on screen.
    val bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    val margin = 8
    window.setLocation(
        bounds.x + bounds.width - window.width - margin,
        (bounds.y + bounds.height - window.height - margin).coerceAtLeast(bounds.y),
    )
}

// ── Resources & platform bridges ─────────────────────────────────────

private fun resourcePainter(name: String): BitmapPainter {
    // A missing resource fails immediately with "missing <name>". The stream is closed by use
    // after decoding.
    val image = (Thread.currentThread().contextClassLoader.getResourceAsStream(name)
        ?: error("missing $name")).use { ImageIO.read(it) }
    return BitmapPainter(image.toComposeImageBitmap())
}

/**
 * Any argument starting with "--" is a flag. For ["--background", "a.txt", "gone.txt"] where only
 * a.txt exists, the result is [a.txt].
 */
private fun fileArgs(args: List<String>): List<File> =
    args.filterNot { it.startsWith("--") }
        .map(::File)
        .filter { it.exists() }

/**
 * This returns null when the transferable carries no file list, or when the data is not a List.
 * Only javaFileListFlavor is read.
 */
internal fun filesFrom(t: Transferable): List<File>? =
    if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        @Suppress("UNCHECKED_CAST")
        t.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
    } else {
        null
    }

// Clipboard files are added; otherwise clipboard text becomes the text to send.
internal fun paste(state: AppState) {
    // Clipboard access can throw, for example when another process holds it; that is treated as an
    // empty clipboard.
    val transferable = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.getContents(null)
    }.getOrNull() ?: return
    // A file list takes precedence over text, so copying files in a file manager never sets text.
    filesFrom(transferable)?.let { files ->
        state.add(files)
        return
    }
    if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        // Non-String data yields setText(null).
        state.setText(transferable.getTransferData(DataFlavor.stringFlavor) as? String)
    }
}

internal fun chooseFiles(state: AppState, owner: Frame? = null) {
    // Native open-file dialog with multiple selection.
    val dialog = FileDialog(owner, "Choose files to send", FileDialog.LOAD).apply {
        isMultipleMode = true
        // Setting isVisible blocks until the dialog is closed, so files are read only after the
        // user chooses.
        isVisible = true
    }
    // A cancelled dialog is treated as no files, so an empty list is added.
    state.add((dialog.files ?: emptyArray()).toList())
}
