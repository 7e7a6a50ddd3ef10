// Stand-in for the Google Mobile Ads SDK's ad size, in dp: no ad is fetched, so nothing reads it.
package com.google.android.gms.ads;

public final class AdSize {
    public AdSize(int width, int height) {
    }
}
