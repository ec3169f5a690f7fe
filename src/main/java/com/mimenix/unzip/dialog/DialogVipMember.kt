/*
 * Shows a full-screen subscription offer and decides, from the billing inventory, whether ads stay
 * enabled. onCreate reads the launch status, animates the arrow and sets up the close button, then
 * calls initSub, which sets up IabHelper and queries owned purchases asynchronously. If the user
 * owns either SKU named by the remote config keys "paid" or "free", is_ads=1 is written to the
 * "SDK" preferences and the screen closes. Otherwise is_ads=0 is written and the buttons are wired
 * to buySubscriptionFree. In status 1, MainActivity is started whenever the screen closes itself;
 * with any other status, every pause starts DialogJustYouKnow.
 */
package com.mimenix.unzip.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.mimenix.unzip.MainActivity
import com.mimenix.unzip.R
import com.mimenix.unzip.subapp.helper.IabHelper
import com.mimenix.unzip.util.RemoteConfig

class DialogVipMember : AppCompatActivity() {
    /**
     * Shared by the inventory and purchase callbacks; every put is followed by apply, so writes
     * are saved asynchronously.
     */
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Created in initSub and reused by buySubscriptionFree, which does nothing while this is still
     * null.
     */
    internal var mBillingHelper: IabHelper? = null
    /**
     * Launch mode read from the "status" extra; it stays 0 when absent, and ExtractFilesDialog
     * passes 0 explicitly.
     */
    var status : Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_vip_member)

        sharedPreferences = getSharedPreferences("SDK", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        try{
            // When the intent carries no extras, getInt is called on null, the
            // NullPointerException is caught, and status keeps 0.
            status = intent.extras.getInt("status",0)
        }catch (e:NullPointerException){
            e.printStackTrace()
        }

        // Moves the arrow 30 px right and back every 300 ms forever; REVERSE makes it bounce
        // instead of jumping back to the start.
        val animLeftToRight = TranslateAnimation(0f,  30f, 0f, 0f)
        animLeftToRight.duration = 300
        animLeftToRight.repeatCount = Animation.INFINITE
        animLeftToRight.repeatMode = Animation.REVERSE
        animLeftToRight.fillAfter = false
        findViewById<AppCompatImageView>(R.id.imgRight).startAnimation(animLeftToRight)


        // Only status 1 shows the close button; in other modes the screen closes through btnFree
        // or the billing callbacks.
        if(status != 1){
            findViewById<ImageView>(R.id.imgCloseSub).visibility = View.GONE
        }else{
            findViewById<ImageView>(R.id.imgCloseSub).visibility = View.VISIBLE
            
        }
        // Called last, after setContentView, so the views the billing callbacks look up already
        // exist.
        initSub()
    }



    private fun initSub() {
        val base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        // startSetup must report success before queryInventoryAsync or a purchase flow can run,
        // which is why the query is nested inside the setup callback.
        mBillingHelper = IabHelper(this, base64EncodedPublicKey)
        try {
            mBillingHelper!!.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
                if (!result.isFailure) {
                    mBillingHelper!!.queryInventoryAsync(IabHelper.QueryInventoryFinishedListener { result, inventory ->
                        if (inventory.hasPurchase(RemoteConfig.getInstance().config.getString("paid")) || inventory.hasPurchase(RemoteConfig.getInstance().config.getString("free"))) {
                            editor.putInt("is_ads", 1)
                            editor.apply()
                            // In status 1, MainActivity is started before finishing, so the user
                            // lands on the main screen.
                            if (status == 1){
                                startActivity(Intent(this,MainActivity::class.java))
                            }
                            finish()
                        } else {
                            editor.putInt("is_ads", 0)
                            editor.apply()

                            // Click listeners are attached only after the inventory shows no
                            // membership, so taps made before the query returns do nothing.
                            findViewById<TextView>(R.id.btnFree).setOnClickListener {
                                try {
                                    buySubscriptionFree()
                                } catch (e: IabHelper.IabAsyncInProgressException){
                                    e.printStackTrace()
                                }
                                // The screen closes right after the purchase flow is launched,
                                // without waiting for its result.
                                finish()
                            }
                            findViewById<AppCompatImageView>(R.id.imgRight).setOnClickListener {
                                try{
                                    buySubscriptionFree()
                                } catch (e: IabHelper.IabAsyncInProgressException){
                                    e.printStackTrace()
                                }
                            }
                            findViewById<ImageView>(R.id.imgCloseSub).setOnClickListener {
                                if (status == 1){
                                    startActivity(Intent(this, MainActivity::class.java))
                                }
                                finish()
                            }
                        }
                    })
                } else {
                    // A setup failure closes the screen without writing is_ads, so whatever value
                    // an earlier run stored is kept.
                    finish()
                    if (status == 1){
                        startActivity(Intent(this, MainActivity::class.java))
                    }
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {

    }


    /**
     * Starts the subscription flow for the remote "free" SKU with request code 1001. Only a
     * successful purchase whose sku equals that id sets is_ads=1 and closes the screen; failures
     * and other SKUs change nothing.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun buySubscriptionFree() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(this, RemoteConfig.getInstance().config.getString("free"), 1001, IabHelper.OnIabPurchaseFinishedListener { result, purchase ->
                    if (!result.isFailure) {
                        if (purchase.sku == RemoteConfig.getInstance().config.getString("free")) {
                            editor.putInt("is_ads", 1)
                            editor.apply()
                            finish()
                            if (status == 1) {
                                startActivity(Intent(this, MainActivity::class.java))
                            }
                        }
                    }
                })
            } catch (e: IllegalStateException) {
                // If launching throws IllegalStateException, a retry toast is shown and
                // flagEndAsync is called on the helper before returning.
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }

        }
    }
    /**
     * Runs on every pause, including when the purchase flow or another activity covers this
     * screen, so outside status 1 DialogJustYouKnow is started each time.
     */
    override fun onPause() {
        super.onPause()
        if (status != 1){
            startActivity(Intent(this,DialogJustYouKnow::class.java))
        }

    }


}
