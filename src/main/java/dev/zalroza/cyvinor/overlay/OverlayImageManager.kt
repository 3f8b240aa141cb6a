package dev.zalroza.cyvinor.overlay

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Images are referred to by filename; a picked image stays a draft until promoted or discarded.
 */
interface OverlayImageManager {
  val isSupported: Boolean

  /** Lets the user pick an image and stages it as [slot]'s new draft. Returns the draft filename. */
  suspend fun pickAsDraft(slot: OverlaySlot): String?

  /** Promotes [slot]'s draft to current. Returns the new filename. */
  fun promoteDraft(slot: OverlaySlot): String?

  /** Deletes [slot]'s draft. */
  fun discardDraft(slot: OverlaySlot)

  /** Decodes a stored image for display. */
  fun load(filename: String): ImageBitmap?

  /** Deletes a stored image. */
  fun clear(filename: String)
}
