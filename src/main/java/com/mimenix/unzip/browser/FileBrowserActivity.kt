/*
 * Runs the file browser screen: a list backed by FileListAdapter that starts at the external
 * storage root, a toolbar of actions on the selected files, and a search field in the action bar.
 * The adapter reports selection, folder changes and clicks through FileEventListener. The activity
 * turns these into toolbar button states, folder navigation, opening a file, or the compress and
 * extract dialogs. Toolbar buttons hand the adapter's current selection to dialogs. Dialogs that
 * change files trigger the reload button, so the list is rebuilt for the same folder. Search text
 * goes to the adapter's filter, and Back clears the selection first, then leaves the folder, then
 * closes the activity.
 */
package com.mimenix.unzip.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.Toast
import com.mimenix.unzip.R
import com.mimenix.unzip.dialog.CompressFilesDialog
import com.mimenix.unzip.dialog.DeleteFilesDialog
import com.mimenix.unzip.dialog.DetailsDialog
import com.mimenix.unzip.dialog.DialogVipMember
import com.mimenix.unzip.dialog.ExtractFilesDialog
import com.mimenix.unzip.dialog.FilesDeletedCallback
import com.mimenix.unzip.dialog.NewFileCreatedCallback
import com.mimenix.unzip.util.FileUtil
import kotlinx.android.synthetic.main.activity_file_browser.*
import java.io.File

class FileBrowserActivity : AppCompatActivity() {

    private lateinit var fileAdapter: FileListAdapter
    /**
     * Scroll position saved when a folder is opened by click, restored by the next successful Back
     * and then reset to 0. Only one level is kept: open A at position 12, then B at position 3,
     * and Back returns to A at 3, then to its parent at 0.
     */
    private var fileListLastVisiblePos = 0
    /**
     * Root folder handed to the adapter and shown in tvPath at start.
     */
    val storageRoot = Environment.getExternalStorageDirectory()

    /***************************/
    /****** Initializers ******/
    /***************************/
    override fun onCreate(savedInstanceState: Bundle?) {
        // initFileList must run before anything else here, because it assigns the lateinit
        // fileAdapter that every listener and onBackPressed read.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_browser)
        // Removes the action bar shadow; the !! throws if the theme provides no action bar.
        supportActionBar!!.elevation = 0f
        initFileList()
        initToolbar()
    }

    private fun initToolbar() {
        btnReload.setOnClickListener {
            val layoutManager = fileList.layoutManager as LinearLayoutManager
            val lastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition()
            // Reloads by navigating to the current folder again and keeps this scroll position;
            // the one that Back returns to is left as it was.
            fileAdapter.goTo(fileAdapter.cwd)
            fileList.scrollToPosition(lastVisiblePos)
        }
        btnCompress.setOnClickListener { openCompressDialog(fileAdapter.getSelectedFiles()) }
        btnExtract.setOnClickListener { openExtractDialog(fileAdapter.getSelectedFiles()) }
        btnDelete.setOnClickListener { openDeleteDialog(fileAdapter.getSelectedFiles()) }
        btnShare.setOnClickListener { openShareDialog(fileAdapter.getSelectedFiles()) }
        btnDetail.setOnClickListener { openDetailDialog(fileAdapter.getSelectedFiles()) }
    }

    private fun initFileList() {
        fileAdapter = FileListAdapter(this, storageRoot)
        tvPath.text = storageRoot.absolutePath
        fileList.adapter = fileAdapter
        fileAdapter.setFileEventListener(object : FileListAdapter.FileEventListener {
            override fun onSelectFile(file: File, selected: Boolean) {
                // Every button state is recomputed from the whole current selection, not from the
                // file just toggled. For example, selecting one archive and one folder enables
                // compress, delete and detail. Extract stays off unless FileUtil accepts every
                // item as an archive, and share is off because a directory is selected.
                val size = fileAdapter.getSelectedFiles().size
                btnCompress.isEnabled = size > 0
                btnExtract.isEnabled = size > 0 &&
                        fileAdapter.getSelectedFiles().all { FileUtil.isArchiveFile(it) }
                btnDelete.isEnabled = size > 0
                btnShare.isEnabled = size > 0 &&
                        fileAdapter.getSelectedFiles().none { it.isDirectory }
                btnDetail.isEnabled = size > 0
            }

            override fun onCwdChanged(cwd: File) {
                tvPath.text = cwd.absolutePath
                // All actions are disabled on each folder change and come back only through the
                // next onSelectFile.
                btnCompress.isEnabled = false
                btnExtract.isEnabled = false
                btnDelete.isEnabled = false
                btnShare.isEnabled = false
                btnDetail.isEnabled = false
            }

            override fun onClickFile(file: File) {
                if (file.isDirectory) {
                    val layoutManager = fileList.layoutManager as LinearLayoutManager
                    // Saved before goTo changes the list, so onBackPressed can scroll back to
                    // where this folder was left.
                    fileListLastVisiblePos = layoutManager.findLastCompletelyVisibleItemPosition()
                    fileAdapter.goTo(file)
                } else {
                    openFile(file)
                }
            }

            override fun onLongClickFile(file: File): Boolean {
                if (FileUtil.isArchiveFile(file)) {
                    // A long press skips the selection and acts on this one file: archives go to
                    // extract, anything else to compress. It returns true in every case.
                    openExtractDialog(arrayListOf(FileListAdapter.SelectableFile(file.path, true)))
                } else {
                    openCompressDialog(arrayListOf(FileListAdapter.SelectableFile(file.path, true)))
                }
                return true
            }
        })
    }

