// Stand-in for the Google Mobile Ads SDK, which the registry does not serve.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    /** Always delivers a new ad, on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Reports the ad shown and then dismissed, on the main looper. */
    public void show(Activity activity) {
        FullScreenContentCallback current = callback;
        if (current == null) return;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(current::onAdShowedFullScreenContent);
        main.post(current::onAdDismissedFullScreenContent);
    }
}
