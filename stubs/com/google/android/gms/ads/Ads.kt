// Stand-in for the Google Mobile Ads SDK, which no registry here serves and which is not rebuilt:
// it shows no ads; it lets the app's ad calls run and writes each load and show to the log.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

private const val TAG = "Ads"

object MobileAds {
    /**
     * Does nothing; the real SDK initializes here.
     */
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.i(TAG, "AdView.loadAd")
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdClosed() {}
    open fun onAdLeftApplication() {}
}

/** Has an ad once loadAd ran; show() uses it up, opens it and closes it at once. */
class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var isLoaded = false
        private set
    private var listener: AdListener? = null

    fun setAdListener(listener: AdListener) {
        this.listener = listener
    }

    /**
     * Sets isLoaded at once without calling onAdLoaded; the real SDK loads asynchronously and
     * reports through the listener.
     */
    fun loadAd(request: AdRequest) {
        Log.i(TAG, "InterstitialAd.loadAd")
        isLoaded = true
    }

    fun show() {
        Log.i(TAG, "InterstitialAd.show")
        if (isLoaded) {
            isLoaded = false
            listener?.onAdOpened()
            listener?.onAdClosed()
        }
    }
}
