/*
 * Stand-in for the ad library's native banner: no ad network is reached. It puts a plain "Ad"
 * placeholder into the slot, and destroy() takes it out again.
 */
package com.mimenix.library

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class SvAdvertisement {
    companion object {
        class NativeAd(private val slot: ViewGroup, private val view: View) {
            fun destroy() {
                slot.removeView(view)
            }
        }

        class BannerNativeAdResult(val facebook: NativeAd, val admob: NativeAd)

        fun loadNativeAds120(context: Context, slot: FrameLayout, facebookId: String, admobId: String): BannerNativeAdResult {
            val placeholder = TextView(context)
            placeholder.text = "Ad"
            placeholder.setBackgroundColor(Color.LTGRAY)
            slot.addView(placeholder)
            return BannerNativeAdResult(NativeAd(slot, placeholder), NativeAd(slot, placeholder))
        }
    }
}
