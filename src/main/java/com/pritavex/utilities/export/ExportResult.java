/*
 * Pairs the export Bundle with its ExportParams on the way from doInBackground to onPostExecute.
 */
package com.pritavex.utilities.export;

import android.os.Bundle;

public final class ExportResult {
    final Bundle bundle;
    final ExportParams params;

    ExportResult (Bundle bundle, ExportParams params) {
        this.bundle = bundle;
        this.params = params;
    }
}
