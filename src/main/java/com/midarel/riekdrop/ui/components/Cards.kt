/*
 * Two composables for transfer screens. StepRow draws a numbered instruction line: a tinted
 * circular badge holding the number, then a title over a muted body. ReceivingCard shows one
 * incoming transfer: a header row with the current file, the sender and rate, a percentage and a
 * Stop button, with a progress bar beneath it. All values come from the parameters, apart from the
 * rate returned by rememberRate.
 */
package com.midarel.riekdrop.ui.components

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
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.core.TransferProgress
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamType
import com.midarel.riekdrop.util.formatBytes

/** A numbered step row. */
@Composable
fun StepRow(number: Int, tint: Color, title: String, body: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The number is centred inside a circle of the small badge size, clipped before the tint
        // is drawn.
        Box(
            modifier = Modifier.size(BeamDimens.smallBadge).clip(CircleShape).background(tint),
            contentAlignment = Alignment.Center,
        ) { Text(number.toString(), color = BeamColors.onAccent, style = BeamType.row) }
        // Weight 1 lets the text column take whatever width the badge and spacing leave.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = BeamType.row, color = BeamColors.ink)
            Text(body, style = BeamType.caption, color = BeamColors.inkMuted)
        }
    }
}

/** An in-flight receive with a progress bar and a Stop button. */
@Composable
fun ReceivingCard(progress: TransferProgress, onStop: () -> Unit) {
    // The rate comes from rememberRate, which is given doneBytes on each recomposition, and is
    // shown below as formatted bytes per second.
    val rate = rememberRate(progress.doneBytes)
    BeamCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            IconBadge(Icons.Rounded.SouthWest, BeamColors.blue, size = BeamDimens.badge)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // An empty currentFile shows "Starting…" until a file name arrives; long names are
                // cut to one line with an ellipsis.
                Text(
                    progress.currentFile.ifEmpty { "Starting…" },
                    style = BeamType.row, color = BeamColors.ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "From ${progress.peerAlias} · ${formatBytes(rate)}/s",
                    style = BeamType.caption, color = BeamColors.inkMuted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // toInt truncates, so a fraction of 0.457 shows 45%, and 0.999 still shows 99%.
            Text("${(progress.fraction * 100).toInt()}%", style = BeamType.metric, color = BeamColors.ink)
            // The card only calls onStop; stopping the transfer is left to the caller.
            GhostPill("Stop", onClick = onStop, compact = true)
        }
        // The bar has no top padding, so it sits directly under the header row.
        ProgressPill(
            progress.fraction,
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
        )
    }
}
