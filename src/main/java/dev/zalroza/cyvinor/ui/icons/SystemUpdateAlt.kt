package dev.zalroza.cyvinor.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** Placeholder: one solid down-pointing triangle on the 24 x 24 material grid, built once on first use. */
val Icons.Filled.SystemUpdateAlt: ImageVector by lazy {
    materialIcon(name = "Filled.SystemUpdateAlt") {
        materialPath {
            moveTo(5f, 6f)
            lineTo(19f, 6f)
            lineTo(12f, 19f)
            close()
        }
    }
}
