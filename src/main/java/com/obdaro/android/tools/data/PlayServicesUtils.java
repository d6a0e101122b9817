/*
 * Reports whether Google Play services can be used. Any result other than SUCCESS, such as an
 * update being required, counts as unavailable.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public final class PlayServicesUtils {

    private PlayServicesUtils() {
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
