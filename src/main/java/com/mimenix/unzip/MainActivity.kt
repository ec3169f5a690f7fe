/*
 * Shows the free and total space of internal and external storage, opens the file browser when the
 * browse button is tapped, and asks for storage permission when write access is missing. Each
 * figure comes from StorageUtil as a byte count and is turned into text by
 * FileUtil.humanReadableByteCount, with true as the second argument in all four calls.
 */
package com.mimenix.unzip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import com.mimenix.unzip.browser.FileBrowserActivity
import com.mimenix.unzip.util.FileUtil
import com.mimenix.unzip.util.StorageUtil

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Each format string takes the available size first and the total second; MainActivityTest
        // checks the internal pair as 250 and 1000 blocks, in that order.
        findViewById<TextView>(R.id.tvInternal).text = getString(R.string.internal_storage,
                FileUtil.humanReadableByteCount(StorageUtil.getAvailableInternalMemorySize(), true),
                FileUtil.humanReadableByteCount(StorageUtil.getTotalInternalMemorySize(), true))
        findViewById<TextView>(R.id.tvExternal).text = getString(R.string.external_storage,
                FileUtil.humanReadableByteCount(StorageUtil.getAvailableExternalMemorySize(), true),
                FileUtil.humanReadableByteCount(StorageUtil.getTotalExternalMemorySize(), true))
        findViewById<Button>(R.id.btnBrowse).setOnClickListener {
            startActivity(Intent(this@MainActivity, FileBrowserActivity::class.java))
        }

        // Only the write grant is checked, but read and write are requested together under request
        // code 1; once write is granted, no request is made at all.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }
}
