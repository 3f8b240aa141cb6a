/*
 * Exposes a stored overlay image to Compose, reloading it whenever the manager or filename
 * changes.
 */
package dev.zalroza.cyvinor.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberOverlayImage(manager: OverlayImageManager, filename: String?): ImageBitmap? =
  produceState<ImageBitmap?>(initialValue = null, manager, filename) {
    // A null filename yields null; decoding runs on Dispatchers.Default, off the UI thread.
    value = filename?.let { withContext(Dispatchers.Default) { manager.load(it) } }
  }.value
