/*
 * Tests DesktopOverlayImageManager in a fresh temporary directory, where a slot's draft is named
 * slot.draft.ext beside its image slot.ext. Each file is real 2x2 PNG data, so load can decode it.
 * Promoting renames the draft to the slot's name, replacing the slot's image whatever its
 * extension; discarding deletes only that slot's draft.
 */
package dev.zalroza.cyvinor.overlay

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DesktopOverlayImageManagerTest {
    private val dir = createTempDirectory("overlays").toFile()
    private val manager = DesktopOverlayImageManager(dir)

    // Where pickAsDraft copies a chosen file.
    private fun draft(name: String) = File(dir, name).also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }

    @Test
    fun promotingADraftWithAnotherExtensionReplacesTheSlotsImage() {
        draft("break.png")
        draft("launcher.png")
        draft("break.draft.jpg")
        assertEquals("break.jpg", manager.promoteDraft(OverlaySlot.Break))
        // The old break.png is removed rather than left beside break.jpg, and the other slot's
        // image is untouched.
        assertEquals(setOf("break.jpg", "launcher.png"), dir.list()!!.toSet())
        assertNotNull(manager.load("break.jpg"))
        // Nothing left to promote.
        assertNull(manager.promoteDraft(OverlaySlot.Break))
    }

    @Test
    fun discardDropsOnlyTheSlotsDraftAndAMissingFileLoadsAsNull() {
        draft("break.draft.png")
        draft("launcher.draft.png")
        manager.discardDraft(OverlaySlot.Break)
        assertFalse(File(dir, "break.draft.png").exists())
        assertTrue(File(dir, "launcher.draft.png").exists())
        assertNull(manager.load("break.draft.png"))
    }
}
