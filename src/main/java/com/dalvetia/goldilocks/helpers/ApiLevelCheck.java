package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.os.Build;

public final class ApiLevelCheck {

    private final Context context;

    public ApiLevelCheck(Context context) {
        this.context = context;
    }

    public boolean checkRestricted() {
        // Before O_MR1 (API 27) this never reports restricted; from then on it is restricted when
        // location is switched off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return !LocationHelper.isLocationEnabled(context);
        } else {
            return false;
        }
    }
}
