/*
 * Two checks on the running app: whether this brand's build is the Radiopup one, read from a
 * boolean resource, and whether the device is in car UI mode.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;

public class Utility {

    /** Radiopup builds browse stations; the brand sets R.bool.is_radiopup. */
    public static boolean isRadiopup() {
        return BrandedApplication.getContext().getResources().getBoolean(R.bool.is_radiopup);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only for UI_MODE_TYPE_CAR; every other mode type gives false.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}
