/*
 * Stand-in for the ad library's start-up: it would set how often full-screen ads show. No ad
 * network is reached, so there is nothing to set.
 */
package com.mimenix.library

import android.content.Context

object SvFirst {
    fun initFrequencyFbAds(context: Context) {
    }

    fun initFrequencyAds(context: Context) {
    }
}
