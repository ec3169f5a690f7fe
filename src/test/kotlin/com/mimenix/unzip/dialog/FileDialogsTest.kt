/*
 * Runs compress, extract, delete and detail dialogs from the file browser over a real tree in
 * external storage and checks the files they leave. Archives are read back with jarchivelib, and
 * the VIP screen and ad slots are checked against the is_ads value the test writes. Work runs when
 * screen.idle lets the main looper deliver results.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.os.Environment
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.mimenix.unzip.R
import com.mimenix.unzip.browser.BrowserScreen
import com.mimenix.unzip.util.FileUtil
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.rauschig.jarchivelib.ArchiveFormat
import org.rauschig.jarchivelib.ArchiverFactory
import org.rauschig.jarchivelib.CompressionType
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileDialogsTest {
    private val root: File = Environment.getExternalStorageDirectory()
    private lateinit var screen: BrowserScreen

    @Before
    fun setUp() {
        // Background tasks run at once; their results still wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // A folder holding a subfolder and a file, plus two top-level files: 4 + 2 + 3 = 9 bytes
        // in all, which the details test expects.
        File(root, "dir/sub").mkdirs()
        File(root, "dir/sub/c.txt").writeText("ccc")
        File(root, "a.txt").writeText("aaaa")
        File(root, "b.txt").writeText("bb")
        screen = BrowserScreen()
    }

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Writes is_ads as 1 for paid and 0 for unpaid, the value the dialogs read to decide on the
     * VIP screen and ads.
     */
    private fun setAds(paid: Boolean) = screen.activity.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit()
            .putInt("is_ads", if (paid) 1 else 0).commit()

    private fun vipStarted(): Boolean {
        // This takes the most recent started intent from the queue, so each call checks one
        // intent; false when nothing was started.
        val intent = shadowOf(screen.activity).nextStartedActivity ?: return false
        return intent.component!!.className == DialogVipMember::class.java.name
    }

    private fun entries(archive: File): Set<String> {
        val names = HashSet<String>()
        ArchiverFactory.createArchiver(archive).stream(archive).use { stream ->
            while (true) names.add((stream.nextEntry ?: break).name.trimEnd('/'))
        }
        return names
    }

    @Test
    fun compressToEachFormatListsEveryEntryAndReloads() {
        // Every entry, nested ones included, must appear, so compress keeps the whole folder tree.
        val expected = setOf("dir", "dir/sub", "dir/sub/c.txt", "a.txt", "b.txt")
        for ((radio, name) in listOf(R.id.rdTypeZip to "arch.zip", R.id.rdTypeBz2 to "arch.tar.bz2", R.id.rdTypeGz to "arch.tar.gz")) {
            // Only the gzip round is paid, so only it starts no VIP screen.
            setAds(paid = radio == R.id.rdTypeGz)
            // Compressing reloads the folder, which clears the ticks, so each round ticks the same
            // three rows again; the archives made in earlier rounds stay unticked.
            screen.tick("dir", "a.txt", "b.txt")
            screen.button(R.id.btnCompress).performClick()
            // The count shows the three ticked rows, not the five entries inside them.
            assertEquals("3", dialog().findViewById<TextView>(R.id.tvFileCountMulti).text.toString())
            dialog().findViewById<EditText>(R.id.txtFileNameMulti).setText("arch")
            dialog().findViewById<RadioButton>(radio).performClick()
            dialog().findViewById<Button>(R.id.btnCompressMulti).performClick()
            screen.idle()
            assertEquals(expected, entries(File(root, name)))
            assertTrue(screen.rows().contains(name))
            assertEquals(radio != R.id.rdTypeGz, vipStarted())
        }
    }

    @Test
    fun compressSuggestsFreeNameAndRefusesExistingOne() {
        // With a.zip present, the name offered for a.txt moves to a(1).
        File(root, "a.zip").writeText("old")
        screen.row("a.txt").performLongClick()
        val name = dialog().findViewById<EditText>(R.id.txtFileNameMulti)
        assertEquals("a(1)", name.text.toString())
        // Typing the taken name back in is refused with a toast, and the old archive keeps its
        // content.
        name.setText("a")
        dialog().findViewById<Button>(R.id.btnCompressMulti).performClick()
        screen.idle()
        assertEquals(screen.activity.getString(R.string.file_exists_msg, "a.zip"), ShadowToast.getTextOfLatestToast())
        assertEquals("old", File(root, "a.zip").readText())
    }

    @Test
    fun compressOfVanishedFileShowsFailToast() {
        screen.tick("b.txt")
        // The row was ticked before its file went away, so the task meets a missing file and shows
        // the fail toast.
        File(root, "b.txt").delete()
        screen.button(R.id.btnCompress).performClick()
        dialog().findViewById<Button>(R.id.btnCompressMulti).performClick()
        screen.idle()
        assertEquals(screen.activity.getString(R.string.compress_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyNameDisablesCompressAndExtract() {
        screen.row("a.txt").performLongClick()
        // An empty name disables the confirm button of both the compress and the extract dialog.
        dialog().findViewById<EditText>(R.id.txtFileNameMulti).setText("")
        assertFalse(dialog().findViewById<Button>(R.id.btnCompressMulti).isEnabled)
        dialog().dismiss()
        File(root, "a.zip").writeText("zip")
        screen.button(R.id.btnReload).performClick()
        screen.row("a.zip").performLongClick()
        dialog().findViewById<EditText>(R.id.txtFileName).setText("")
        assertFalse(dialog().findViewById<Button>(R.id.btnExtract).isEnabled)
    }

    @Test
    fun extractEachArchiveIntoNewFolder() {
        val sources = arrayOf(File(root, "a.txt"), File(root, "dir"))
        // Each archive holds a.txt and the dir tree, with paths relative to root; the .7z holds
        // only a.txt.
        ArchiverFactory.createArchiver(ArchiveFormat.ZIP).create("z.zip", root, *sources)
        ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.BZIP2).create("b.tar.bz2", root, *sources)
        ArchiverFactory.createArchiver(ArchiveFormat.TAR, CompressionType.GZIP).create("g.tar.gz", root, *sources)
        SevenZOutputFile(File(root, "s.7z")).use { out ->
            out.putArchiveEntry(out.createArchiveEntry(File(root, "a.txt"), "a.txt"))
            out.write(File(root, "a.txt").readBytes())
            out.closeArchiveEntry()
        }
        screen.button(R.id.btnReload).performClick()
        // The suggested folder drops only the last extension, so b.tar.bz2 gives b.tar.
        for ((archive, folder) in listOf("z.zip" to "z", "b.tar.bz2" to "b.tar", "g.tar.gz" to "g.tar", "s.7z" to "s")) {
            screen.row(archive).performClick()
            assertEquals(folder, dialog().findViewById<EditText>(R.id.txtFileName).text.toString())
            dialog().findViewById<Button>(R.id.btnExtract).performClick()
            screen.idle()
            assertArrayEquals(File(root, "a.txt").readBytes(), File(root, "$folder/a.txt").readBytes())
            if (archive != "s.7z") assertEquals("ccc", File(root, "$folder/dir/sub/c.txt").readText())
            assertTrue(screen.rows().contains(folder))
            // The user is unpaid here, since is_ads was never written, so each extraction ends by
            // starting the VIP screen.
            assertTrue(vipStarted())
        }
    }

    @Test
    fun extractRefusesExistingFolderAndFailsOnCorruptArchive() {
        File(root, "dir.zip").writeText("not an archive")
        screen.button(R.id.btnReload).performClick()
        screen.row("dir.zip").performLongClick()
        // An existing folder name is refused before any work starts, so the toast shows with no
        // idle.
        dialog().findViewById<EditText>(R.id.txtFileName).setText("dir")
        dialog().findViewById<Button>(R.id.btnExtract).performClick()
        assertEquals(screen.activity.getString(R.string.folder_exists_msg, "dir"), ShadowToast.getTextOfLatestToast())

        // With the dialog's own suggested name, the content, which is not an archive, makes the
        // task fail.
        screen.row("dir.zip").performLongClick()
        dialog().findViewById<Button>(R.id.btnExtract).performClick()
        screen.idle()
        assertEquals(screen.activity.getString(R.string.extract_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteRemovesFileAndFolderTreeAndReloads() {
        screen.tick("dir", "a.txt")
        screen.button(R.id.btnDelete).performClick()
        // The message shows the count and the names of the ticked rows, in row order.
        assertEquals(screen.activity.getString(R.string.delete_files_confirm, 2, "dir, a.txt"),
                dialog().findViewById<TextView>(R.id.tvConfirmMsg).text.toString())
        // Deleting a folder removes its whole tree, and the list is reloaded afterwards.
        dialog().findViewById<Button>(R.id.btnExtract).performClick()
        screen.idle()
        assertFalse(File(root, "dir").exists() || File(root, "a.txt").exists())
        assertEquals(listOf("b.txt"), screen.rows())
    }

    @Test
    fun detailsCountFoldersAndFilesAndTotalSize() {
        screen.tick("dir", "a.txt", "b.txt")
        screen.button(R.id.btnDetail).performClick()
        screen.idle()
        // The path shown is that of the first selected row.
        assertEquals(File(root, "dir").path, dialog().findViewById<TextView>(R.id.tvPath).text.toString())
        // The counts cover only the ticked items (one folder, two files), while the size adds up
        // every file below them: 4 + 2 + 3 = 9.
        assertEquals("1", dialog().findViewById<TextView>(R.id.tvFolder).text.toString())
        assertEquals("2", dialog().findViewById<TextView>(R.id.tvFile).text.toString())
        assertEquals(FileUtil.humanReadableByteCount(9, true), dialog().findViewById<TextView>(R.id.tvSize).text.toString())
    }

    @Test
    fun adSlotsLoadUnlessPaidAndStopDestroysThem() {
        screen.tick("a.txt")
        // Each dialog holds one ad view while it is open and none after it is dismissed; compress
        // uses adsViewMulti and delete uses adsView.
        for ((button, slot) in listOf(R.id.btnCompress to R.id.adsViewMulti, R.id.btnDelete to R.id.adsView)) {
            screen.button(button).performClick()
            val ads = dialog().findViewById<ViewGroup>(slot)
            assertEquals(1, ads.childCount)
            dialog().dismiss()
            assertEquals(0, ads.childCount)
        }
        File(root, "a.zip").writeText("zip")
        screen.button(R.id.btnReload).performClick()
        screen.row("a.zip").performLongClick()
        assertEquals(1, dialog().findViewById<ViewGroup>(R.id.adsView).childCount)
        dialog().dismiss()
        // Once paid, the extract dialog loads no ad.
        setAds(paid = true)
        screen.row("a.zip").performLongClick()
        assertEquals(0, dialog().findViewById<ViewGroup>(R.id.adsView).childCount)
    }
}
