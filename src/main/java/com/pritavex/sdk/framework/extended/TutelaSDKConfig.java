/*
 * Immutable settings object holding the run-mode flags, a referrer string and notification display
 * values (icon, bitmap, title, ticker, text and launch intent). Its constructor is
 * package-private, so outside callers get an instance by calling builder(), chaining setters on
 * the nested ConfigBuilder and then calling build(). build() copies the builder's current values
 * into a new instance. initMode() clears all four mode flags and then sets one, so a config built
 * through the builder always has exactly one mode flag true, and that flag is backgroundService
 * unless another mode is chosen.
 */
package com.pritavex.sdk.framework.extended;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 *         A class for configuring how Tutela's background service acts.
 */

public class TutelaSDKConfig {

    /**
     * Starting referrer of every new ConfigBuilder; only referrer() replaces it, and it also
     * accepts null.
     */
    private static final String DEFAULT_REFERRER = "thecrowd";

    private final String referrer;

    /**
     * One of the four mode flags; a config built through ConfigBuilder has exactly one of them
     * true.
     */
    private final boolean foreground;

    private final boolean background;

    private final boolean foregroundService;

    private final boolean backgroundService;

    /**
     * Holds -1 when smallIcon() was never called on the builder; this class does no range check on
     * it.
     */
    private final int smallIcon;

    private final Bitmap largeBitmap;

    private final CharSequence title;

    private final CharSequence ticker;

    private final CharSequence text;

    private final PendingIntent launchIntent;

    /**
     * Package-private, so instances from outside this package come only from
     * ConfigBuilder.build(); values are stored as given, with no validation.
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

    public static ConfigBuilder builder() {
        return new ConfigBuilder();
    }

    public Bitmap getLargeBitmap() {
        return this.largeBitmap;
    }

    public PendingIntent getLaunchIntent() {
        return this.launchIntent;
    }

    public String getReferrer() {
        return this.referrer;
    }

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

    /**
     * This class can be used to configure a TutelaSDKConfig.
     */

    public static class ConfigBuilder {
        /**
         * Defaults used when a setter is never called: the default referrer, background-service
         * mode only, icon -1 and null for all notification objects.
         */
        private String referrer = DEFAULT_REFERRER;
        private boolean foreground = false;
        private boolean background = false;
        private boolean foregroundService = false;
        private boolean backgroundService = true;
        private int smallIcon = -1;
        private Bitmap largeBitmap = null;
        private CharSequence title = null;
        private CharSequence ticker = null;
        private CharSequence text = null;
        private PendingIntent launchIntent = null;

        public TutelaSDKConfig build() {
            // Each call creates a new config from the builder's current fields, so one builder can
            // produce several configs, and later setter calls do not change configs already built.
            return new TutelaSDKConfig( this.referrer, this.foreground, this.background, this.foregroundService, this.backgroundService, this.smallIcon, this.largeBitmap, this.title, this.ticker, this.text, this.launchIntent);

        }

        public ConfigBuilder initMode(TutelaSDKInitMode initMode) {
            // by default we do background service
            this.foreground = this.background = this.foregroundService = this.backgroundService = false;
            // Null is treated as BACKGROUND_SERVICE, so initMode(null) leaves only
            // backgroundService true.
            if(initMode == null) {
                initMode = TutelaSDKInitMode.BACKGROUND_SERVICE;
            }
            switch(initMode) {
                case FOREGROUND:
                    this.foreground = true;
                    break;
                case BACKGROUND:
                    this.background = true;
                    break;
                case FOREGROUND_SERVICE:
                    this.foregroundService = true;
                    break;
                // Reached by BACKGROUND_SERVICE and by null, which was remapped above.
                default:
                    this.backgroundService = true;
                    break;
            }

            return this;

        }

        public ConfigBuilder largeBitmap(Bitmap largeBitmap) {
            this.largeBitmap = largeBitmap;
            return this;
        }

        public ConfigBuilder launchIntent(PendingIntent launchIntent) {
            this.launchIntent = launchIntent;
            return this;
        }

        public ConfigBuilder referrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        public ConfigBuilder smallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public ConfigBuilder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public ConfigBuilder ticker(CharSequence ticker) {
            this.ticker = ticker;
            return this;
        }

        public ConfigBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

    }

    /**
     *         The mode that the SDK will run in. By default, will run as service
     *         in background.
     */

    public enum TutelaSDKInitMode {
        /**
         * Only FOREGROUND, BACKGROUND and FOREGROUND_SERVICE have their own case in initMode;
         * BACKGROUND_SERVICE takes the default branch.
         */
        BACKGROUND, FOREGROUND, BACKGROUND_SERVICE, FOREGROUND_SERVICE
    }
}
