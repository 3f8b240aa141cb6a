package dev.zalroza.cyvinor.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** Placeholder: one solid left-pointing triangle on the 24 x 24 material grid, built once on first use. */
val Icons.Filled.SkipPrevious: ImageVector by lazy {
    materialIcon(name = "Filled.SkipPrevious") {
        materialPath {
            moveTo(18f, 5f)
            lineTo(5f, 12f)
            lineTo(18f, 19f)
            close()
        }
    }
}
