/*
 * Decides at launch whether to show a subscription paywall or go straight to MainActivity, and
 * stores the outcome as the "is_ads" int in the "SDK" preferences. onCreate first arms an hourly
 * notification alarm and reads the "status" extra, then checks the remote "enabled_sub" flag. When
 * that flag is on, initSub sets up billing and queries the user's purchases. Owners of either
 * configured SKU are sent onward, and everyone else sees the app_purchase layout wired by
 * initViews and initClicks. Every exit path skips starting MainActivity when status is 1.
 */
package com.mimenix.unzip

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mimenix.library.SvFirst
import com.mimenix.unzip.dialog.DialogVipMember
import com.mimenix.unzip.subapp.Notifycation
import com.mimenix.unzip.subapp.helper.IabHelper
import com.mimenix.unzip.subapp.helper.IabResult
import com.mimenix.unzip.subapp.helper.Inventory
import com.mimenix.unzip.subapp.helper.Purchase
import com.mimenix.unzip.util.RemoteConfig

class WelcomeScreenActivity : AppCompatActivity() {
    /**
     * Opened in onCreate before anything else runs; the billing callbacks below write through
     * editor, so both must be set before initSub starts.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    /**
     * Stays null unless initSub ran, which happens only when "enabled_sub" is true; the buy
     * methods and onActivityResult check for that.
     */
    internal var mBillingHelper: IabHelper? = null

    /**
     * Built once in initViews and shared with checkMonth and checkYear, which move textYear
     * between a vertically centred and a top-aligned position. They are null until initViews runs,
     * which is why initClicks is only called after it.
     */
    var paramsCenter: RelativeLayout.LayoutParams? = null
    var paramsTop: RelativeLayout.LayoutParams? = null

    /**
     * Defaults to 0 when the extra is absent; only the value 1 changes behaviour, by suppressing
     * every launch of MainActivity so that leaving this screen simply returns to whatever started
     * it.
     */
    var status = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPreferences = getSharedPreferences("SDK", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        SvFirst.initFrequencyFbAds(this)
        SvFirst.initFrequencyAds(this)

        initNotify()

        // getIntExtra falls back to 0 when the extra is missing.
        try {
            status = intent.getIntExtra("status",0)
        }catch (npe: NullPointerException) {
            npe.printStackTrace()
        }

        // The remote switch picks between the billing flow and an immediate exit with "is_ads"
        // reset to 0.
        if (RemoteConfig.getInstance().getConfig().getBoolean("enabled_sub")) {
            initSub()
        } else {
            editor.putInt("is_ads", 0)
            editor.apply()

            // finish only marks the activity for closing, so starting MainActivity afterwards
            // still works from this context.
            finish()
            if (status != 1) {
                startActivity(Intent(this@WelcomeScreenActivity, MainActivity::class.java))
            }
        }
    }

