/*
 * Lets the user name a folder and extracts the selected archives into it on a background thread.
 * initLayout fills in the dialog, seeds the name field and wires Cancel and Extract. Extract
 * refuses a folder that already exists; otherwise it locks the inputs and runs ExtractTask over
 * all files. ExtractTask reports through ExtractCompleteListener on the main thread. On success
 * the dialog is dismissed, DialogVipMember may open, and the NewFileCreatedCallback is notified. A
 * native ad loads only while the "SDK" preferences lack is_ads=1 and is destroyed in onStop.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.mimenix.library.SvAdvertisement
import com.mimenix.library.SvAdvertisement.Companion.BannerNativeAdResult
import com.mimenix.unzip.R
import com.mimenix.unzip.browser.FileListAdapter
import com.mimenix.unzip.util.FileUtil

import java.io.File

import org.rauschig.jarchivelib.ArchiverFactory

/**
 * files must hold at least one entry, because its first element supplies the default name and the
 * parent folder for extraction; listener may be null.
 */
class ExtractFilesDialog(context: Context, private val files: ArrayList<FileListAdapter.SelectableFile>, private val listener: NewFileCreatedCallback?) : BaseDialog(context) {

    /**
     * Set only when an ad was requested; onStop destroys both of its parts.
     */
    var nativeAds : BannerNativeAdResult? = null
    /**
     * Null until Extract is pressed, so Cancel before that only dismisses the dialog.
     */
    private var task: ExtractTask? = null


    override fun initLayout() {
        setContentView(R.layout.dialog_extract)
        window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        findViewById<TextView>(R.id.tvFileCount).text = files.size.toString()
        findViewById<EditText>(R.id.txtFileName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(value: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {

                // Extract is enabled only while the name is non-empty; the setText below also
                // fires this, so the seeded name enables the button.
                findViewById<Button>(R.id.btnExtract).isEnabled = value != null && value.isNotEmpty()
            }
        })

        // Seeds the field from FileUtil.getNewFileName, using the first file's folder and its name
        // without extension with an empty third argument.
        findViewById<EditText>(R.id.txtFileName).setText(FileUtil.getNewFileName(files[0].parentFile, files[0].nameWithoutExtension, ""))

        // The suggestion is selected so that typing replaces it at once.
        findViewById<EditText>(R.id.txtFileName).selectAll()
        findViewById<Button>(R.id.btnCancel).setOnClickListener {
            // A cancelled AsyncTask skips onPostExecute, so neither listener callback runs after
            // Cancel.
            task?.cancel(true)
            dismiss()
        }
        findViewById<Button>(R.id.btnExtract).setOnClickListener {
            val path = files[0].parent
            // For /sdcard/Download/a.zip and the name "a", this gives /sdcard/Download/a;
            // ExtractTask builds the same path from args[0], which is files[0].
            val folderPath = "$path/${findViewById<EditText>(R.id.txtFileName).text.toString()}"
            val folder = File(folderPath)

            // Nothing is ever extracted into an existing folder; the dialog just closes after the
            // toast.
            if (folder.exists()) {
                // Folder exists
                Toast.makeText(context, context.getString(R.string.folder_exists_msg, folder.name), Toast.LENGTH_SHORT).show()
                dismiss()
            } else {
                // Folder doesn't exist
                task = ExtractTask(findViewById<EditText>(R.id.txtFileName).text.toString(), object : ExtractCompleteListener {
                    override fun onSuccess(result: File) {
                        Toast.makeText(context, context.getString(R.string.extract_success, result.path), Toast.LENGTH_SHORT).show()
                        dismiss()
                        val sharedPreferences: SharedPreferences = context.getSharedPreferences("SDK",Context.MODE_PRIVATE)
                        if (sharedPreferences.getInt("is_ads",0) != 1){
                            // Non-members are shown DialogVipMember with status 0, so closing it
                            // does not start MainActivity.
                            context.startActivity(Intent(context,DialogVipMember::class.java).putExtra("status",0))
                        }

                        // The folder built before the task started has the same path as result.
                        listener?.onNewFileCreated(folder)
                    }

                    override fun onFail() {
                        Toast.makeText(context, context.getString(R.string.extract_fail), Toast.LENGTH_SHORT).show()
                        dismiss()
                    }

                })
                // Inputs are locked so that a second tap cannot start another task while this one
                // runs.
                findViewById<Button>(R.id.btnExtract).isEnabled = false
                findViewById<Button>(R.id.btnExtract).text = context.getString(R.string.please_wait)
                findViewById<EditText>(R.id.txtFileName).isEnabled = false
                // Files are passed in selection order; the first one decides the destination
                // folder.
                task!!.execute(*files.toTypedArray())
            }

        }
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("SDK",Context.MODE_PRIVATE)
        // The ad loads only while is_ads is not 1, the flag that DialogVipMember writes.
        if (sharedPreferences.getInt("is_ads",0) != 1){
            nativeAds = SvAdvertisement.loadNativeAds120(context, findViewById<FrameLayout>(R.id.adsView),"","YOUR_AD_UNIT_ID")
        }
    }
    override fun onStop() {
        super.onStop()
        if (nativeAds != null){
            nativeAds!!.facebook.destroy()
            nativeAds!!.admob.destroy()

        }
    }


    /**
     * Nested without inner, so it holds no reference to the dialog; results reach it only through
     * callback.
     */
    class ExtractTask(private val fileName:String, private val callback: ExtractCompleteListener) : AsyncTask<File, Void, File>() {

        /**
         * Creates the destination next to the first archive, then extracts every archive into that
         * one folder in turn, with ArchiverFactory choosing an archiver from each file.
         */
        override fun doInBackground(vararg args: File): File? {
            try {
                val destination = File("${args[0].parent}/$fileName")
                destination.mkdir()

                for (file in args) {
                    val archiver = ArchiverFactory.createArchiver(file)
                    archiver.extract(file, destination)
                }

                return destination

            } catch (th: Throwable) {
                th.printStackTrace()
                // Any Throwable from any file stops the remaining files and returns null, which
                // onPostExecute turns into onFail; files already extracted are left in place.
                return null
            }

        }

        /**
         * Runs on the main thread, so the callbacks can show toasts and dismiss the dialog.
         */
        override fun onPostExecute(result: File?) {
            if (result != null) {
                callback.onSuccess(result)
            } else {
                callback.onFail()
            }
        }


    }

    /**
     * Outcome of one ExtractTask run, delivered exactly once unless the task is cancelled.
     */
    interface ExtractCompleteListener {
        fun onSuccess(result: File)
        fun onFail()
    }
}
