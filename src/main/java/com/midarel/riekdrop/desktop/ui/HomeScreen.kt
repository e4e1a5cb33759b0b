/*
 * Builds the desktop home window from one AppState, using its flows and callbacks. HomeScreen
 * collects every flow it needs as Compose state, works out a few values from them, and passes the
 * values and AppState methods down to the private composables. TrayCard switches between a
 * clickable drop target and a list of queued files and text. A tap on a device either sends the
 * tray or opens the file picker. RecentSection and RecentRow turn recent items into rows whose tap
 * and action depend on direction, on whether the item is text and on whether its file still
 * exists.
 */
package com.midarel.riekdrop.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GppMaybe
import androidx.compose.material.icons.rounded.HelpOutline
import androidx.compose.material.icons.rounded.NorthEast
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.desktop.AppState
import com.midarel.riekdrop.desktop.DesktopStorage
import com.midarel.riekdrop.desktop.FirewallState
import com.midarel.riekdrop.desktop.Platform
import com.midarel.riekdrop.desktop.RecentItem
import com.midarel.riekdrop.ui.components.BeamCard
import com.midarel.riekdrop.ui.components.CircleIconButton
import com.midarel.riekdrop.ui.components.DeviceList
import com.midarel.riekdrop.ui.components.FileBadge
import com.midarel.riekdrop.ui.components.InkPill
import com.midarel.riekdrop.ui.components.ListRow
import com.midarel.riekdrop.ui.components.NoDevices
import com.midarel.riekdrop.ui.components.ReceivingCard
import com.midarel.riekdrop.ui.components.RowAction
import com.midarel.riekdrop.ui.components.RowDivider
import com.midarel.riekdrop.ui.components.ScreenHeader
import com.midarel.riekdrop.ui.components.SectionTitle
import com.midarel.riekdrop.ui.components.StaleDeviceList
import com.midarel.riekdrop.ui.components.StatusChip
import com.midarel.riekdrop.ui.components.ValueText
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamShapes
import com.midarel.riekdrop.ui.theme.BeamType
import com.midarel.riekdrop.ui.theme.Motion
import com.midarel.riekdrop.util.formatBytes
import java.awt.Desktop
import java.io.File
import java.text.DateFormat
import java.util.Date

/**
 * The main window: visibility status, the send tray, nearby devices, an incoming
 * transfer, the optional guide and the recent items.
 */
