package com.pritavex.utilities.dsc;

import android.content.Context;

/**
 * Not instantiable. Each call builds a new update manager; callers keep the one they use.
 */
public final class UpdateManagerFactory {

    private UpdateManagerFactory() {

    }

    public static UpdateManager getAnUpdateManager(Context context) {
        return new UpdateManagerImpl(context);
    }
}
