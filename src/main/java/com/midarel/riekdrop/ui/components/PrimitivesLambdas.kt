package com.midarel.riekdrop.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midarel.riekdrop.ui.theme.BeamColors

// Holds the composable lambdas that capture nothing, as singletons.
internal object PrimitivesLambdas {
    /**
     * One shared instance serves every caller, so the body must read no outer values.
     */
    internal val chevronLambda: @Composable () -> Unit =
        {
            // With a null contentDescription, accessibility services treat the chevron as
            // decoration.
            Icon(
                imageVector = Icons.Rounded.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BeamColors.inkMuted,
            )
        }
}
