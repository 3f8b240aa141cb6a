package dev.zalroza.cyvinor.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** Placeholder: one solid right-pointing triangle on the 24 x 24 material grid, built once on first use. */
val Icons.Filled.SkipNext: ImageVector by lazy {
    materialIcon(name = "Filled.SkipNext") {
        materialPath {
            moveTo(6f, 5f)
            lineTo(19f, 12f)
            lineTo(6f, 19f)
            close()
        }
    }
}
