package com.cyvelor.admoblib;

import java.util.ArrayList;
import java.util.List;

/**
 * Ad settings shared by the apps.
 */
public class AdmobConfig {

    /**
     * Devices that get test ads instead of live ones; none are registered.
     */
    public static List<String> getTestDeviceIds() {
        return new ArrayList<>();
    }
}
