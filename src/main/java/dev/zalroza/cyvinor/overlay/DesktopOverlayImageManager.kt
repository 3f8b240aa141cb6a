/*
 * Keeps overlay images for each slot in one directory and replaces them in two steps. pickAsDraft
 * copies the file the user chooses to "<storageName>.draft.<ext>". promoteDraft copies that draft
 * to the main "<storageName>.<ext>" file and removes the draft, while discardDraft simply deletes
 * it. The file dialog runs on the AWT event thread and file copying runs on the IO dispatcher.
 * File errors are caught and show up as null, or are ignored.
 */
package dev.zalroza.cyvinor.overlay

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DesktopOverlayImageManager(private val dir: File) : OverlayImageManager {
    override val isSupported: Boolean = true

    override suspend fun pickAsDraft(slot: OverlaySlot): String? = withContext(Dispatchers.IO) {
        val source = pickOnEdt() ?: return@withContext null
        // A file with no extension becomes "img", so it passes only if ALLOWED_EXTS contains that.
        val ext = source.extension.lowercase().ifEmpty { "img" }
        if (ext !in ALLOWED_EXTS) return@withContext null
        // Deleting old drafts first leaves one draft per slot, so promoteDraft's first-match
        // search finds this one even if the extension changed.
        clearDraftFiles(slot)
        val draftName = "${slot.storageName}.draft.$ext"
        val target = File(dir, draftName)
        runCatching {
            source.copyTo(target, overwrite = true)
            target.name
        }.getOrElse { null }
    }

    override fun promoteDraft(slot: OverlaySlot): String? {
        // Find the draft file with whatever extension was used at pick time.
        val draft = dir.listFiles()?.firstOrNull {
            it.name.startsWith("${slot.storageName}.draft.") && it.isFile
        } ?: return null
        val ext = draft.extension.lowercase().ifEmpty { "img" }
        val target = File(dir, "${slot.storageName}.$ext")
        // Deletes main files with another extension, such as slot.jpg when promoting slot.png, so
        // only one remains.
        clearCanonicalExcept(slot, target)
        return runCatching {
            draft.copyTo(target, overwrite = true)
            draft.delete()
            target.name
        }.getOrElse { null }
    }

    override fun discardDraft(slot: OverlaySlot) {
        clearDraftFiles(slot)
    }

    override fun load(filename: String): ImageBitmap? = runCatching {
        val file = File(dir, filename)
        // This return leaves load directly with null, without going through getOrNull.
        if (!file.exists()) return null
        ImageIO.read(file)?.toComposeImageBitmap()
    }.getOrNull()

    override fun clear(filename: String) {
        runCatching { File(dir, filename).delete() }
    }

    private fun clearDraftFiles(slot: OverlaySlot) {
        dir.listFiles()
            ?.filter { it.name.startsWith("${slot.storageName}.draft.") }
            ?.forEach { runCatching { it.delete() } }
    }

    private fun clearCanonicalExcept(slot: OverlaySlot, keep: File) {
        val prefix = "${slot.storageName}."
        dir.listFiles()
            ?.filter {
                it.name.startsWith(prefix) &&
                    !it.name.startsWith("${slot.storageName}.draft.") &&
                    it != keep
            }
            ?.forEach { runCatching { it.delete() } }
    }

    /** Run a [FileDialog] on the AWT event dispatch thread. Returns null on cancel. */
    private fun pickOnEdt(): File? {
        var picked: File? = null
        // Blocks the IO thread until the modal dialog closes, so picked is set before it is
        // returned.
        EventQueue.invokeAndWait {
            val dialog = FileDialog(null as Frame?, "Choose image", FileDialog.LOAD).apply {
                setFilenameFilter { _, name ->
                    name.substringAfterLast('.', "").lowercase() in ALLOWED_EXTS
                }
            }
            dialog.isVisible = true
            val name = dialog.file
            val directory = dialog.directory
            if (name != null && directory != null) {
                picked = File(directory, name)
            }
        }
        return picked
    }
}
