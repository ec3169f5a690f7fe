/*
 * Walks the chain of screens the app opens on its own at start. Each screen is built from the
 * intent the previous one started, and the chain ends when a screen starts nothing.
 */
package com.mimenix.unzip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on its host here, Robolectric: does the phone launcher's part, starting the
 * launcher activity that the manifest names, then each activity that the app starts in turn,
 * and prints each screen reached. It tests nothing. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Null when the manifest names no launcher activity, and then nothing is printed.
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val screen = Class.forName(intent.component!!.className) as Class<Activity>
            // setup takes the activity through create, start and resume, and idling the main
            // looper lets the work it posted run before the next step.
            val activity = Robolectric.buildActivity(screen, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("Screen reached: ${screen.simpleName}" + (if (activity.isFinishing) " (finished)" else ""))
            // This takes the next intent from the queue of started activities, so each intent is
            // followed once.
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}
