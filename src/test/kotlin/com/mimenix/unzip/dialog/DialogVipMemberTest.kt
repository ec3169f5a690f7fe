/*
 * Covers the VIP offer screen, opened with a status extra, and the DialogJustYouKnow screen it
 * leads to. Both screens close at once when a plan is owned, so ownedSkus is cleared after each
 * test.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.content.Intent
import android.view.View
import com.mimenix.unzip.MainActivity
import com.mimenix.unzip.R
import com.mimenix.unzip.subapp.helper.IabHelper
import com.mimenix.unzip.util.RemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogVipMemberTest {
    @After
    fun tearDown() {
        IabHelper.ownedSkus.clear()
    }

    /**
     * The status extra decides whether the close button shows and where it leads.
     */
    private fun vip(status: Int) = Robolectric.buildActivity(DialogVipMember::class.java,
            Intent(RuntimeEnvironment.getApplication(), DialogVipMember::class.java).putExtra("status", status)).setup()

    @Test
    fun offerWithoutCloseOpensJustYouKnowWhenLeftAndIgnoresBack() {
        // With status 0 the close button is hidden and back is ignored, so the user cannot leave
        // this way.
        val controller = vip(0)
        val activity = controller.get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imgCloseSub).visibility)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // Leaving the screen, here by pausing it, opens DialogJustYouKnow.
        controller.pause()
        assertEquals(DialogJustYouKnow::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun closeWithStatusOneGoesToMain() {
        val activity = vip(1).get()
        // With status 1 the close button shows and goes to MainActivity.
        activity.findViewById<View>(R.id.imgCloseSub).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun freeTrialButtonClosesUnpaid() {
        val activity = vip(0).get()
        // The free trial button closes the screen without paying; is_ads is written as 0.
        activity.findViewById<View>(R.id.btnFree).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(0, activity.getSharedPreferences("SDK", Context.MODE_PRIVATE).getInt("is_ads", -1))
    }

    @Test
    fun monthlyPlanBoughtOnOfferScreenCountsAsOwned() {
        // Owning the monthly "buy" plan counts as paid, so the screen finishes as soon as it opens
        // and writes is_ads 1.
        IabHelper.ownedSkus.add(RemoteConfig.getInstance().config.getString("buy")!!)
        val activity = vip(0).get()
        assertTrue(activity.isFinishing)
        assertEquals(1, activity.getSharedPreferences("SDK", Context.MODE_PRIVATE).getInt("is_ads", -1))
    }

    @Test
    fun justYouKnowOkAndCancelClose() {
        // The same checks run once for each button, each on a new screen: back is ignored, and the
        // button closes it.
        for (id in listOf(R.id.txtOk, R.id.txtCancel)) {
            val activity = Robolectric.setupActivity(DialogJustYouKnow::class.java)
            activity.onBackPressed()
            assertFalse(activity.isFinishing)
            activity.findViewById<View>(id).performClick()
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun justYouKnowClosesWhenOwned() {
        // Owning the yearly trial plan closes DialogJustYouKnow as soon as it opens.
        IabHelper.ownedSkus.add(RemoteConfig.getInstance().config.getString("free")!!)
        assertTrue(Robolectric.setupActivity(DialogJustYouKnow::class.java).isFinishing)
    }
}
