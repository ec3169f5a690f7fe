/*
 * Declares one callback, onFilesDeleted, that receives the affected selectable files.
 */
package com.mimenix.unzip.dialog

import com.mimenix.unzip.browser.FileListAdapter

interface FilesDeletedCallback {
    fun onFilesDeleted(files: ArrayList<FileListAdapter.SelectableFile>)
}
