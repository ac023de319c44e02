/*
 * Stand-in for the ad service's manager: only the listener that the share screens hand to
 * AdLoader. No ad service is reachable here.
 */
package com.melnetor.ads;

public class AdManager {

    public interface AdListener {
        void onAdLoaded();

        void onAdFailed();
    }
}