    // Schedules the notification broadcast every hour, starting one hour from now.
    fun initNotify() {
        val intent = Intent(this, Notifycation::class.java)
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this broadcast, so each
        // onCreate leaves one live hourly schedule instead of stacking another.
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent)
    }

    /**
     * Billing setup and the inventory query are both asynchronous, so the paywall layout is only
     * set inside the query callback. Before that the activity shows no content view.
     */
    private fun initSub() {
        mBillingHelper = IabHelper(this@WelcomeScreenActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY")
        try {
            mBillingHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    // A setup failure leaves "is_ads" untouched and leaves the screen as though
                    // subscriptions were off.
                    if (result.isFailure) {
                        finish()
                        if (status != 1) {
                            startActivity(Intent(this@WelcomeScreenActivity, MainActivity::class.java))
                        }
                    } else {
                        mBillingHelper!!.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory) {
                                // The SKU ids come from remote config under "buy" and "free".
                                // Owning neither shows the paywall with "is_ads" 0, and owning
                                // either sets it to 1 and moves on.
                                if (!inventory.hasPurchase(RemoteConfig.getInstance().getConfig().getString("buy")) &&
                                    !inventory.hasPurchase(RemoteConfig.getInstance().getConfig().getString("free"))) {
                                    editor.putInt("is_ads", 0)
                                    editor.apply()
                                    setContentView(R.layout.app_purchase)

                                    initViews()
                                    initClicks()
                                } else {
                                    editor.putInt("is_ads", 1)
                                    editor.apply()
                                    if (status != 1) {
                                        startActivity(Intent(this@WelcomeScreenActivity, MainActivity::class.java))
                                    }
                                    finish()
                                }
                            }
                        })
                    }
                }

            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the purchase flow for the "free" SKU with request code 1001. The outcome arrives
     * through onActivityResult, which hands it to the helper, which then calls the listener.
     * "is_ads" becomes 1 only on success with a matching SKU, and any other result leaves the
     * paywall up.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun buySubscriptionFree() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(this, RemoteConfig.getInstance().getConfig().getString("free"), 1001,
                        object : IabHelper.OnIabPurchaseFinishedListener {
                            override fun onIabPurchaseFinished(result: IabResult, info: Purchase) {
                                if (!result.isFailure()) {
                                    if (info.sku == RemoteConfig.getInstance().getConfig().getString("free")) {
                                        editor.putInt("is_ads", 1)
                                        editor.apply()
                                        if (status != 1) {
                                            startActivity(Intent(this@WelcomeScreenActivity, MainActivity::class.java))
                                        }
                                        finish()
                                    }
                                }
                            }
                        })
            } catch (exception: IllegalStateException) {

                Toast.makeText(this@WelcomeScreenActivity, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }

        }
    }

    /**
     * Same flow and request code as buySubscriptionFree, but for the "buy" SKU.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun buySubscriptionMonthly() {
        if (mBillingHelper != null) {
            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(this, RemoteConfig.getInstance().getConfig().getString("buy"), 1001,
                        object : IabHelper.OnIabPurchaseFinishedListener {
                            override fun onIabPurchaseFinished(result: IabResult, info: Purchase) {
                                if (!result.isFailure()) {
                                    if (info.sku == RemoteConfig.getInstance().getConfig().getString("buy")) {
                                        editor.putInt("is_ads", 1)
                                        editor.apply()
                                        if (status != 1) {
                                            startActivity(Intent(this@WelcomeScreenActivity, MainActivity::class.java))
                                        }
                                        finish()
                                    }
                                }
                            }
                        })
            } catch (exception: IllegalStateException) {

                Toast.makeText(this@WelcomeScreenActivity, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }

        }
    }

    /**
     * Sets the paywall's starting look to the year option selected, mirroring checkYear's text
     * changes but not its backgrounds or radioYear.
     */
    internal fun initViews() {
        // Slides imgRight 30 px right and back every 300 ms, forever; REVERSE makes each repeat
        // run backwards.
        val translate = TranslateAnimation(0f, 30f, 0f, 0f)
        translate.duration = 300
        translate.repeatCount = Animation.INFINITE
        translate.repeatMode = Animation.REVERSE
        translate.fillAfter = false
        findViewById<AppCompatImageView>(R.id.imgRight).startAnimation(translate)


        val price: Spanned
        // The flags overload of Html.fromHtml exists only from API 24 (N), so older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            price = Html.fromHtml("<div><font color=\"blue\"><i>92.97%</i></font><font> user choose 3-DAYS FREE TRIAL</font></div>",
                    Html.FROM_HTML_MODE_COMPACT)
        } else {
            price = Html.fromHtml("<div><font color=\"blue\"><i>92.97%</i></font><font> user choose 3-DAYS FREE TRIAL</font></div>")
        }
        findViewById<TextView>(R.id.textVer).text = price

        // Both params use WRAP_CONTENT and differ only in the rule, so swapping them just
        // repositions textYear inside its row.
        paramsCenter = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        paramsCenter!!.addRule(RelativeLayout.CENTER_VERTICAL)

        paramsTop = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        paramsTop!!.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        findViewById<TextView>(R.id.textSubYear).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textYear).textSize = 20f
        findViewById<TextView>(R.id.textYear).setTypeface(Typeface.DEFAULT_BOLD)
        findViewById<TextView>(R.id.textYear).layoutParams = paramsTop
        findViewById<TextView>(R.id.textMonth).textSize = 18f
        findViewById<TextView>(R.id.textMonth).setTypeface(Typeface.DEFAULT)
        findViewById<RadioButton>(R.id.radioMonth).isChecked = false
        // The close icon appears only after 10,000 ms (10 s). Tapping it opens DialogVipMember
        // with status 1 and leaves this activity running underneath.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                findViewById<ImageView>(R.id.imgCloses).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.imgCloses).setOnClickListener {
                    startActivity(Intent(this@WelcomeScreenActivity, DialogVipMember::class.java).putExtra("status", 1))
                }
            }
        }, 10000)
    }

    /**
     * Each option can be picked by tapping its radio button or its whole row, and both routes call
     * the same check method.
     */
    internal fun initClicks() {
        findViewById<RadioButton>(R.id.radioYear).setOnClickListener { checkYear() }

        findViewById<RadioButton>(R.id.radioMonth).setOnClickListener { checkMonth() }

        findViewById<RelativeLayout>(R.id.rlMonth).setOnClickListener { checkMonth() }

        findViewById<RelativeLayout>(R.id.rlYear).setOnClickListener { checkYear() }

        // The purchase that starts depends on which radio is checked: month buys "buy" and year
        // buys "free". checkMonth and checkYear keep at most one checked, so only one flow starts
        // per tap. If neither is checked, nothing happens.
        findViewById<TextView>(R.id.btnSub).setOnClickListener({
            if (findViewById<RadioButton>(R.id.radioMonth).isChecked) {
                try {
                    buySubscriptionMonthly()
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    e.printStackTrace()
                }

            }
            if (findViewById<RadioButton>(R.id.radioYear).isChecked) {
                try {
                    buySubscriptionFree()
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    e.printStackTrace()
                }

            }

        })
    }

    /**
     * Highlights the month row, hides textSubYear, recentres textYear, and enlarges month text
     * while shrinking year text from 20 to 18 sp.
     */
    private fun checkMonth() {
        findViewById<RelativeLayout>(R.id.rlMonth).background = ContextCompat.getDrawable(this@WelcomeScreenActivity, R.drawable.background_choose_sub)
        findViewById<RelativeLayout>(R.id.rlYear).background = ContextCompat.getDrawable(this@WelcomeScreenActivity, R.drawable.bg_white_corner)
        findViewById<TextView>(R.id.textSubYear).visibility = View.GONE
        findViewById<TextView>(R.id.textYear).layoutParams = paramsCenter
        findViewById<TextView>(R.id.textMonth).textSize = 20f
        findViewById<TextView>(R.id.textMonth).setTypeface(Typeface.DEFAULT_BOLD)
        findViewById<TextView>(R.id.textYear).textSize = 18f
        findViewById<TextView>(R.id.textYear).setTypeface(Typeface.DEFAULT)
        // Both radios are set by hand because they are not grouped, so checking one would not
        // uncheck the other.
        findViewById<RadioButton>(R.id.radioYear).isChecked = false
        findViewById<RadioButton>(R.id.radioMonth).isChecked = true
    }

    /**
     * Exact inverse of checkMonth: the year row gets the highlight, textSubYear is shown, and
     * textYear is pinned to the top.
     */
    private fun checkYear() {
        findViewById<RelativeLayout>(R.id.rlYear).background = ContextCompat.getDrawable(this@WelcomeScreenActivity, R.drawable.background_choose_sub)
        findViewById<RelativeLayout>(R.id.rlMonth).background = ContextCompat.getDrawable(this@WelcomeScreenActivity, R.drawable.bg_white_corner)
        findViewById<TextView>(R.id.textSubYear).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textYear).textSize = 20f
        findViewById<TextView>(R.id.textYear).setTypeface(Typeface.DEFAULT_BOLD)
        findViewById<TextView>(R.id.textYear).layoutParams = paramsTop
        findViewById<TextView>(R.id.textMonth).textSize = 18f
        findViewById<TextView>(R.id.textMonth).setTypeface(Typeface.DEFAULT)
        findViewById<RadioButton>(R.id.radioMonth).isChecked = false
        findViewById<RadioButton>(R.id.radioYear).isChecked = true
    }

    /**
     * Purchase results come back here. The helper consumes the ones belonging to its flow, and the
     * rest go to the superclass. With no helper, nothing is forwarded, not even to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mBillingHelper == null) return
        if (!mBillingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * super already finishes the activity, and MainActivity is then started unless status is 1, so
     * backing out of the paywall still reaches the main screen without a purchase.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (status != 1) {
            startActivity(Intent(this@WelcomeScreenActivity, MainActivity::class.java))
        }
        finish()

    }
}
