package com.pritavex.utilities.dsc;

import android.content.Context;

/**
 * Not instantiable. Hands out updaters that read the latest stored configuration.
 *
 * @hide
 */
public final class TUUpdaterFactory {

    private TUUpdaterFactory() {

    }

    public static TUUpdater getATuUpdater(Context context) {
        return new TUUpdaterImpl(context);
    }
}
