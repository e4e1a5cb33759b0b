/*
 * Draws the device rows of the sending screen: cards for live devices, cards for stale devices,
 * and a pulsing placeholder when nothing has been found. DeviceList looks up each device's trust
 * flag and SendState by id and hands them to DeviceCard. DeviceCard derives its caption, colours,
 * trailing control and progress bar from that one state value. It feeds the cumulative byte count
 * of a running send to rememberRate, which keeps a RateTracker across recompositions and turns the
 * count into a per-second rate.
 */
package com.midarel.riekdrop.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Laptop
import androidx.compose.material.icons.rounded.LaptopWindows
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Update
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.core.Device
import com.midarel.riekdrop.core.StaleDevice
import com.midarel.riekdrop.data.SendState
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamType
import com.midarel.riekdrop.util.formatBytes

/** Pick a glyph from the device type string the peers advertise. */
fun glyphFor(type: String): ImageVector = when (type) {
    "android", "ios" -> Icons.Rounded.Smartphone
    "windows" -> Icons.Rounded.LaptopWindows
    else -> Icons.Rounded.Laptop // mac and anything else
}

/**
 * One live device as a card. The nullable state selects between four layouts: null means idle, and
 * Sending, Sent and Failed each get their own layout. Every caller-supplied action goes through
 * onSend or onStop; the card itself holds no transfer logic.
 */
@Composable
private fun DeviceCard(
    device: Device,
    trusted: Boolean,
    state: SendState?,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String = "Send",
    onStop: (() -> Unit)? = null,
) {
    // Non-null only during Sending. It is used twice, for the rate below and for the progress bar
    // under the row.
    val sending = state as? SendState.Sending
    // Any other state passes null, which resets the tracker. A card that goes from Sending to Sent
    // therefore starts its next send with no earlier samples.
    val rate = rememberRate(sending?.progress?.doneBytes)
    // The caption uses the rate only when currentFile is non-empty. While currentFile is still
    // empty, the tracker is sampled but its figure is not shown.
    val caption = when (state) {
        is SendState.Sending ->
            if (state.progress.currentFile.isEmpty()) "Waiting for the other device…"
            else "${state.progress.currentFile} · ${formatBytes(rate)}/s"
        is SendState.Sent -> "Delivered"
        is SendState.Failed -> state.message
        // Idle captions depend on trust. A device in the trusted set gets a fixed line, and any
        // other device gets a kind label from its type string.
        null -> if (trusted) {
            "Trusted · receives without asking"
        } else {
            // Plain-language kind label for devices that are not trusted yet
            val kind = when (device.info.type) {
                "android" -> "Android"
                "ios" -> "iPhone"
                "windows" -> "Windows"
                "mac" -> "Mac"
                else -> "Device"
            }
            "$kind · will ask first"
        }
    }
    // Only finished outcomes are coloured. Idle and Sending both use the muted ink.
    val captionColor = when (state) {
        is SendState.Sent -> BeamColors.green
        is SendState.Failed -> BeamColors.danger
        else -> BeamColors.inkMuted
    }

    // The card gets an onClick only when idle. During Sending, Sent or Failed it receives null, so
    // the whole-card tap cannot start another send.
    BeamCard(modifier, onClick = if (state == null) onSend else null) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Trusted devices get an accent badge with onAccent glyph colour; others get the plain
            // surface and ink colours.
            IconBadge(
                icon = glyphFor(device.info.type),
                tint = if (trusted) BeamColors.accent else BeamColors.surface,
                size = BeamDimens.badge,
                iconTint = if (trusted) BeamColors.onAccent else BeamColors.ink,
            )
            // weight(1f) gives the text column whatever width the badge and trailing control
            // leave. Long aliases and captions are therefore cut with an ellipsis instead of
            // pushing the control off the row.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(device.info.alias, style = BeamType.row, color = BeamColors.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(caption, style = BeamType.caption, color = captionColor,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            when (state) {
                is SendState.Sending -> Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // toInt truncates instead of rounding. A fraction of 0.999 shows as 99%, so
                    // 100% appears only when fraction reaches 1.0.
                    Text(
                        "${(state.progress.fraction * 100).toInt()}%",
                        style = BeamType.metric,
                        color = BeamColors.ink,
                    )
                    // The Stop pill needs a callback from the caller. DeviceList supplies one only
                    // when its own onStop is non-null.
                    if (onStop != null) {
                        GhostPill(label = "Stop", onClick = onStop, compact = true)
                    }
                }
                is SendState.Sent -> OutcomeBadge(ok = true)
                is SendState.Failed -> OutcomeBadge(ok = false)
                // The idle pill calls the same onSend as the card tap, so both paths do the same
                // thing.
                null -> InkPill(label = actionLabel, onClick = onSend, compact = true)
            }
        }
        // The bar sits below the row, outside its padding. It therefore gets side and bottom
        // padding but none on top.
        if (sending != null) {
            ProgressPill(
                fraction = sending.progress.fraction,
                modifier = Modifier.padding(
                    start = 14.dp, end = 14.dp, bottom = 14.dp,
                ),
            )
        }
    }
}

