/*
 * Lays out two dialog bodies. IncomingRequestBody shows the sender, up to four offered files with
 * their sizes and a total, any offered text, the sender's key with warnings, an always-accept
 * switch, and Decline / Accept pills. The switch is local state and reaches the caller only
 * through onAccept. RenameBody keeps the edited name, focuses its field once on entry, and sends
 * the trimmed text to onSave from either Enter or the Save pill. Neither body has its own
 * container, so the caller supplies the Column that spaces its parts.
 */
package com.midarel.riekdrop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GppMaybe
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.core.IncomingRequest
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamShapes
import com.midarel.riekdrop.ui.theme.BeamType
import com.midarel.riekdrop.util.formatBytes

/**
 * The incoming request: sender, offered files and text, the sender's key, and Decline / Accept.
 * Emits its parts straight into the caller's Column.
 */
@Composable
fun IncomingRequestBody(
    request: IncomingRequest,
    onAccept: (alwaysAccept: Boolean) -> Unit,
    onReject: () -> Unit,
) {
    // Keyed on the request, so a new request starts with the switch off again.
    var always by remember(request) { mutableStateOf(false) }
    // The count decides both the summary phrase and whether the file block below is drawn at all.
    val count = request.files.size
    // Joins only the parts that are present: 2 files with text gives "2 files and text", 1 file
    // without text gives "1 file", and text alone gives "text".
    val what = listOfNotNull(
        if (count == 0) null else if (count == 1) "1 file" else "$count files",
        if (request.text != null) "text" else null,
    ).joinToString(" and ")

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge glyph comes from the sender's device type, drawn on the accent colour at full
        // badge size.
        IconBadge(glyphFor(request.sender.type), BeamColors.accent, size = BeamDimens.badge)
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The alias is cut to one line, so a long device name can't wrap and push the caption
            // down.
            Text(request.sender.alias, style = BeamType.title, color = BeamColors.ink,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("wants to send you $what", style = BeamType.caption, color = BeamColors.inkMuted)
        }
    }

    // A text-only request skips this whole block, including the Total row.
    if (count > 0) {
        // At most four rows, so a long list never pushes the buttons off the screen.
        val shown = request.files.take(4)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (file in shown) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        FileBadge(file.mime)
                        // Capping the name at 240dp keeps room for the size at the right end of
                        // the SpaceBetween row.
                        Text(file.name, Modifier.widthIn(max = 240.dp), style = BeamType.row, color = BeamColors.ink,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Each size goes through formatBytes; for example 300000 bytes is 292.97 KB
                    // and shows as "293.0 KB".
                    ValueText(formatBytes(file.size))
                }
            }
            // With 6 files offered, four rows are drawn and this line reads "and 2 more".
            if (count > shown.size) {
                Text("and ${count - shown.size} more", style = BeamType.caption, color = BeamColors.inkMuted)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("Total", style = BeamType.row, color = BeamColors.ink)
                // The total reads request.totalBytes rather than adding up the rows drawn above.
                Text(formatBytes(request.totalBytes), style = BeamType.metric, color = BeamColors.ink)
            }
        }
    }

    // Drawn only when the request carries text, and the preview stops at three lines.
    request.text?.let { text ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The shared plain-text badge singleton.
            RequestsLambdas.textBadgeLambda()
            Text(text, style = BeamType.body, color = BeamColors.ink,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The fingerprint is always shown, so the user can compare it with the one on the sending
        // device.
        Text("Key ${request.fingerprint}", style = BeamType.caption, color = BeamColors.inkMuted)
        // The danger-coloured warning appears only when the request says the sender's identity
        // changed.
        if (request.identityChanged) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.GppMaybe, contentDescription = null,
                    tint = BeamColors.danger, modifier = Modifier.size(16.dp))
                Text(
                    "This device's key changed since last time. Accept only if you expect it.",
                    style = BeamType.caption, color = BeamColors.danger,
                )
            }
        }
        // Shown only for a positive count; 1000 bytes reads "1000 B already here, picks up where
        // it stopped".
        if (request.resumableBytes > 0) {
            Text(
                "${formatBytes(request.resumableBytes)} already here, picks up where it stopped",
                style = BeamType.caption, color = BeamColors.inkMuted,
            )
        }
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("Always accept", style = BeamType.row, color = BeamColors.ink)
        // Toggling only changes the local state. Nothing is reported until Accept is pressed.
        BeamSwitch(checked = always, onCheckedChange = { always = it })
    }

    // No weights here: the request window takes its height from this content, and a weighted
    // child is measured there as if the window were narrow.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
        // Decline ignores the switch, so declining never records an always-accept choice.
        GhostPill("Decline", onClick = onReject)
        // The lambda reads always when clicked, so onAccept gets the switch position at that
        // moment.
        InkPill("Accept", onClick = { onAccept(always) })
    }
}

/**
 * Rename this device: a field prefilled with [current] and a Save pill. Enter also saves.
 */
@Composable
fun RenameBody(current: String, placeholder: String, onSave: (String) -> Unit) {
    // The whole name starts selected, so typing replaces it.
    var value by remember { mutableStateOf(TextFieldValue(current, TextRange(0, current.length))) }
    // The requester is remembered so the same instance attached to the field below is the one
    // focused.
    val focus = remember { FocusRequester() }
    // Surrounding whitespace is dropped: "  Office PC  " is saved as "Office PC".
    val save = { onSave(value.text.trim()) }
    // Keyed on Unit, so focus is requested once when the body enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // The value state above is remembered without a key, so a later change to current does not
    // reset the field.
    Text("Rename this PC", style = BeamType.title, color = BeamColors.ink)
    OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        modifier = Modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                    // Returning true consumes the key event, so the field itself never handles
                    // this Enter.
                    save()
                    true
                } else {
                    // Every other key, and any key-up, falls through to the text field.
                    false
                }
            },
        textStyle = BeamType.row,
        placeholder = { Text(placeholder, style = BeamType.row, color = BeamColors.inkMuted) },
        singleLine = true,
        shape = BeamShapes.tile,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = BeamColors.ink,
            unfocusedTextColor = BeamColors.ink,
            focusedContainerColor = BeamColors.card,
            unfocusedContainerColor = BeamColors.card,
            focusedBorderColor = BeamColors.accent,
            unfocusedBorderColor = BeamColors.hairline,
            cursorColor = BeamColors.accent,
        ),
    )
    // Shares the save lambda with the Enter handler, so both paths trim the text the same way.
    InkPill("Save", onClick = save, modifier = Modifier.fillMaxWidth())
}
