// Stand-in for the AdMob SDK: how every load ends. An empty or null ad unit id fails, any other
// id loads; the result is posted to the main thread, as the real SDK reports it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class Ads {
    private Ads() {
    }

    public static void load(String adUnitId, Runnable loaded, java.util.function.Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                failed.accept(new LoadAdError("No ad unit id: the ad request is invalid"));
            } else {
                loaded.run();
            }
        });
    }
}
