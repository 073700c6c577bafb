/*
 * Contract for asking for location permission on behalf of an activity.
 */
package com.elmevia.compactbtle.interfaces;

import android.app.Activity;

public interface Request {
    void requestLocationPermission(Activity activity);
}
