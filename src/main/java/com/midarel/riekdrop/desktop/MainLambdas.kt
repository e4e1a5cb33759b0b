/*
 * Renders a snackbar as a themed tile, ink-colored with matching content color, showing the
 * message in body type.
 */
package com.midarel.riekdrop.desktop

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.midarel.riekdrop.ui.theme.BeamColors
import com.midarel.riekdrop.ui.theme.BeamShapes
import com.midarel.riekdrop.ui.theme.BeamType

internal object MainLambdas {
    /**
     * Created once in the object, so every reader gets the same lambda; only the message text is
     * drawn, and no action label appears.
     */
    val snackbarLambda: @Composable (SnackbarData) -> Unit =
        { data: SnackbarData ->
            Snackbar(
                shape = BeamShapes.tile,
                containerColor = BeamColors.ink,
                contentColor = BeamColors.onInk,
                content = {
                    Text(
                        text = data.visuals.message,
                        style = BeamType.body,
                    )
                },
            )
        }
}