@Composable
fun HomeScreen(
    state: AppState,
    dragging: Boolean,
    onChoose: () -> Unit,
    onSettings: () -> Unit,
    onCopy: (String) -> Unit,
) {
    // Each delegated value is read inside this function, so an emission from any one of these
    // flows recomposes HomeScreen. The derived values below, such as trusted and status, are then
    // worked out again.
    val alias by state.settings.alias.collectAsState()
    val running by state.running.collectAsState()
    val error by state.networkError.collectAsState()
    val devices by state.devices.collectAsState()
    val stale by state.staleDevices.collectAsState()
    val sendStates by state.sendStates.collectAsState()
    val trustedKeys by state.settings.trusted.collectAsState()
    val knownKeys by state.settings.knownKeys.collectAsState()
    val incoming by state.incoming.collectAsState()
    val recent by state.recent.collectAsState()

    val tray by state.tray.collectAsState()
    val trayText by state.trayText.collectAsState()

    val showGuide by state.settings.showGuide.collectAsState()
    val firewall by state.firewall.collectAsState()

    // Keeps only the entries of the known-keys map whose value is a trusted key, and passes on
    // their map keys, the device ids. DeviceList receives that set as trusted.
    val trusted = knownKeys.filterValues { it in trustedKeys }.keys
    // ScreenHeader stays outside the scrolling area, so the title and its buttons remain in place
    // while the content below scrolls.
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Beam") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The help button only appears while the guide is hidden. Tapping it sets
                // showGuide to true, which brings back the guide section and removes this button
                // on the next recomposition.
                if (!showGuide) CircleIconButton(Icons.Rounded.HelpOutline, "How it works") { state.settings.setShowGuide(true) }
                CircleIconButton(Icons.Rounded.Settings, "Settings", onSettings)
            }
        }

        // weight(1f) comes before verticalScroll, so the scroll container is held to the height
        // left under the header. The bottom padding comes after verticalScroll, so it belongs to
        // the scrolled content and only shows at the end of the scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = BeamDimens.screen)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The branch order matters: an error wins even while running is true. The "starting"
            // text appears only when there is no error and running is false. The chip is green
            // only for the visible case, so the starting state also uses the danger color.
            val status = when {
                error != null -> "Not visible: $error"
                running -> "$alias · visible on this network"
                else -> "$alias · starting…"
            }
            StatusChip(
                label = status,
                color = if (error == null && running) BeamColors.green else BeamColors.danger,
            )

            // Only FirewallState.Blocked shows the card; every other firewall state shows nothing
            // here.
            if (firewall == FirewallState.Blocked) FirewallCard(onAllow = state::openFirewall)

            // Files and text are passed separately. Removing the text sets it to null, and with an
            // empty file list that switches TrayCard back to its drop-target layout.
            TrayCard(
                files = tray,
                text = trayText,
                dragging = dragging,
                onChoose = onChoose,
                onRemove = state::remove,
                onRemoveText = { state.setText(null) },
                onClear = state::clearTray,
            )

            Column {
                SectionTitle("Nearby")
                // The empty hint shows only when both lists are empty. If only stale devices
                // exist, DeviceList gets an empty list and the stale list follows with no top
                // padding.
                if (devices.isEmpty() && stale.isEmpty()) {
                    NoDevices(
                        hint = "Open Beam on your phone or Mac. " +
                            "Both need to be on the same network as this PC.",
                    )
                } else {
                    // A device tap sends only when AppState reports something to send. Otherwise
                    // it opens the picker, so a tap on a device with an empty tray still leads
                    // somewhere.
                    DeviceList(
                        devices = devices,
                        states = sendStates,
                        trusted = trusted,
                        onTap = { device -> if (state.hasSomethingToSend) state.send(device) else onChoose() },
                        onStop = { device -> state.cancelSend(device.id) },
                        actionLabel = "Send",
                    )
                    // The 10dp top gap is added only when live device rows sit above the stale
                    // ones.
                    StaleDeviceList(stale, selfNoun = "PC", if (devices.isEmpty()) Modifier else Modifier.padding(top = 10.dp))
                }
            }

            // The "Coming in" section exists only while incoming is non-null and goes away when it
            // returns to null.
            incoming?.let { progress ->
                Column {
                    SectionTitle("Coming in")
                    ReceivingCard(progress, onStop = state::cancelIncoming)
                }
            }

            if (showGuide) {
                Column {
                    SectionTitle("How it works") {
                        CircleIconButton(Icons.Rounded.Close, "Hide") { state.settings.setShowGuide(false) }
                    }
                    BeamCard(content = beamCardLambda)
                }
            }
            // The recent section is always rendered and is the last item in the scrolling column.
            RecentSection(recent, state, onCopy)
        }
    }
}

/**
 * Files and text waiting to be sent. While it is empty, or while something is
 * dragged over the window, the whole card is a drop target that also opens the
 * file picker when clicked.
 */
