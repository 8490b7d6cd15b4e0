package com.norrotia.carpool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.norrotia.carpool.App.App;
import com.parse.ParseTestHelper;

/** The real App, named in robolectric.properties, granted what a device grants at install. */
public class TestCarpoolApp extends App {
    @Override
    public void onCreate() {
        // Robolectric grants no permission by default; Parse needs ACCESS_NETWORK_STATE in initialize.
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Parse's singletons outlive the previous test's Application: start from scratch.
        ParseTestHelper.resetIfInitialized();
        super.onCreate();
    }
}
