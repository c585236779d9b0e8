/*
 * Resets activity tracking, gathers activity information for this application, and expects an
 * entry keyed by its package name whose uid matches the application's own.
 */
package com.pritavex.utilities.applicationdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TUApplicationDataUsageTest {

    /** Job: per-app usage is gathered for this test's own package, as nat's ActivityUsageTask asks for it. */
    @Test
    public void gathersOwnPackage() {
        Application app = RuntimeEnvironment.getApplication();
        TUApplicationDataUsage.resetActivityTracking();
        // The result is a raw HashMap keyed by package name, so the entry has to be cast to
        // TUApplicationObject.
        HashMap usage = TUApplicationDataUsage.getActivityInformation(app, false, new ArrayList());

        TUApplicationObject own = (TUApplicationObject) usage.get(app.getPackageName());
        assertNotNull(own);
        assertEquals(app.getApplicationInfo().uid, own.getUID());
    }
}