@Composable
private fun TrayCard(
    files: List<File>,
    text: String?,
    dragging: Boolean,
    onChoose: () -> Unit,
    onRemove: (File) -> Unit,
    onRemoveText: () -> Unit,
    onClear: () -> Unit,
) {
    // A tray holding only text counts as non-empty, because empty requires both no files and a
    // null text.
    val empty = files.isEmpty() && text == null
    // ground animates between ink while dragging and accent otherwise. It is also used as the
    // upload icon's tint, so the icon follows the card color through the animation.
    val ground by animateColorAsState(
        if (dragging) BeamColors.ink else BeamColors.accent,
        Motion.quick(),
        label = "drop",
    )
    // While dragging, this layout replaces the list even when the tray has items. The list comes
    // back once the caller sets dragging to false again.
    if (empty || dragging) {
        Box(
            Modifier
                .fillMaxWidth()
                .clip(BeamShapes.card)
                .background(ground)
                .clickable(onClick = onChoose)
                .padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(BeamDimens.badge).clip(CircleShape).background(BeamColors.onAccent),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Rounded.UploadFile, null, Modifier.size(22.dp), tint = ground) }
                Column(Modifier.weight(1f), Arrangement.spacedBy(3.dp)) {
                    Text(if (dragging) "Drop to add" else "Send files", color = BeamColors.onAccent, style = BeamType.row)
                    Text(
                        if (dragging) "Then pick a device below" else "Drop them here, or paste with Ctrl+V",
                        color = BeamColors.onAccent.copy(alpha = 0.75f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = BeamType.caption,
                    )
                }
                // The Choose pill is hidden while dragging, but the whole box still calls onChoose
                // on click.
                if (!dragging) InkPill("Choose", onChoose, machine = true)
            }
        }
    } else {
        Column {
            SectionTitle("Ready to send") {
                RowAction("Add", onChoose)
                RowAction("Clear", onClear, ink = BeamColors.inkMuted)
            }
            BeamCard {
                // Only the first six files get their own rows. For example, ten files give six
                // rows and then an "and 4 more" row carrying the total size of the other four.
                val shown = files.take(6)
                shown.forEachIndexed { index, file ->
                    if (index > 0) RowDivider(insetStart = 64.dp)
                    ListRow(
                        title = file.name,
                        badge = { FileBadge(DesktopStorage.mimeOf(file)) },
                        action = {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                // java.io.File.length() returns 0 for a file that no longer
                                // exists, so a vanished file shows a zero size here instead of
                                // failing.
                                ValueText(formatBytes(file.length()))
                                RemoveButton { onRemove(file) }
                            }
                        },
                    )
                }
                if (files.size > shown.size) {
                    RowDivider(insetStart = 64.dp)
                    ListRow(
                        title = "and ${files.size - shown.size} more · ${formatBytes(files.drop(shown.size).sumOf { it.length() })}",
                        titleColor = BeamColors.inkMuted,
                    )
                }
                if (text != null) {
                    // The divider before the text row is drawn only when file rows sit above it.
                    if (files.isNotEmpty()) RowDivider(insetStart = 64.dp)
                    // Only the first line of the text becomes the title. lineSequence() on an
                    // empty string yields one empty line, so first() does not throw.
                    ListRow(
                        title = text.lineSequence().first(),
                        badge = {
                            Box(
                                Modifier.size(BeamDimens.badge).clip(CircleShape).background(BeamColors.accent),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Icons.Rounded.TextFields, null, Modifier.size(20.dp), tint = BeamColors.onAccent) }
                        },
                        subtitle = "Text",
                        action = { RemoveButton(onRemoveText) },
                    )
                }
            }
            // Files are counted with one more for text. "it" is used only when that total is
            // exactly one, such as one file with no text or text alone; two files give "them".
            Text(
                "Pick a device below to send ${if (files.size + (if (text != null) 1 else 0) == 1) "it" else "them"}.",
                modifier = Modifier.padding(start = 4.dp, top = 8.dp),
                color = BeamColors.inkMuted,
                style = BeamType.caption,
            )
        }
    }
}

/**
 * A small round remove control used for both file rows and the text row. It calls whichever
 * callback it is given.
 */
@Composable
private fun RemoveButton(onClick: () -> Unit) {
    Box(
        Modifier.size(28.dp).clip(CircleShape).background(BeamColors.surface).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Rounded.Close, "Remove", Modifier.size(16.dp), tint = BeamColors.inkMuted) }
}

/** Shown while Windows Firewall blocks incoming transfers. */
@Composable
private fun FirewallCard(onAllow: () -> Unit) {
    // Only the Allow pill reacts to input; the row itself is not clickable. What Allow does is up
    // to the callback, which HomeScreen wires to AppState.openFirewall.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(BeamShapes.tile)
            .background(BeamColors.danger.copy(alpha = 0.12f))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.GppMaybe, null, Modifier.size(22.dp), tint = BeamColors.danger)
        Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
            Text("Windows Firewall is blocking Beam", color = BeamColors.ink, style = BeamType.row)
            Text(
                "This PC can see your other devices, but they can’t send to it. " +
                    "Allow asks Windows once.",
                color = BeamColors.inkMuted,
                style = BeamType.caption,
            )
        }
        InkPill("Allow", onAllow, machine = true)
    }
}

