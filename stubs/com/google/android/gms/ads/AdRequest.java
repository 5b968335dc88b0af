// Stand-in for Google Mobile Ads' AdRequest in this build: an empty request, no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdRequest {
    private AdRequest() {
    }

    /**
     * True when this device's test id (the upper-case MD5 of its ANDROID_ID, as the SDK logs it) is
     * among the test device ids given to MobileAds.
     */
    public boolean isTestDevice(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return false;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
            String id = String.format("%032X", new BigInteger(1, md5));
            return MobileAds.getRequestConfiguration().getTestDeviceIds().contains(id);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
