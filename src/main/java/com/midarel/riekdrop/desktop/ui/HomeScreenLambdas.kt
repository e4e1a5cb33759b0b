/*
 * Holds composable content for the home screen as top-level values, so one function instance is
 * created once and reused wherever the screen passes it. The step block is meant for a ColumnScope
 * receiver. It stacks three StepRow entries, each with its own number and tint, separated by
 * dividers inset 64 dp. The two badge values call FileBadge and IconBadge with fixed arguments and
 * take no parameters.
 */
package com.midarel.riekdrop.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.ui.components.FileBadge
import com.midarel.riekdrop.ui.components.IconBadge
import com.midarel.riekdrop.ui.components.RowDivider
import com.midarel.riekdrop.ui.components.StepRow
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens

/** The three numbered getting-started steps shown inside the Beam card. */
internal val beamCardLambda: @Composable ColumnScope.() -> Unit = {
    StepRow(
        number = 1,
        tint = BeamColors.accent,
        title = "Open Beam on your phone",
        body = "Android, iPhone or Mac, on the same network as this PC.",
    )
    RowDivider(insetStart = 64.dp)
    StepRow(
        number = 2,
        tint = BeamColors.blue,
        title = "Send from either side",
        body = "Drop files here, or right-click them in Explorer › Send to › Beam.",
    )
    RowDivider(insetStart = 64.dp)
    StepRow(
        number = 3,
        tint = BeamColors.green,
        title = "Accept once",
        body = "Your own devices are trusted after that, and arrive without asking.",
    )
}

/**
 * Renders a FileBadge for plain text, passing both the text/plain MIME type and isText = true.
 */
internal val fileBadgeLambda: @Composable () -> Unit = {
    FileBadge(
        mime = "text/plain",
        isText = true,
    )
}

/**
 * Clock badge with a surface-coloured background and a muted icon tint, sized by
 * BeamDimens.smallBadge instead of a default size.
 */
internal val scheduleBadgeLambda: @Composable () -> Unit = {
    IconBadge(
        icon = Icons.Rounded.Schedule,
        tint = BeamColors.surface,
        iconTint = BeamColors.inkMuted,
        size = BeamDimens.smallBadge,
    )
}
