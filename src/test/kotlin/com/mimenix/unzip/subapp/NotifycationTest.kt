/*
 * Robolectric tests that hand an Intent straight to Notifycation.onReceive and then read what was
 * posted under notification id 111. With fresh preferences they expect a "Free 3 days trial"
 * notice whose tap opens WelcomeScreenActivity; once the "SDK" preferences hold is_ads = 1, they
 * expect no notice.
 */
package com.mimenix.unzip.subapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.mimenix.unzip.WelcomeScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifycationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The shadow records each notification posted through this manager by id, so
     * getNotification(111) gives it back, or null if none was posted.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Test
    fun postsTrialReminderOpeningLauncher() {
        Notifycation().onReceive(context, Intent(context, Notifycation::class.java))
        val notification = notifications.getNotification(111)
        assertEquals("Free 3 days trial", shadowOf(notification).contentTitle)
        assertEquals(WelcomeScreenActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun postsNothingToSubscriber() {
        // commit() writes synchronously, so the flag is stored before onReceive runs on the next
        // line.
        context.getSharedPreferences("SDK", Context.MODE_PRIVATE).edit().putInt("is_ads", 1).commit()
        Notifycation().onReceive(context, Intent(context, Notifycation::class.java))
        assertNull(notifications.getNotification(111))
    }
}
