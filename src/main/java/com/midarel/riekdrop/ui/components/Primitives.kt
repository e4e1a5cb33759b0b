package com.midarel.riekdrop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamShapes
import com.midarel.riekdrop.ui.theme.BeamType

/** A rounded, filled column; clickable as a whole when [onClick] is given. */
@Composable
fun BeamCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    shape: Shape = BeamShapes.card,
    fill: Color = BeamColors.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(fill)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        content = content,
    )
}

/** A filled [shape] of colour [tint] with [icon] in [iconTint] in the middle. */
@Composable
fun IconBadge(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = BeamDimens.badge,
    shape: Shape = CircleShape,
    iconTint: Color = Color.White,
) {
    Box(
        modifier = modifier.size(size).clip(shape).background(tint),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is about half the badge, so 46dp badges get 22dp glyphs and 38dp ones 18dp.
        Icon(icon, contentDescription = null, modifier = Modifier.size(size * 0.48f), tint = iconTint)
    }
}

/**
 * The primary pill: ink fill, onInk text. [compact] fits it in a row; [machine] sizes it for a
 * mouse pointer instead of a finger.
 */
@Composable
fun InkPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    machine: Boolean = false,
) = Pill(label, onClick, modifier, compact, if (machine) 38.dp else BeamDimens.pill, BeamColors.ink, BeamColors.onInk)

/** The secondary pill: surface fill, ink text. */
@Composable
fun GhostPill(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) = Pill(label, onClick, modifier, compact, BeamDimens.pill, BeamColors.surface, BeamColors.ink)

@Composable
private fun Pill(label: String, onClick: () -> Unit, modifier: Modifier, compact: Boolean, height: Dp, fill: Color, ink: Color) {
    Box(
        modifier = modifier
            .height(if (compact) 34.dp else height)
            .clip(BeamShapes.pill)
            .background(fill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 14.dp else 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = BeamType.pill, color = ink, maxLines = 1)
    }
}

/** A full-width rounded track filled to [fraction] (clamped to 0..1) in the accent colour. */
@Composable
fun ProgressPill(fraction: Float, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(BeamShapes.pill)
            .background(BeamColors.surface),
    ) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .fillMaxHeight()
                .clip(BeamShapes.pill)
                .background(BeamColors.accent),
        )
    }
}

/**
 * A card row: [badge], the title and subtitle, then [action]. A clickable row without an action
 * ends in a chevron.
 */
@Composable
fun ListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    badge: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    titleColor: Color = BeamColors.ink,
    onClick: (() -> Unit)? = null,
) {
    // 14dp padding + a 38dp small badge + the 12dp gap put the text at 64dp, where the dividers
    // start.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        badge?.invoke()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = BeamType.row, color = titleColor,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, style = BeamType.caption, color = BeamColors.inkMuted)
            }
        }
        if (action != null) {
            action()
        } else if (onClick != null) {
            // The shared chevron singleton.
            PrimitivesLambdas.chevronLambda()
        }
    }
}

/** A hairline between card rows, starting [insetStart] in from the left. */
@Composable
fun RowDivider(insetStart: Dp = 0.dp) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = insetStart)
            .height(BeamDimens.hairline)
            .background(BeamColors.hairline),
    )
}

/** A small text button for the end of a row or a section title. */
@Composable
fun RowAction(label: String, onClick: () -> Unit, ink: Color = BeamColors.accent) {
    Text(
        label,
        modifier = Modifier
            .clip(BeamShapes.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = BeamType.pill,
        color = ink,
        maxLines = 1,
    )
}

/** The screen's big title, with a back button when [onBack] is given and [trailing] at the end. */
@Composable
fun ScreenHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = BeamDimens.screen, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) CircleIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "Back", onBack)
        Text(title, Modifier.weight(1f), style = BeamType.display, color = BeamColors.ink,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        trailing()
    }
}

/** A section heading above a card, with optional [trailing] actions at the end. */
@Composable
fun SectionTitle(text: String, trailing: @Composable () -> Unit = {}) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f), style = BeamType.section, color = BeamColors.ink)
        trailing()
    }
}

/** A pill with a [color] dot and [label]. */
@Composable
fun StatusChip(label: String, color: Color) {
    Row(
        modifier = Modifier
            .clip(BeamShapes.pill)
            .background(BeamColors.card)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(color))
        Text(label, style = BeamType.caption, color = BeamColors.ink,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A muted trailing value, such as a size or a version. */
@Composable
fun ValueText(text: String) {
    Text(text, style = BeamType.metric, color = BeamColors.inkMuted, maxLines = 1)
}

/** A round icon button on the card colour. */
@Composable
fun CircleIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(BeamColors.card)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription, Modifier.size(20.dp), tint = BeamColors.ink)
    }
}

/** A material3 Switch: accent track when on, surface track with a muted thumb when off. */
@Composable
fun BeamSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = BeamColors.onAccent,
            checkedTrackColor = BeamColors.accent,
            checkedBorderColor = BeamColors.accent,
            uncheckedThumbColor = BeamColors.inkMuted,
            uncheckedTrackColor = BeamColors.surface,
            uncheckedBorderColor = BeamColors.inkMuted,
        ),
    )
}
