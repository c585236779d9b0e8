package com.pritavex.utilities.http.downloader;

import android.os.Handler;
import android.os.Message;

import com.pritavex.utilities.http.HttpResult;

/**
 * Hands the result posted under "RESULT" to the listener on the handler's thread. A missing
 * result is replaced by the error result.
 */
public class ResultHandler implements Handler.Callback {

    private final DownloadListener listener;

    public ResultHandler(final DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(final Message msg) {
        final HttpResult result = msg.getData().getParcelable("RESULT");
        listener.onResult(result != null ? result : BaseDownloader.getErrorResult());
        return true;
    }
}
