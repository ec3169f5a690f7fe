/*
 * Compresses the selected files into one archive placed next to the first of them. initLayout
 * shows the file count, prefills a name and wires the buttons. Compress reads the format from the
 * radio group, builds the final name, checks for a clash and runs CompressTask in the background.
 * The result returns on the main thread through a CompressCompleteListener that toasts, dismisses
 * and hands the new file to the caller's NewFileCreatedCallback. The task is kept in a field so
 * Cancel can stop it, and ad objects loaded in initLayout are destroyed in onStop.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.mimenix.library.SvAdvertisement
import com.mimenix.unzip.R
import com.mimenix.unzip.browser.FileListAdapter
import com.mimenix.unzip.util.FileUtil
import org.rauschig.jarchivelib.ArchiveFormat
import org.rauschig.jarchivelib.Archiver
import org.rauschig.jarchivelib.ArchiverFactory
import org.rauschig.jarchivelib.CompressionType
import java.io.File
import java.io.IOException

class CompressFilesDialog(context: Context, private val files: ArrayList<FileListAdapter.SelectableFile>, private val listener: NewFileCreatedCallback?) : BaseDialog(context) {
    interface CompressCompleteListener {
        fun onSuccess(file: File)
        fun onFail()
    }

    /**
     * Runs the archiver off the main thread; a null compressType means a plain archive (ZIP here),
     * otherwise a TAR compressed with the given type.
     */
    class CompressTask(private val archiveFormat: ArchiveFormat, private val compressType: CompressionType?, private val fileName: String, private val callback: CompressCompleteListener) : AsyncTask<File, Void, File?>() {
        override fun doInBackground(vararg args: File): File? {
            val archiver: Archiver = if(compressType == null) ArchiverFactory.createArchiver(archiveFormat) else ArchiverFactory.createArchiver(archiveFormat, compressType)
            // The archive is written into the first file's parent directory. An empty selection
            // would fail on args[0]. A failed write gives null, so onFail is called.
            return try {
                archiver.create(fileName, args[0].parentFile, *args)
            } catch (e: IOException) {
                null
            }
        }

        /**
         * Runs on the main thread, so the callback may touch views; after cancel(true) it is not
         * called at all.
         */
        override fun onPostExecute(result: File?) {
            if(result != null) {
                callback.onSuccess(result)
            } else {
                callback.onFail()
            }
        }
    }

    /**
     * Set when Compress starts; null before that, so Cancel then only dismisses.
     */
    private var task: CompressTask? = null

    override fun initLayout() {

        setContentView(R.layout.dialog_compress_multi)
        findViewById<TextView>(R.id.tvFileCountMulti).text = files.size.toString()

        findViewById<EditText>(R.id.txtFileNameMulti).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // An empty name disables Compress; the watcher is registered before the prefill
                // below so that setText also runs this check.
                findViewById<Button>(R.id.btnCompressMulti).isEnabled = s != null && s.isNotEmpty()
            }
        })
        // The prefill reads the first file, so files must not be empty; selectAll lets typing
        // replace the suggested name.
        findViewById<EditText>(R.id.txtFileNameMulti).setText(
                FileUtil.getNewFileName(files[0].parentFile, files[0].nameWithoutExtension, ".zip"
                ))
        findViewById<EditText>(R.id.txtFileNameMulti).selectAll()
        findViewById<Button>(R.id.btnCancelMulti).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                task?.cancel(true)
                dismiss() }
        })
        findViewById<Button>(R.id.btnCompressMulti).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var compressType: CompressionType? = null
                var compressFormat: ArchiveFormat = ArchiveFormat.ZIP
                var extension = ".zip"
                // If no button is checked the id is -1 and the ZIP defaults stay; e.g. rdTypeBz2
                // gives TAR, BZIP2 and ".tar.bz2".
                when (findViewById<RadioGroup>(R.id.radioCompressType).checkedRadioButtonId) {
                    R.id.rdTypeZip -> {
                        compressFormat = ArchiveFormat.ZIP
                        extension = ".zip"
                    }
                    R.id.rdTypeBz2 -> {
                        compressFormat = ArchiveFormat.TAR
                        compressType = CompressionType.BZIP2
                        extension = ".tar.bz2"
                    }
                    R.id.rdTypeGz -> {
                        compressFormat = ArchiveFormat.TAR
                        compressType = CompressionType.GZIP
                        extension = ".tar.gz"
                    }
                }

                // Controls are locked before the task starts so a second tap cannot launch another
                // run.
                findViewById<Button>(R.id.btnCompressMulti).isEnabled = false
                findViewById<Button>(R.id.btnCompressMulti).text = context.getText(R.string.please_wait)
                findViewById<EditText>(R.id.txtFileNameMulti).isEnabled = false
                // The extension is appended to the typed text, e.g. "photos" with rdTypeGz gives
                // "photos.tar.gz".
                val newFileName = findViewById<EditText>(R.id.txtFileNameMulti).text.toString() + extension
                // A name clash in the target folder ends the dialog with a toast, without starting
                // the task.
                if(File(files[0].parent + "/" + newFileName).exists()) {
                    Toast.makeText(context, context.getString(R.string.file_exists_msg, newFileName), Toast.LENGTH_SHORT).show()
                    dismiss()
                    return
                }

                val callback: CompressCompleteListener = object : CompressCompleteListener {
                    override fun onSuccess(file: File) {
                        Toast.makeText(context, context.getString(R.string.compress_success, file.path), Toast.LENGTH_SHORT).show()
                        dismiss()
                        // Mode 0 is MODE_PRIVATE; a missing "is_ads" key reads as 0, so
                        // DialogVipMember is started unless the flag is exactly 1.
                        val sp = context.getSharedPreferences("SDK", 0)
                        val is_ads = sp.getInt("is_ads", 0)
                        if(is_ads != 1) {
                            val intent = Intent(context, DialogVipMember::class.java)
                            intent.putExtra("status", 0)
                            context.startActivity(intent)
                        }
                        // Called after dismiss, so the caller learns of the file while the dialog
                        // is closing.
                        listener?.onNewFileCreated(file)
                    }

                    override fun onFail() {
                        Toast.makeText(context, context.getString(R.string.compress_fail), Toast.LENGTH_SHORT).show()
                    }
                }

                task = CompressTask(compressFormat, compressType, newFileName, callback)
                // The selected files go in as varargs; the first one's parent is the folder the
                // archive is written into.
                task?.execute(*files.toTypedArray())
            }
        })

        // Same "is_ads" check as in onSuccess: the ad view is filled only when the flag is not 1.
        val sp = context.getSharedPreferences("SDK", 0)
        val is_ads = sp.getInt("is_ads", 0)

        if(is_ads != 1) {
            val mAdsView = findViewById<FrameLayout>(R.id.adsViewMulti)
            nativeAds = SvAdvertisement.loadNativeAds120(
                context,
                mAdsView,
                "",
                "YOUR_NATIVE_AD_UNIT_ID"
            )
        }
    }

    /**
     * Ad objects are destroyed whenever the dialog stops; either may be absent.
     */
    override fun onStop() {
        super.onStop()
        nativeAds?.facebook?.destroy()
        nativeAds?.admob?.destroy()
    }

    /**
     * Stays null when no ads were loaded, so the calls in onStop do nothing.
     */
    var nativeAds: SvAdvertisement.Companion.BannerNativeAdResult? = null

}
