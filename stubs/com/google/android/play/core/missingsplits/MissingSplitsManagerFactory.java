// Stand-in for Play Core's MissingSplitsManagerFactory in this build: no Play Store. Splits count as missing
// only when the app's manifest declares them required (meta-data com.android.vending.splits.required)
// and none are installed; this app declares none, so it answers false.
package com.google.android.play.core.missingsplits;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MissingSplitsManagerFactory {
    private MissingSplitsManagerFactory() {
    }

    public static MissingSplitsManager create(Context context) {
        return () -> {
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                boolean required = info.metaData != null
                        && info.metaData.getBoolean("com.android.vending.splits.required", false);
                return required && (info.splitNames == null || info.splitNames.length == 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        };
    }
}
