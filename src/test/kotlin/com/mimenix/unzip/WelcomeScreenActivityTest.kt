/*
 * Covers the welcome screen's gate and offer: the hourly reminder, the three ways straight to
 * MainActivity, switching plans, the close button that appears after a delay, and back. The remote
 * settings Bundle, IabHelper.ownedSkus and IabHelper.setupFails are all shared state, so each test
 * that changes them undoes it, and tearDown resets them again.
 */
package com.mimenix.unzip

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import com.mimenix.unzip.dialog.DialogVipMember
import com.mimenix.unzip.subapp.Notifycation
import com.mimenix.unzip.subapp.helper.IabHelper
import com.mimenix.unzip.util.RemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenActivityTest {
    /**
     * The same Bundle the activity reads, so a put here changes the gate for the next activity
     * built.
     */
    private val config = RemoteConfig.getInstance().config

    @After
    fun tearDown() {
        IabHelper.ownedSkus.clear()
        IabHelper.setupFails = false
        config.putBoolean("enabled_sub", true)
    }

    /**
     * Reads -1 when nothing was written; the tests expect 0 when the user stays unpaid and 1 after
     * an owned plan.
     */
    private fun isAds() = RuntimeEnvironment.getApplication().getSharedPreferences("SDK", Context.MODE_PRIVATE).getInt("is_ads", -1)

    /**
     * Going to main means starting MainActivity and finishing the welcome screen, both checked
     * here.
     */
    private fun assertWentToMain(activity: WelcomeScreenActivity) {
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun launchSchedulesHourlyReminderAndShowsOffer() {
        val activity = Robolectric.setupActivity(WelcomeScreenActivity::class.java)
        // The first alarm scheduled at launch repeats every hour and targets Notifycation.
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        assertEquals(Notifycation::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertFalse(activity.isFinishing)
        // The yearly plan is chosen when the offer opens.
        assertTrue(activity.findViewById<RadioButton>(R.id.radioYear).isChecked)
        assertEquals(0, isAds())
    }

    @Test
    fun gateGoesToMainWhenSubscriptionsOffSetupFailsOrOwned() {
        // Case one: subscriptions off. Going to main here also writes is_ads as 0.
        config.putBoolean("enabled_sub", false)
        assertWentToMain(Robolectric.setupActivity(WelcomeScreenActivity::class.java))
        assertEquals(0, isAds())
        config.putBoolean("enabled_sub", true)

        // Case two: billing setup fails. is_ads is not checked on this path.
        IabHelper.setupFails = true
        assertWentToMain(Robolectric.setupActivity(WelcomeScreenActivity::class.java))
        IabHelper.setupFails = false

        // Case three: either plan is owned, and each sets is_ads to 1; the set is cleared between
        // plans so only one is owned at a time.
        for (plan in listOf("buy", "free")) {
            IabHelper.ownedSkus.add(config.getString(plan)!!)
            assertWentToMain(Robolectric.setupActivity(WelcomeScreenActivity::class.java))
            assertEquals(1, isAds())
            IabHelper.ownedSkus.clear()
        }
    }

    @Test
    fun offerSwitchesPlansAndSubscribeStaysUnpaid() {
        val activity = Robolectric.setupActivity(WelcomeScreenActivity::class.java)
        val month = activity.findViewById<View>(R.id.rlMonth)
        val year = activity.findViewById<View>(R.id.rlYear)
        // Tapping the month row highlights it, dims the year row, moves the radio and hides the
        // yearly note.
        month.performClick()
        assertEquals(R.drawable.background_choose_sub, shadowOf(month.background).createdFromResId)
        assertEquals(R.drawable.bg_white_corner, shadowOf(year.background).createdFromResId)
        assertTrue(activity.findViewById<RadioButton>(R.id.radioMonth).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.radioYear).isChecked)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.textSubYear).visibility)

        // Subscribing completes no purchase, so after the looper runs, the screen stays open.
        activity.findViewById<View>(R.id.btnSub).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        // Tapping the year radio itself, not its row, also swaps the highlight back.
        activity.findViewById<View>(R.id.radioYear).performClick()
        assertEquals(R.drawable.background_choose_sub, shadowOf(year.background).createdFromResId)
        assertEquals(R.drawable.bg_white_corner, shadowOf(month.background).createdFromResId)
        assertFalse(activity.findViewById<RadioButton>(R.id.radioMonth).isChecked)
        activity.findViewById<View>(R.id.btnSub).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        // Two subscribe taps, and no screen was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun closeShowsAfterTenSecondsAndOpensVipScreen() {
        val activity = Robolectric.setupActivity(WelcomeScreenActivity::class.java)
        val close = activity.findViewById<View>(R.id.imgCloses)
        // Nine seconds, then one more, pins the close button's appearance to the ten-second mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(View.GONE, close.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        val vip = shadowOf(activity).nextStartedActivity
        assertEquals(DialogVipMember::class.java.name, vip.component!!.className)
        // Closing opens the VIP screen with status 1, the value that makes its own close go to
        // MainActivity, as DialogVipMemberTest shows.
        assertEquals(1, vip.getIntExtra("status", 0))
    }

    @Test
    fun backGoesToMain() {
        val activity = Robolectric.setupActivity(WelcomeScreenActivity::class.java)
        activity.onBackPressed()
        assertWentToMain(activity)
    }
}
