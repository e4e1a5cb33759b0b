/*
 * Maps a MIME type and a text flag to a file kind through kindOf, then picks an icon and a theme
 * tint for that kind and draws them with IconBadge in the shared badge shape.
 */
package com.midarel.riekdrop.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.FolderZip
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.InsertDriveFile
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Notes
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamDimens
import com.midarel.riekdrop.ui.theme.BeamShapes
import com.midarel.riekdrop.util.FileKind
import com.midarel.riekdrop.util.kindOf

/** Icon badge whose glyph and tint follow the file kind of [mime]. */
@Composable
fun FileBadge(
    mime: String,
    isText: Boolean = false,
    modifier: Modifier = Modifier,
    size: Dp = BeamDimens.smallBadge,
) {
    // The kind is resolved by kindOf from both mime and isText together.
    val kind = kindOf(mime, isText)
    // The when is used as a value and has no else branch, so adding a FileKind value will not
    // compile until it gets an icon and tint here.
    val (icon, tint) =
        when (kind) {
            // Several kinds share a tint: Archive and Image are yellow, Text and Doc are blue,
            // Audio and Other use accent, so only the glyph tells those pairs apart.
            FileKind.Archive -> Icons.Rounded.FolderZip to BeamColors.yellow
            FileKind.Audio -> Icons.Rounded.MusicNote to BeamColors.accent
            FileKind.Text -> Icons.Rounded.Notes to BeamColors.blue
            FileKind.Pdf -> Icons.Rounded.PictureAsPdf to BeamColors.danger
            FileKind.Doc -> Icons.Rounded.Description to BeamColors.blue
            FileKind.Image -> Icons.Rounded.Image to BeamColors.yellow
            FileKind.Video -> Icons.Rounded.Videocam to BeamColors.green
            FileKind.Other -> Icons.Rounded.InsertDriveFile to BeamColors.accent
        }
    // Only size and modifier come from the caller, and size defaults to BeamDimens.smallBadge; the
    // shape is always BeamShapes.badge.
    IconBadge(icon = icon, tint = tint, size = size, shape = BeamShapes.badge, modifier = modifier)
}
