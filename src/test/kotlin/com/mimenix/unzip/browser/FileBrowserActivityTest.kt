/*
 * Runs the file browser over a small tree in external storage: a docs folder with an inner folder,
 * a text file and a .zip. It checks folder order and navigation, selection enabling the action
 * buttons, opening and dialogs from tap and long press, sharing with or without the VIP offer, and
 * search.
 */
package com.mimenix.unzip.browser

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.mimenix.unzip.R
import com.mimenix.unzip.dialog.CompressFilesDialog
import com.mimenix.unzip.dialog.DialogVipMember
import com.mimenix.unzip.dialog.ExtractFilesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileBrowserActivityTest {
    private val root: File = Environment.getExternalStorageDirectory()
    private lateinit var screen: BrowserScreen
    private lateinit var activity: FileBrowserActivity

    @Before
    fun setUp() {
        // mkdirs also creates docs, so the root lists one folder and two files.
        File(root, "docs/inner").mkdirs()
        File(root, "notes.txt").writeText("hello")
        File(root, "pack.zip").writeText("zip")
        screen = BrowserScreen()
        activity = screen.activity
    }

    private fun rows() = screen.rows()

    private fun row(name: String) = screen.row(name)

    private fun button(id: Int) = screen.button(id)

    @Test
    fun browseEntersFoldersAndBackGoesUpThenCloses() {
        // Folders come first, then names, matching the adapter's sort.
        assertEquals(listOf("docs", "notes.txt", "pack.zip"), rows())
        assertEquals(root.absolutePath, activity.findViewById<TextView>(R.id.tvPath).text)
        row("docs").performClick()
        assertEquals(File(root, "docs").absolutePath, activity.findViewById<TextView>(R.id.tvPath).text)
        assertEquals(listOf("inner"), rows())
        // The first back climbs to the root; the second, with nowhere left to climb, finishes the
        // activity.
        activity.onBackPressed()
        assertEquals(listOf("docs", "notes.txt", "pack.zip"), rows())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reloadShowsNewFile() {
        File(root, "later.txt").writeText("x")
        // The listing is read once; a file made later shows only after reload.
        button(R.id.btnReload).performClick()
        assertTrue(rows().contains("later.txt"))
    }

    @Test
    fun selectionDrivesActionsAndBackClearsIt() {
        // One plain file enables every action except extract, which needs an archive.
        screen.tick("notes.txt")
        assertTrue(button(R.id.btnCompress).isEnabled && button(R.id.btnDelete).isEnabled &&
                button(R.id.btnShare).isEnabled && button(R.id.btnDetail).isEnabled)
        assertFalse(button(R.id.btnExtract).isEnabled)
        // With a folder in the selection, share is turned off.
        screen.tick("docs")
        assertFalse(button(R.id.btnShare).isEnabled)
        // While anything is selected, back clears the selection and leaves the screen open.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertFalse(button(R.id.btnCompress).isEnabled)
        assertFalse(row("notes.txt").findViewById<CheckBox>(R.id.chkSelect).isChecked)
    }

    @Test
    fun onlyArchivesEnableExtract() {
        screen.tick("pack.zip")
        assertTrue(button(R.id.btnExtract).isEnabled)
    }

    @Test
    fun openTextFileStartsViewerOrToastsWhenNoneTakesIt() {
        row("notes.txt").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.fromFile(File(root, "notes.txt")), view.data)
        assertEquals("text/plain", view.type)

        // After this, starting an activity that nothing handles fails, and the browser answers
        // with the cannot-open toast.
        shadowOf(activity.application).checkActivities(true)
        row("notes.txt").performClick()
        assertEquals(activity.getString(R.string.file_cannot_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tapAndLongPressOpenTheirDialogs() {
        // A tap on an archive and a long press on it both open the extract dialog; a long press on
        // a plain file opens compress.
        row("pack.zip").performClick()
        assertTrue(ShadowDialog.getLatestDialog() is ExtractFilesDialog)
        ShadowDialog.getLatestDialog().dismiss()
        row("pack.zip").performLongClick()
        assertTrue(ShadowDialog.getLatestDialog() is ExtractFilesDialog)
        ShadowDialog.getLatestDialog().dismiss()
        row("notes.txt").performLongClick()
        assertTrue(ShadowDialog.getLatestDialog() is CompressFilesDialog)
    }

    @Test
    fun shareSendsSelectedFilesThenOffersVip() {
        // Both files go into one send, in row order.
        screen.tick("notes.txt", "pack.zip")
        button(R.id.btnShare).performClick()
        // the most recent first
        assertEquals(DialogVipMember::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(arrayListOf(Uri.fromFile(File(root, "notes.txt")), Uri.fromFile(File(root, "pack.zip"))),
                send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun shareOffersNoVipToSubscriber() {
        // is_ads 1 marks the user as paid, so sharing starts only the chooser.
        activity.getSharedPreferences("SDK", 0).edit().putInt("is_ads", 1).commit()
        screen.tick("notes.txt")
        button(R.id.btnShare).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // Nothing else was started after the chooser.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun searchNarrowsRowsAndCancelRestoresThem() {
        val looper = shadowOf(Looper.getMainLooper())
        val decor = activity.window.decorView
        // The idles let the menu be rebuilt; the cancel item exists only while a search is open.
        looper.idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(null, decor.findViewById<View>(R.id.menuCancel))
        decor.findViewById<View>(R.id.menuSearch).performClick()
        looper.idleFor(java.time.Duration.ofSeconds(1))
        // Matching ignores case, so "NOTE" keeps only notes.txt.
        decor.findViewById<CustomSearchView>(R.id.searchView).setQuery("NOTE", false)
        assertEquals(listOf("notes.txt"), rows())
        decor.findViewById<View>(R.id.menuCancel).performClick()
        looper.idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(listOf("docs", "notes.txt", "pack.zip"), rows())
        assertEquals(null, decor.findViewById<View>(R.id.menuCancel))
    }
}
