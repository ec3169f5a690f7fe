/*
 * Confirms and deletes the selected files and folders. initLayout shows the count and a
 * comma-joined list of names, and the btnExtract button starts DeleteFilesTask, which removes each
 * item in the background, folders recursively through deleteDir. Its boolean result reaches a
 * DeleteCompleteListener on the main thread. On success it toasts, dismisses and hands the full
 * list to the caller's FilesDeletedCallback; on failure it toasts and dismisses. Ads load under
 * the same preference flag as in CompressFilesDialog and are destroyed in onStop.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.mimenix.library.SvAdvertisement
import com.mimenix.unzip.R
import com.mimenix.unzip.browser.FileListAdapter
import java.io.File

class DeleteFilesDialog(context: Context, private val files: ArrayList<FileListAdapter.SelectableFile>, private val listener: FilesDeletedCallback?) : BaseDialog(context) {
    interface DeleteCompleteListener {
        fun onSuccess()
        fun onFail()
    }

    class DeleteFilesTask(private val callback: DeleteCompleteListener) : AsyncTask<File, Void, Boolean>() {
        /**
         * Stops at the first item that cannot be removed and returns false, leaving earlier
         * deletions done; any thrown error also gives false.
         */
        override fun doInBackground(vararg args: File): Boolean {
            try {
                for(file in args) {
                    if(file.isFile) {
                        if(!file.delete()) return false
                    } else if(!deleteDir(file)) return false
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                return false
            }
            return true
        }

        /**
         * Deletes children depth first, since File.delete only removes an empty directory; a
         * missing dir skips the loop and its own delete then returns false.
         */
        private fun deleteDir(dir: File): Boolean {
            if (dir.exists()) {
                // listFiles gives null for an unreadable dir; the resulting throw from !! is
                // caught in doInBackground and becomes false.
                for (file in dir.listFiles()!!) {
                    if (file.isDirectory) {
                        if(!deleteDir(file)) return false

                    } else if(!file.delete()) return false
                }
            }
            return dir.delete()
        }

        override fun onPostExecute(result: Boolean) {
            if(result) {
                callback.onSuccess()
            } else {
                callback.onFail()
            }
        }
    }

    var mTask: DeleteFilesTask? = null

    override fun initLayout() {
        setContentView(R.layout.dialog_delete)

        // These are the same settings BaseDialog.onCreate applies after initLayout returns.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tvFileCount).text = files.size.toString()

        // E.g. files a.txt and docs give "a.txt, docs".
        val fileNames = files.joinToString(", ") { it.name }
        findViewById<TextView>(R.id.tvConfirmMsg).text = context.getString(R.string.delete_files_confirm, files.size, fileNames)

        findViewById<Button>(R.id.btnCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // cancel(true) interrupts the task and keeps onPostExecute from running, so
                // neither callback fires.
                mTask?.cancel(true)
                dismiss()
            }
        })
        findViewById<Button>(R.id.btnExtract).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val callback = object : DeleteCompleteListener {
                    override fun onSuccess() {
                        Toast.makeText(context, context.getString(R.string.delete_success, files.size), Toast.LENGTH_SHORT).show()
                        dismiss()
                        // The whole list is reported, since success means every item was removed.
                        listener?.onFilesDeleted(files)
                    }

                    override fun onFail() {
                        Toast.makeText(context, context.getString(R.string.delete_fail), Toast.LENGTH_SHORT).show()
                        dismiss()
                    }
                }

                mTask = DeleteFilesTask(callback)
                // Disabled so a second tap cannot start another deletion.
                findViewById<Button>(R.id.btnExtract).isEnabled = false
                findViewById<Button>(R.id.btnExtract).text = context.getString(R.string.please_wait)

                mTask!!.execute(*files.toTypedArray())
            }
        })

        // Ads load only when the "is_ads" flag in prefs "SDK" is not 1; a missing key reads as 0.
        val sp = context.getSharedPreferences("SDK", 0)
        val is_ads = sp.getInt("is_ads", 0)

        if(is_ads != 1) {
            val mAdsView = findViewById<FrameLayout>(R.id.adsView)
            nativeAds = SvAdvertisement.loadNativeAds120(
                context,
                mAdsView,
                "",
                "YOUR_NATIVE_AD_UNIT_ID"
            )
        }
    }

    override fun onStop() {
        super.onStop()
        nativeAds?.facebook?.destroy()
        nativeAds?.admob?.destroy()
    }

    /**
     * Null unless ads were loaded; onStop's calls then do nothing.
     */
    var nativeAds: SvAdvertisement.Companion.BannerNativeAdResult? = null
}
