package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.p4p.DeviceIdentity;

public class DeviceIdentifier {

    protected String deviceId;

    public DeviceIdentifier(Context context) {
        // Five hyphen-joined parts in a fixed order that sameDevice relies on: android id, device
        // key, manufacturer, model, device.
        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "-" + DeviceIdentity.getInstance().getDeviceKey()
                + "-" + Build.MANUFACTURER
                + "-" + Build.MODEL
                + "-" + Build.DEVICE;
    }

    /**
     * Checks whether two device ids belong to the same device. The device key
     * part is not taken into account.
     *
     * @param oldDeviceId the old device id
     * @param newDeviceId the new device id
     */
    public static boolean sameDevice(String oldDeviceId, String newDeviceId) {

        // A null id on either side never counts as the same device.
        if (oldDeviceId == null || newDeviceId == null) {
            return false;
        }

        String[] oldP = oldDeviceId.split("-");
        String[] newP = newDeviceId.split("-");

        // Parts are compared by position. The device key at index 1 is left out of the result.
        boolean androidIDEqual = oldP[0].equals(newP[0]);
        boolean sessionKeyEqual = oldP[1].equals(newP[1]);
        boolean manufacturerEqual = oldP[2].equals(newP[2]);
        boolean modelEqual = oldP[3].equals(newP[3]);
        boolean deviceEqual = oldP[4].equals(newP[4]);

        return androidIDEqual
                && manufacturerEqual
                && modelEqual
                && deviceEqual;


    }

    public String getDeviceId() {
        return deviceId;
    }

}