/** Round green check or red exclamation mark for a finished transfer. */
@Composable
private fun OutcomeBadge(ok: Boolean) {
    // A fixed 32dp circle, filled green or red, with an 18dp white glyph centred in it.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(CircleShape)
            .background(if (ok) BeamColors.green else BeamColors.danger),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (ok) Icons.Rounded.Check else Icons.Rounded.PriorityHigh,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** Live, addressable devices. */
@Composable
fun DeviceList(
    devices: List<Device>,
    states: Map<String, SendState>,
    trusted: Set<String>,
    onTap: (Device) -> Unit,
    modifier: Modifier = Modifier,
    actionLabel: String = "Send",
    onStop: ((Device) -> Unit)? = null,
) {
    // Cards are stacked with 10dp gaps, in the order of the devices list.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (device in devices) {
            // Trust and state are both looked up by device.id. A device with no entry in states
            // gets a null state and renders as idle with the action pill. Keyed by id, so what a
            // card remembers (its rate) stays with its device when the list changes.
            key(device.id) {
                // onStop is adapted per device. When the list-level callback is null the card gets
                // null and shows no Stop pill; otherwise the card's lambda calls it with this
                // device.
                DeviceCard(
                    device, trusted = device.id in trusted, state = states[device.id],
                    onSend = { onTap(device) },
                    actionLabel = actionLabel,
                    onStop = onStop?.let { stop -> { stop(device) } },
                )
            }
        }
    }
}

/** Stale devices, each with its advice line and an update icon instead of a Send pill. */
@Composable
fun StaleDeviceList(
    devices: List<StaleDevice>,
    selfNoun: String,
    modifier: Modifier = Modifier,
) {
    // An empty list emits nothing at all, not even an empty Column, so it adds no height to the
    // screen.
    if (devices.isEmpty()) return
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (device in devices) {
            // BeamCard is called with no click handler, so stale devices offer no action and show
            // only advice.
            BeamCard {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconBadge(
                        icon = glyphFor(device.type),
                        tint = BeamColors.surface,
                        size = BeamDimens.badge,
                        iconTint = BeamColors.inkMuted,
                    )
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(device.alias, style = BeamType.row, color = BeamColors.inkMuted,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The advice text depends on selfNoun and may wrap to two lines, unlike
                        // the one-line caption of live cards.
                        Text(device.advice(selfNoun), style = BeamType.caption,
                            color = BeamColors.yellow,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Icon(Icons.Rounded.Update, contentDescription = null,
                        tint = BeamColors.yellow, modifier = Modifier.size(20.dp))
                }
            }
        }
    }
}

/** Empty state: a pulsing dot plus the hint line. */
@Composable
fun NoDevices(hint: String, modifier: Modifier = Modifier) {
    // The transition stays active for as long as NoDevices is in the composition.
    val pulse = rememberInfiniteTransition(label = "pulse")
    // Alpha goes from 0.3 to 1 in 1000ms and back again in Reverse mode. One full pulse therefore
    // takes 2000ms, and the dot never fades out completely.
    val alpha by pulse.animateFloat(
        initialValue = 0.3f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Reverse),
        label = "alpha",
    )
    BeamCard(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(BeamDimens.badge)
                    .clip(CircleShape)
                    .background(BeamColors.surface),
                contentAlignment = Alignment.Center,
            ) {
                // The animated alpha is applied through the colour copy. Only the 12dp dot fades;
                // its surface-coloured ring stays solid.
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(BeamColors.accent.copy(alpha = alpha)),
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("Looking for devices", style = BeamType.row, color = BeamColors.ink)
                Text(hint, style = BeamType.caption, color = BeamColors.inkMuted)
            }
        }
    }
}

/**
 * Turns the cumulative bytes of a SendState.Sending into a bytes/sec figure.
 * A null [doneBytes] resets the tracker and yields 0.
 */
@Composable
fun rememberRate(doneBytes: Long?): Long {
    // remember keeps one tracker per call site across recompositions. Because DeviceList wraps
    // each card in key(device.id), each tracker stays with its own device.
    val tracker = remember { RateTracker() }
    return if (doneBytes == null) {
        // Reset and 0 are used whenever doneBytes is null. A send that ends and a later one that
        // begins therefore do not share samples.
        tracker.reset()
        0L
    } else {
        // Samples are taken only when this function is recomposed with a new or repeated byte
        // count. There is no timer here, so the rate changes only as progress updates arrive.
        tracker.sample(doneBytes)
    }
}
