/*
 * Posts a high-priority promotional notification when a broadcast arrives, unless the private
 * "SDK" preferences hold is_ads equal to 1. Each broadcast also starts a billing setup whose
 * inventory query rewrites is_ads: 1 when either product id read from RemoteConfig under "buy" or
 * "free" has been purchased, 0 otherwise. The preferences and editor live in lateinit fields so
 * the billing listeners can write through them, which means they must be assigned before initSub
 * runs. Tapping the notification opens WelcomeScreenActivity.
 */
package com.mimenix.unzip.subapp

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.mimenix.unzip.R
import com.mimenix.unzip.WelcomeScreenActivity
import com.mimenix.unzip.subapp.helper.IabHelper
import com.mimenix.unzip.subapp.helper.IabResult
import com.mimenix.unzip.subapp.helper.Inventory
import com.mimenix.unzip.util.RemoteConfig

class Notifycation : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val s = context.getSharedPreferences("SDK", Context.MODE_PRIVATE)
        // A missing is_ads key reads as 0, so the notification is shown until a purchase has been
        // recorded.
        if (s.getInt("is_ads", 0) != 1) {
            sharedPreferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE)
            editor = sharedPreferences.edit()
            initSub(context)
            if (sharedPreferences.getInt("is_ads", 0) != 1) {
                val notificationIntent = Intent(context, WelcomeScreenActivity::class.java)
                // The receiver's context is not an Activity, so starting one from it needs the
                // new-task flag.
                notificationIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                val contentIntent =
                    PendingIntent.getActivity(context, 0, notificationIntent, 0)

                // Channel id "111" and notification id 111 are fixed, so posting again replaces a
                // notification still showing instead of adding another.
                val builder = NotificationCompat.Builder(context, "111")
                    .setSmallIcon(R.mipmap.logo11)
                    .setContentTitle("Free 3 days trial")
                    .setContentText("Remove ads and using unzip pro now")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(longArrayOf(1000, 1000))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)

                with(NotificationManagerCompat.from(context)) {
                    notify(111, builder.build())
                }
            }
        }

    }

    internal lateinit var sharedPreferences: SharedPreferences
    /**
     * Both are set in onReceive before initSub, and the inventory listener writes is_ads through
     * editor, so calling initSub first would throw on the uninitialized property.
     */
    internal lateinit var editor: SharedPreferences.Editor
    /**
     * Replaced by a new helper on every initSub call; null until the first broadcast.
     */
    internal var mBillingHelper: IabHelper? = null

    private fun initSub(context: Context) {

        val base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        mBillingHelper = IabHelper(context, base64EncodedPublicKey)
        try {
            mBillingHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    // On a failed setup no query runs and is_ads keeps its stored value.
                    if (!result.isFailure) {
                        mBillingHelper!!.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result: IabResult?, inv: Inventory) {
                                // Product ids are fetched from remote config on every query, and a
                                // purchase of either one counts.
                                if (inv.hasPurchase(RemoteConfig.getInstance().config.getString("buy")) || inv.hasPurchase(RemoteConfig.getInstance().config.getString("free"))) {
                                    editor.putInt("is_ads", 1)
                                    editor.apply()
                                } else {
                                    editor.putInt("is_ads", 0)
                                    editor.apply()
                                }
                            }
                        })
                    }
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            // The error is only printed, and is_ads stays as stored.
            e.printStackTrace()
        }
    }
}
