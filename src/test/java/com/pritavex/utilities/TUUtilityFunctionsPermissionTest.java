/*
 * Grants two of the three required permissions and expects checkAllPermissionStrings to throw a
 * TUException naming the missing one, then grants it and expects the same check to pass.
 */
package com.pritavex.utilities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The permission check initialization runs: a missing permission throws, granted ones pass. */
@RunWith(RobolectricTestRunner.class)
public class TUUtilityFunctionsPermissionTest {

    /**
     * Order matters: indices 0 and 2 are granted first, and index 1, ACCESS_WIFI_STATE, only after
     * the failing check.
     */
    private static final String[] REQUIRED = {"android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET"};

    @Test
    public void missingPermissionThrowsAndGrantedPasses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(REQUIRED[0], REQUIRED[2]);
        try {
            TUUtilityFunctions.checkAllPermissionStrings(app, REQUIRED);
            fail("ACCESS_WIFI_STATE is not granted");
        } catch (TUException e) {
            // The message must name the permission that is missing.
            assertTrue(e.getMessage().contains("ACCESS_WIFI_STATE"));
        }
        shadowOf(app).grantPermissions(REQUIRED[1]);
        TUUtilityFunctions.checkAllPermissionStrings(app, REQUIRED);
    }
}
