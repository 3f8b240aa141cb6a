package dev.zalroza.cyvinor.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector

/** Placeholder: one solid circle on the 24 x 24 material grid, built once on first use. */
val Icons.Filled.Replay: ImageVector by lazy {
    materialIcon(name = "Filled.Replay") {
        materialPath {
            moveTo(12f, 5f)
            arcTo(7f, 7f, 0f, true, true, 12f, 19f)
            arcTo(7f, 7f, 0f, true, true, 12f, 5f)
            close()
        }
    }
}
