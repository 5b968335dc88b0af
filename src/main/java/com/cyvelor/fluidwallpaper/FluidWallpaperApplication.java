/*
 * Application class that holds process-wide static state: the application context, the
 * AppOpenManager, a live-wallpaper flag and a table of particle drawables. onCreate stores the
 * context, stops early if required splits are missing, then initialises Mobile Ads and creates the
 * AppOpenManager, ignoring any failure. attachBaseContext routes the base context through
 * LocaleHelper, and readAssetText reads an asset file into a string.
 */
package com.cyvelor.fluidwallpaper;

import android.app.Application;
import android.content.Context;

import com.cyvelor.admoblib.AdmobConfig;
import com.cyvelor.common.LocaleHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.play.core.missingsplits.MissingSplitsManagerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

public class FluidWallpaperApplication extends Application {
    public final static boolean TEST_MODE = false;
    public final static boolean PRODUCTION_MODE = !TEST_MODE;
    /**
     * Set at the start of onCreate; null before that, so readAssetText and getAppContext need
     * onCreate to have run.
     */
    static Context appContext;
    private static AppOpenManager appOpenManager;
    /**
     * AtomicBoolean, so threads that read and write it see each other's updates.
     */
    public static AtomicBoolean liveWallpaperActive = new AtomicBoolean(false);
    /**
     * Eighty resource IDs in order: index i holds particle_(i + 1).
     */
    public static final int[] particleDrawables = {
            R.drawable.particle_1, R.drawable.particle_2, R.drawable.particle_3, R.drawable.particle_4, R.drawable.particle_5,
            R.drawable.particle_6, R.drawable.particle_7, R.drawable.particle_8, R.drawable.particle_9, R.drawable.particle_10,
            R.drawable.particle_11, R.drawable.particle_12, R.drawable.particle_13, R.drawable.particle_14, R.drawable.particle_15,
            R.drawable.particle_16, R.drawable.particle_17, R.drawable.particle_18, R.drawable.particle_19, R.drawable.particle_20,
            R.drawable.particle_21, R.drawable.particle_22, R.drawable.particle_23, R.drawable.particle_24, R.drawable.particle_25,
            R.drawable.particle_26, R.drawable.particle_27, R.drawable.particle_28, R.drawable.particle_29, R.drawable.particle_30,
            R.drawable.particle_31, R.drawable.particle_32, R.drawable.particle_33, R.drawable.particle_34, R.drawable.particle_35,
            R.drawable.particle_36, R.drawable.particle_37, R.drawable.particle_38, R.drawable.particle_39, R.drawable.particle_40,
            R.drawable.particle_41, R.drawable.particle_42, R.drawable.particle_43, R.drawable.particle_44, R.drawable.particle_45,
            R.drawable.particle_46, R.drawable.particle_47, R.drawable.particle_48, R.drawable.particle_49, R.drawable.particle_50,
            R.drawable.particle_51, R.drawable.particle_52, R.drawable.particle_53, R.drawable.particle_54, R.drawable.particle_55,
            R.drawable.particle_56, R.drawable.particle_57, R.drawable.particle_58, R.drawable.particle_59, R.drawable.particle_60,
            R.drawable.particle_61, R.drawable.particle_62, R.drawable.particle_63, R.drawable.particle_64, R.drawable.particle_65,
            R.drawable.particle_66, R.drawable.particle_67, R.drawable.particle_68, R.drawable.particle_69, R.drawable.particle_70,
            R.drawable.particle_71, R.drawable.particle_72, R.drawable.particle_73, R.drawable.particle_74, R.drawable.particle_75,
            R.drawable.particle_76, R.drawable.particle_77, R.drawable.particle_78, R.drawable.particle_79, R.drawable.particle_80
    };
    /**
     * Joins the lines with '\n' and adds no trailing newline, so "a\nb\n" returns "a\nb" and an
     * empty file returns "". An IOException returns null, and the reader is closed either way.
     * Bytes are decoded with the platform default charset.
     */
    public static String readAssetText(String fileName){
        BufferedReader reader = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = appContext.getAssets().open(fileName);
            reader = new BufferedReader(new InputStreamReader(json));

            // do reading, usually loop until end of file reading
            String mLine;
            boolean first = true;
            while ((mLine = reader.readLine()) != null) {
                if(first) {
                    first = false;
                }else
                    buf.append('\n');
                //process line
                buf.append(mLine);
            }
            return buf.toString();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
    @Override
    public void onCreate() {
        // Stored before the split check so getAppContext works even when the rest of the setup is
        // skipped.
        appContext = this;
        // The Play Core call returns true when required splits are missing and it has disabled the
        // app, so the rest of onCreate, including super.onCreate, is skipped.
        if (MissingSplitsManagerFactory.create(this).disableAppIfMissingRequiredSplits()) {
            // Skip app initialization.
            return;
        }
        super.onCreate();
        // Any failure here is ignored and leaves appOpenManager null, so no app-open ads are
        // shown.
        try {
            MobileAds.initialize(this);
            MobileAds.setRequestConfiguration(
                    new RequestConfiguration.Builder()
                            .setTestDeviceIds(AdmobConfig.getTestDeviceIds()).build());
            // Ads play their audio at half volume.
            MobileAds.setAppVolume(0.5f);
            appOpenManager = new AppOpenManager(this);
        }catch (Throwable t) {

        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        // The locale wrapping is applied before the application context is used.
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }
}