    /***************************/
    /************ UI ***********/
    /***************************/
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.action_bar, menu)
        customizeSearchView(menu)
        return true
    }

    private fun customizeSearchView(menu: Menu?) {
        val searchMenu = menu!!.findItem(R.id.menuSearch)
        val cancelMenu = menu.findItem(R.id.menuCancel)
        // The search item's action view is the platform SearchView, so the casts and lookups below
        // apply to it.
        val searchView = searchMenu.actionView as SearchView
        searchView.setBackgroundResource(R.drawable.search_bg)
        // Keeps the text field shown inside the expanded action view instead of collapsing it to
        // an icon.
        searchView.setIconifiedByDefault(false)
        // The platform's internal search plate, icon and text field are found by resource name at
        // run time, because they have no public ids.
        searchView.findViewById<View>(
            resources.getIdentifier("android:id/search_plate", null, null)
        ).setBackgroundColor(Color.TRANSPARENT)
        val mag = searchView.findViewById<ImageView>(
            resources.getIdentifier("android:id/search_mag_icon", null, null)
        )
        mag.setImageResource(R.drawable.ic_icon_search)
        val text = searchView.findViewById<EditText>(
            resources.getIdentifier("android:id/search_src_text", null, null)
        )
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submit and every keystroke both go to the adapter's filter, so the list narrows
                // as the user types. Null text is ignored, and returning true marks the event as
                // handled.
                query?.let { fileAdapter.filter(query) }
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                newText?.let { fileAdapter.filter(newText) }
                return true
            }
        })
        searchMenu.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem?): Boolean {
                // While searching, the home/up affordance is hidden and the cancel item shown.
                // Collapsing reverses both, and returning true lets the expand or collapse go
                // ahead.
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                supportActionBar!!.setDisplayShowHomeEnabled(false)
                searchView.requestFocus()
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(searchView, 0)
                cancelMenu.isVisible = true
                return true
            }

            override fun onMenuItemActionCollapse(menuItem: MenuItem?): Boolean {
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                supportActionBar!!.setDisplayShowHomeEnabled(true)
                cancelMenu.isVisible = false
                return true
            }
        })
        cancelMenu.setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
            override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                // Clearing the field passes an empty query to the text listener above, and only
                // then is the action view collapsed.
                text.setText("")
                searchView.setQuery("", false)
                searchView.setIconified(false)
                searchMenu.collapseActionView()
                return true
            }
        })
    }

    private fun openFile(file: File) {
        if (file.isDirectory) {
            openCompressDialog(arrayListOf(FileListAdapter.SelectableFile(file.path, true)))
        } else if (FileUtil.isArchiveFile(file)) {
            openExtractDialog(arrayListOf(FileListAdapter.SelectableFile(file.path, true)))
        } else {
            val extension = file.extension
            // The MIME type comes from the extension alone. An unknown extension gives a null
            // type, so the choice of app is left to the system.
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            val intent = Intent().apply {
                action = Intent.ACTION_VIEW
                setDataAndType(Uri.fromFile(file), mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.file_cannot_open, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openCompressDialog(files: ArrayList<FileListAdapter.SelectableFile>) {
        val dialog = CompressFilesDialog(this, files, object : NewFileCreatedCallback {
            override fun onNewFileCreated(file: File) {
                // Reuses the reload button's handler, so the new file appears while the current
                // scroll position is kept.
                btnReload.performClick()
            }
        })
        dialog.show()
    }

    private fun openExtractDialog(files: ArrayList<FileListAdapter.SelectableFile>) {
        val dialog = ExtractFilesDialog(this, files, object : NewFileCreatedCallback {
            override fun onNewFileCreated(file: File) {
                btnReload.performClick()
            }
        })
        dialog.show()
    }

    private fun openDeleteDialog(files: ArrayList<FileListAdapter.SelectableFile>) {
        val dialog = DeleteFilesDialog(this, files, object : FilesDeletedCallback {
            override fun onFilesDeleted(files: ArrayList<FileListAdapter.SelectableFile>) {
                btnReload.performClick()
            }
        })
        dialog.show()
    }

    private fun openDetailDialog(files: ArrayList<FileListAdapter.SelectableFile>) {
        // Details only displays information, so it takes no callback and triggers no reload.
        val dialog = DetailsDialog(this, files)
        dialog.show()
    }

    private fun openShareDialog(files: ArrayList<FileListAdapter.SelectableFile>) {
        // btnShare is enabled only for a non-empty selection with no directories, so files[0]
        // exists on that path. The subject is the first file's name without its extension, for
        // example "report" for "report.pdf".
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "*/*"
            putExtra(Intent.EXTRA_SUBJECT, files[0].nameWithoutExtension)
            val filesUri: ArrayList<Uri> = files.mapTo(ArrayList()) { Uri.fromFile(it) }
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUri)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_file)))
        // After the share chooser starts, DialogVipMember is also launched with status 0 unless
        // the private "SDK" preference "is_ads" holds exactly 1.
        val sp = getSharedPreferences("SDK", Context.MODE_PRIVATE)
        if (sp.getInt("is_ads", 0) != 1) {
            startActivity(Intent(this, DialogVipMember::class.java).putExtra("status", 0))
        }
    }

    override fun onBackPressed() {
        when {
            fileAdapter.inSelectionMode -> {
                fileAdapter.clearSelection()
            }
            // Back first clears any selection, then leaves the current folder, and only then
            // closes the activity. storageRoot never changes, so goBack() is tried only when
            // that root has a parent.
            storageRoot.parentFile != null && fileAdapter.goBack() -> {
                // Restores the position saved in onClickFile, then zeroes it, so the next Back
                // lands at the top.
                fileList.scrollToPosition(fileListLastVisiblePos)
                fileListLastVisiblePos = 0
            }
            else -> {
                super.onBackPressed()
            }
        }
    }
}
