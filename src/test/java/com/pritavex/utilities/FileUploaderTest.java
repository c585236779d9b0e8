/*
 * Starts a fresh UploadServer on port 0 for each test, writing into a new temporary directory, and
 * stops it afterwards. The test fakes a connected Wi-Fi network, stores the server's URL as the
 * default logging URL, stores a device id and logs an error through TULog. It then polls for up to
 * 20 s before checking the upload's form fields and zip content.
 */
package com.pritavex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pritavex.standin.UploadServer;
import com.pritavex.utilities.deviceinformation.DeviceIdStore;
import com.pritavex.utilities.dsc.CPPSharedPreferences;
import com.pritavex.utilities.logger.TULog;
import com.pritavex.utilities.logger.TULoggerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {

    private UploadServer server;

    @Before
    public void startServer() throws Exception {
        server = new UploadServer(0, Files.createTempDirectory("logs").toFile());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Job 16: an error log on Wi-Fi leads to the log zip being posted to the stored logging URL. */
    @Test
    public void errorLogIsUploadedToLoggingUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new CPPSharedPreferences(context).putLatestConfiguration("tut",
                "{\"tutLogDefaultLoggingUrl\":\"http://127.0.0.1:" + server.getPort() + "/log.php\"}");
        // A device id is stored before the error is logged.
        DeviceIdStore.storeDeviceId(context, "device-1");

        // "DK" and "TNATAppLogs" in the logger config are the values expected below in the
        // deployment and report fields.
        TULog.init(new TULoggerConfig(context, "DK", "TNATAppLogs", "1", "1", "1"))
                .e("FileUploaderTest", "upload me", new IllegalStateException("boom"));

        long deadline = System.currentTimeMillis() + 20000;
        // The loop only sleeps and never idles the main looper, so it succeeds only if the upload
        // is sent from another thread.
        while (server.getUploads().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        List<UploadServer.Upload> uploads = server.getUploads();
        assertFalse("no log upload", uploads.isEmpty());
        assertEquals("TNATAppLogs", uploads.get(0).fields.get("report"));
        assertEquals("DK", uploads.get(0).fields.get("deployment"));
        // The first zip entry is read as UTF-8 text. Passing json as the assertion message prints
        // the content if the check fails, and try-with-resources closes the zip.
        try (ZipFile zip = new ZipFile(uploads.get(0).file)) {
            ZipEntry entry = zip.entries().nextElement();
            String json = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(json, json.contains("upload me"));
        }
    }
}
