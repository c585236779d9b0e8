package com.pritavex.sdk.framework.extended;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 *         A class for configuring how Tutela's background service acts.
 */

public class TutelaSDKConfig {

    private static final String DEFAULT_REFERRER = "thecrowd";

    private final String referrer;

    private final boolean foreground;

    private final boolean background;

    private final boolean foregroundService;

    private final boolean backgroundService;

    private final int smallIcon;

    private final Bitmap largeBitmap;

    private final CharSequence title;

    private final CharSequence ticker;

    private final CharSequence text;

    private final PendingIntent launchIntent;

    /**
     * Package-private, so apps get instances only through builder(). Every field is final and set
     * once here, so a built config never changes. The bitmap and intent are stored as passed, not
     * copied.
     */
    TutelaSDKConfig(final String referrer, final boolean foreground,
                    final boolean background,
                    final boolean foregroundService,
                    final boolean backgroundService,
                    final int smallIcon, final Bitmap largeBitmap,
                    final CharSequence title,
                    final CharSequence ticker, final CharSequence text,
                    final PendingIntent launchIntent) {
        this.referrer = referrer;
        this.foreground = foreground;
        this.background = background;
        this.foregroundService = foregroundService;
        this.backgroundService = backgroundService;
        this.smallIcon = smallIcon;
        this.largeBitmap = largeBitmap;
        this.title = title;
        this.ticker = ticker;
        this.text = text;
        this.launchIntent = launchIntent;
    }

    public static TutelaSDKConfig$ConfigBuilder builder() {
        return new TutelaSDKConfig$ConfigBuilder();
    }

    /**
     * Null unless set on the builder. The same holds for the launch intent, title, ticker and
     * text.
     */
    public Bitmap getLargeBitmap() {
        return this.largeBitmap;
    }

    public PendingIntent getLaunchIntent() {
        return this.launchIntent;
    }

    public String getReferrer() {
        return this.referrer;
    }

    /**
     * Returns -1 when no icon was set on the builder.
     */
    public int getSmallIcon() {
        return this.smallIcon;
    }

    public CharSequence getText() {
        return this.text;
    }

    public CharSequence getTicker() {
        return this.ticker;
    }

    public CharSequence getTitle() {
        return this.title;
    }

    /**
     * initMode leaves exactly one of the four mode flags true. A builder that never calls initMode
     * yields only backgroundService true.
     */
    public boolean isBackground() {
        return this.background;
    }

    public boolean isBackgroundService() {
        return this.backgroundService;
    }

    public boolean isForeground() {
        return this.foreground;
    }

    public boolean isForegroundService() {
        return this.foregroundService;
    }

}
