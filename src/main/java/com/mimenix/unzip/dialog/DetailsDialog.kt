/*
 * Shows a details dialog for a selection of browser entries: the first entry's path, how many
 * entries are folders, how many are plain files, and their combined size. initLayout fills the
 * counts at once and puts the calculating text in the size label. It then starts
 * CalculateSizeTask, which sums lengths on a background thread and goes into folders through
 * dirSize. When it finishes, the task writes the formatted total into that same label on the main
 * thread.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.mimenix.unzip.R
import com.mimenix.unzip.browser.FileListAdapter
import com.mimenix.unzip.util.FileUtil
import java.io.File

class DetailsDialog(context: Context, private val files : ArrayList<FileListAdapter.SelectableFile>) : BaseDialog(context) {
    override fun initLayout() {
        setContentView(R.layout.dialog_details)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Only the first selected entry's path is shown, even when several entries are selected.
        findViewById<TextView>(R.id.tvPath).text = files[0].path
        findViewById<TextView>(R.id.tvFolder).text =
            files.count { it.isDirectory }.toString()
        findViewById<TextView>(R.id.tvFile).text =
            files.count { !it.isDirectory}.toString()
        findViewById<TextView>(R.id.tvSize).text = context.getString(R.string.calculating)
        // The task holds the size TextView and replaces the calculating text only once the whole
        // sum is done.
        CalculateSizeTask(files, findViewById(R.id.tvSize)).execute()
        findViewById<Button>(R.id.btnOk).setOnClickListener {
            dismiss()
        }
    }



    class CalculateSizeTask(private val files: ArrayList<FileListAdapter.SelectableFile>,
                            private val tv : TextView) : AsyncTask<Void, Void, Long>() {
        /**
         * Folders add the recursive total of everything under them and files add their own length;
         * for example, a 3072-byte file plus a folder holding 1024- and 2048-byte files gives
         * 6144.
         */
        override fun doInBackground(vararg voids: Void): Long? {
            var result = 0L
            for (f in files) {
                if (f.isDirectory) {
                    result += dirSize(f)
                } else {
                    result += f.length()
                }
            }
            return result
        }

        override fun onPostExecute(result: Long?) {
            tv.text = FileUtil.humanReadableByteCount(result!!, true)
            super.onPostExecute(result)
        }




        /**
         * Depth-first sum of the lengths of all files below dir, where a directory that does not
         * exist adds 0.
         */
        private fun dirSize(dir: File): Long {
            if (!dir.exists()) {
                return 0
            }
            var result: Long = 0
            // listFiles returns null for an unreadable directory, which then counts as empty.
            val fileList = dir.listFiles() ?: return 0
            for (i in 0 until fileList.size) {
                if (fileList[i].isDirectory) {
                    result += dirSize(fileList[i])
                } else {
                    result += fileList[i].length()
                }
            }
            return result // return the file size
        }
    }
}