/**
 * remember is keyed on recent, so the slice is taken again only when a different list arrives. The
 * Clear action checks the full list and not the slice.
 */
@Composable
private fun RecentSection(recent: List<RecentItem>, state: AppState, onCopy: (String) -> Unit) {
    // Show at most eight entries.
    val shown = remember(recent) { recent.take(8) }
    Column {
        SectionTitle("Recent") {
            if (recent.isNotEmpty()) RowAction("Clear", state::clearRecent)
        }
        BeamCard {
            // The placeholder row is the only content while shown is empty. It names the folder
            // received files go to, using state.saveDir.name.
            if (shown.isEmpty()) {
                ListRow(
                    "Nothing yet",
                    subtitle = "Files you send and receive show up here. " +
                        "Received files go to ${state.saveDir.name}.",
                    titleColor = BeamColors.inkMuted,
                    badge = {
                        Box(
                            Modifier.size(BeamDimens.badge).clip(CircleShape).background(BeamColors.surface),
                            contentAlignment = Alignment.Center,
                        ) { Icon(Icons.Rounded.Schedule, null, tint = BeamColors.inkMuted) }
                    },
                )
            }
            // Rows are separated by inset dividers, and there is no divider before the first row.
            shown.forEachIndexed { index, item ->
                if (index > 0) RowDivider(insetStart = 64.dp)
                RecentRow(item, state, onCopy)
            }
        }
    }
}

/**
 * Builds one recent row. Its subtitle gives the direction, the peer and the time, plus a note when
 * the file has gone. A tap and a separate action are each picked from the item's kind, its
 * direction and whether its file still exists.
 */
@Composable
private fun RecentRow(item: RecentItem, state: AppState, onCopy: (String) -> Unit) {
    val file = item.file
    // exists is false both for a null file and for a path that is no longer a regular file. Only
    // the second case adds "moved or deleted" to the subtitle.
    val exists = file?.isFile == true
    // Only the time of day is shown, in short style and the default locale. An item from an
    // earlier day shows no date.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(item.at))
    val subtitle = buildString {
        append(if (item.outgoing) "To" else "From")
        append(" ")
        append(item.peer)
        append(" · ")
        append(time)
        if (file != null && !exists) append(" · moved or deleted")
    }
    // The first matching branch wins. Text copies on tap, outgoing files give no tap action, and
    // received files open only if still present. runCatching drops any failure from the desktop
    // open call, such as Desktop being unsupported or no app being set for the type.
    val onOpen: (() -> Unit)? = when {
        item.isText -> ({ onCopy(item.text.orEmpty()) })
        item.outgoing -> null
        exists -> ({ runCatching { Desktop.getDesktop().open(file) } })
        else -> null
    }
    ListRow(
        title = item.name,
        subtitle = subtitle,
        badge = {
            Box(contentAlignment = Alignment.TopStart) {
                FileBadge(item.mime, isText = item.isText)
                // Small arrow marking the item as sent or received.
                Icon(
                    if (item.outgoing) Icons.Rounded.NorthEast else Icons.Rounded.SouthWest,
                    null,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(14.dp)
                        .clip(CircleShape)
                        .background(BeamColors.card),
                    tint = BeamColors.inkMuted,
                )
            }
        },
        action = {
            when {
                // The action slot follows the same order as onOpen. Outgoing files that still
                // exist get "Send again" even though tapping the row does nothing. When no action
                // applies, a 1dp spacer fills the slot.
                item.isText -> RowAction("Copy", { onCopy(item.text.orEmpty()) })
                item.outgoing && exists -> RowAction("Send again", { state.sendAgain(item) })
                !item.outgoing && exists -> RowAction("Show", { Platform.reveal(file) })
                else -> Spacer(Modifier.height(1.dp))
            }
        },
        onClick = onOpen,
    )
}
