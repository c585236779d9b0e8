package com.pritavex.sdk.framework.extended;

import android.app.PendingIntent;
import android.graphics.Bitmap;

/**
 * This class can be used to configure a TutelaSDKConfig.
 */

public class TutelaSDKConfig$ConfigBuilder {
    /**
     * These defaults apply when the matching setter is never called: only backgroundService is
     * true and smallIcon is -1.
     */
    private String referrer = "thecrowd";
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

    /**
     * Each call returns a new config holding the current values, so later setter calls do not
     * change configs already built.
     */
    public TutelaSDKConfig build() {
        return new TutelaSDKConfig( this.referrer, this.foreground, this.background, this.foregroundService, this.backgroundService, this.smallIcon, this.largeBitmap, this.title, this.ticker, this.text, this.launchIntent);

    }

    /**
     * Clears all four mode flags before setting one, so switching modes never leaves two flags
     * true.
     */
    public TutelaSDKConfig$ConfigBuilder initMode(TutelaSDKConfig$TutelaSDKInitMode initMode) {
        // by default we do background service
        this.foreground = this.background = this.foregroundService = this.backgroundService = false;
        if(initMode == null) {
            initMode = TutelaSDKConfig$TutelaSDKInitMode.BACKGROUND_SERVICE;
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
            // Reached for BACKGROUND_SERVICE and for null, which was replaced above.
            default:
                this.backgroundService = true;
                break;
        }

        return this;

    }

    public TutelaSDKConfig$ConfigBuilder largeBitmap(Bitmap largeBitmap) {
        this.largeBitmap = largeBitmap;
        return this;
    }

    public TutelaSDKConfig$ConfigBuilder launchIntent(PendingIntent launchIntent) {
        this.launchIntent = launchIntent;
        return this;
    }

    /**
     * Setters store values as given, without validation. Passing null here replaces the default
     * referrer.
     */
    public TutelaSDKConfig$ConfigBuilder referrer(String referrer) {
        this.referrer = referrer;
        return this;
    }

    public TutelaSDKConfig$ConfigBuilder smallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public TutelaSDKConfig$ConfigBuilder text(CharSequence text) {
        this.text = text;
        return this;
    }

    public TutelaSDKConfig$ConfigBuilder ticker(CharSequence ticker) {
        this.ticker = ticker;
        return this;
    }

    public TutelaSDKConfig$ConfigBuilder title(CharSequence title) {
        this.title = title;
        return this;
    }

}
