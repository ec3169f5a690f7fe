/*
 * Activity shown as a dialog that sets whether ads are shown by checking the billing inventory for
 * a subscription and, if none is owned, offering one. onCreate reads a status extra, and then
 * initSub sets up the billing helper and queries the inventory asynchronously. Owning either
 * product id from RemoteConfig stores is_ads as 1 in the SDK preferences; otherwise it stores 0
 * and wires the OK and Cancel labels. On every exit path MainActivity is started unless status is
 * 1, and the activity finishes.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import com.mimenix.unzip.MainActivity
import com.mimenix.unzip.R
import com.mimenix.unzip.subapp.helper.IabHelper
import com.mimenix.unzip.util.RemoteConfig

class DialogJustYouKnow : AppCompatActivity() {
    internal var mBillingHelper: IabHelper? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    /**
     * When this equals 1, every exit path skips starting MainActivity.
     */
    var status: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        sharedPreferences = this.getSharedPreferences("SDK", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        setContentView(R.layout.dialog_just_you_know)
        try {
            // With no extras this call throws NullPointerException, which is caught, so status
            // keeps 0.
            status = intent.extras.getInt("status", 0)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        initSub()


    }

    private fun initSub() {
        val base64 = "YOUR_BASE64_PUBLIC_KEY"
        mBillingHelper = IabHelper(this, base64)
        try {
            mBillingHelper!!.startSetup { result ->
                if (!result.isFailure) {
                    // The inventory is queried only after setup succeeds; a failed setup finishes
                    // at once and may open MainActivity.
                    mBillingHelper!!.queryInventoryAsync {
                        result,
                        inventory ->
                        if (inventory.hasPurchase(RemoteConfig.getInstance().config.getString("free")) ||
                            inventory.hasPurchase(RemoteConfig.getInstance().config.getString("buy"))
                        ) {
                            editor.putInt("is_ads", 1)
                            editor.apply()
                            if (status!=1) startActivity(Intent(this, MainActivity::class.java))
                            finish()

                        } else {
                            editor.putInt("is_ads", 0)
                            editor.apply()
                            // The listeners are attached only after the query finds no
                            // subscription, so tapping OK or Cancel earlier does nothing.
                            findViewById<TextView>(R.id.txtOk).setOnClickListener {
                                try {
                                    buySubscriptionFree()
                                } catch (e: IabHelper.IabAsyncInProgressException) {
                                    e.printStackTrace()
                                }

                                // finish() runs right after the purchase flow is launched, without
                                // waiting for the purchase result listener.
                                finish()
                            }
                            findViewById<TextView>(R.id.txtCancel).setOnClickListener {
                                finish()
                            }

                        }
                    }
                } else {
                    finish()
                    if (status!=1) startActivity(Intent(this, MainActivity::class.java))
                }

            }

        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }


    }

    /**
     * Launches the subscription purchase for the free product id with request code 1001. Only a
     * successful result whose sku matches that id sets is_ads to 1.
     */
    internal fun buySubscriptionFree() {

        if (mBillingHelper != null) {

            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(this, RemoteConfig.getInstance().config.getString("free"), 1001, IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
                    if (!result.isFailure) {
                        if (purchase.sku == RemoteConfig.getInstance().config.getString("free")) {
                            editor.putInt("is_ads", 1)
                            editor.apply()
                            finish()
                            if (status!=1)  startActivity(Intent(this, MainActivity::class.java))

                        }
                    }
                })
            } catch (e: IllegalStateException) {
                // If the helper throws IllegalStateException, a retry toast is shown and then
                // flagEndAsync is called on the helper.
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()

            }

        }

    }

    /**
     * The body is empty, so the back button does not close this activity; it ends only through the
     * listeners or the billing callbacks.
     */
    override fun onBackPressed() {

    }
}
