/*
 * Goes from the welcome screen to MainActivity as a subscriber, checks the storage text and the
 * permission request, then taps browse and opens the file browser from the intent that was
 * started. Storage stats are registered for the data folder only, and the owned subscription is
 * cleared after each test.
 */
package com.mimenix.unzip

import android.Manifest
import android.os.Environment
import android.widget.TextView
import com.mimenix.unzip.browser.FileBrowserActivity
import com.mimenix.unzip.subapp.helper.IabHelper
import com.mimenix.unzip.util.FileUtil
import com.mimenix.unzip.util.RemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() {
        // ownedSkus is static and would otherwise carry this test's subscription into later tests.
        IabHelper.ownedSkus.clear()
    }

    @Test
    fun subscriberReachesMainWithStorageFiguresAndOpensBrowser() {
        // The numbers are total, free and available blocks; the screen shows available (250) and
        // total (1000), each multiplied by ShadowStatFs.BLOCK_SIZE, and the 400 free blocks appear
        // nowhere.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 250)
        // Owning the yearly trial plan makes the welcome screen pass straight on to MainActivity,
        // whose intent is taken on the next line.
        IabHelper.ownedSkus.add(RemoteConfig.getInstance().config.getString("free")!!)
        val welcome = Robolectric.setupActivity(WelcomeScreenActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()

        val block = ShadowStatFs.BLOCK_SIZE.toLong()
        assertEquals(main.getString(R.string.internal_storage, FileUtil.humanReadableByteCount(250 * block, true),
                FileUtil.humanReadableByteCount(1000 * block, true)), main.findViewById<TextView>(R.id.tvInternal).text.toString())
        // No stats are registered for external storage, and the test expects "0 B" for both
        // figures.
        assertEquals(main.getString(R.string.external_storage, "0 B", "0 B"), main.findViewById<TextView>(R.id.tvExternal).text.toString())
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))

        main.findViewById<TextView>(R.id.btnBrowse).performClick()
        val browser = Robolectric.buildActivity(FileBrowserActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The browser opens at the external storage folder, not at the data folder whose stats are
        // shown.
        assertEquals(Environment.getExternalStorageDirectory().absolutePath, browser.findViewById<TextView>(R.id.tvPath).text.toString())
    }
}
