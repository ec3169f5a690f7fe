/*
 * Backs the file browser's RecyclerView. goTo lists a folder into files and emits onCwdChanged,
 * filter narrows shownFiles to names that match a query, and the tick boxes set each
 * SelectableFile's selected flag and report it to the one registered FileEventListener. Selection
 * lives on the row objects, so every goTo starts again with nothing selected. goBack never climbs
 * above the root the adapter was built with. Row taps and long presses are only forwarded; the
 * listener decides what they do.
 */
package com.mimenix.unzip.browser

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.mimenix.unzip.R
import com.mimenix.unzip.util.FileUtil
import java.io.File

/**
 * Lists the folder cwd, folders first, then by name; each row can be ticked to select its file.
 */
class FileListAdapter(private val context: Context, private val root: File) : RecyclerView.Adapter<FileListAdapter.ViewHolder>() {
    interface FileEventListener {
        fun onSelectFile(file: File, selected: Boolean)
        fun onCwdChanged(cwd: File)
        fun onClickFile(file: File)
        fun onLongClickFile(file: File): Boolean
    }

    /**
     * A File that also carries its tick state, so selection travels with the row object across
     * filtering and rebinding.
     */
    class SelectableFile(path: String, var selected: Boolean) : File(path)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.imgIcon)
        val name: TextView = view.findViewById(R.id.tvName)
        val tick: CheckBox = view.findViewById(R.id.chkSelect)
    }

    /**
     * Only goTo changes this, which keeps cwd, files and the listener's onCwdChanged in step.
     */
    var cwd: File = root
        private set
    private var files = ArrayList<SelectableFile>()
    // The rows shown: files, or those that match the search.
    private var shownFiles = files
    /**
     * A single listener; a second call to setFileEventListener replaces the first.
     */
    private var listener: FileEventListener? = null

    /**
     * Reads files, not shownFiles, so a ticked row hidden by a search still counts as a selection.
     */
    val inSelectionMode: Boolean
        get() = files.any { it.selected }

    /**
     * Runs before any listener can be set, so this first listing emits no onCwdChanged.
     */
    init {
        goTo(root)
    }

    fun setFileEventListener(listener: FileEventListener) {
        this.listener = listener
    }

    fun goTo(dir: File) {
        cwd = dir
        // listFiles gives null for an unreadable path or a non-folder, which becomes an empty
        // list. Because false sorts before true, !isDirectory puts folders first, then names
        // compare in lower case, e.g. docs, notes.txt, pack.zip.
        files = (dir.listFiles() ?: arrayOf())
                .sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }))
                .mapTo(ArrayList()) { SelectableFile(it.path, false) }
        // Needed because files is now a new list; without this, shownFiles would still show the
        // previous folder's rows.
        shownFiles = files
        notifyDataSetChanged()
        listener?.onCwdChanged(dir)
    }

    fun goBack(): Boolean {
        // At the root the caller gets false and handles back itself; FileBrowserActivityTest shows
        // the activity then finishing.
        if (cwd == root) return false
        goTo(cwd.parentFile!!)
        return true
    }

    /**
     * A fresh list each call, so changing it does not change the adapter's rows.
     */
    fun getSelectedFiles(): ArrayList<SelectableFile> = files.filterTo(ArrayList()) { it.selected }

    fun clearSelection() {
        // Iterates over a copy from getSelectedFiles, so clearing flags while looping is fine; the
        // listener hears each un-tick just as if the user had unticked it.
        for (file in getSelectedFiles()) {
            file.selected = false
            listener?.onSelectFile(file, false)
        }
        notifyDataSetChanged()
    }

    fun filter(query: String) {
        // The match ignores case, so "NOTE" keeps notes.txt, and an empty query keeps every row.
        // It always filters the full folder list, never the previous result.
        shownFiles = files.filterTo(ArrayList()) { it.name.contains(query, true) }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = shownFiles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_file, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val file = shownFiles[position]
        holder.icon.setImageResource(FileUtil.getFileResIcon(file))
        holder.name.text = file.name
        // The holder may be recycled from another row; dropping its old listener first keeps the
        // next isChecked from marking and reporting that other file.
        holder.tick.setOnCheckedChangeListener(null)
        holder.tick.isChecked = file.selected
        holder.tick.setOnCheckedChangeListener { _, checked ->
            file.selected = checked
            listener?.onSelectFile(file, checked)
        }
        holder.itemView.setOnClickListener { listener?.onClickFile(file) }
        // With no listener, the long press is reported as not handled.
        holder.itemView.setOnLongClickListener { listener?.onLongClickFile(file) ?: false }
    }
}
