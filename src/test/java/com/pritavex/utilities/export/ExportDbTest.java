/*
 * Tests two upload paths against loopback servers. The first exports a small SQLite database
 * through ExportDb to a fresh UploadServer. The URL comes from the stored "tut" configuration, and
 * the device id from DeviceIdStore. It then checks the success broadcast, the posted fields, the
 * hash, the zip and the emptied table. The second posts JSON text through ExportJson to a
 * throwaway HttpServer and compares the received bytes, decoded as UTF-8, with the text sent.
 */
package com.pritavex.utilities.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.pritavex.standin.UploadServer;
import com.pritavex.utilities.EventNames;
import com.pritavex.utilities.deviceinformation.DeviceIdStore;
import com.pritavex.utilities.dsc.CPPSharedPreferences;
import com.pritavex.utilities.security.TUUploadSaltGenerator;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ExportDbTest {

    /**
     * Created anew for each test in a fresh temporary folder, so the uploads from one test never
     * show up in another.
     */
    private UploadServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; getPort is then used to build the stored upload URL.
        server = new UploadServer(0, Files.createTempDirectory("uploads").toFile());
    }

    @After
    public void stopServer() {
        // Stops the server so its port and thread do not outlive the test.
        server.stop();
    }

    /** Job 11: the database is zipped, posted to the URL of the stored "tut" configuration, the tables are cleared and the export reports success. */
    @Test
    public void exportUploadsZipClearsTablesAndBroadcastsSuccess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Stored the way UpdateManagerImpl stores a downloaded configuration's "tut" object.
        new CPPSharedPreferences(context).putLatestConfiguration("tut",
                "{\"tutExportLogServerUrl\":\"http://127.0.0.1:" + server.getPort() + "/upload.php\"}");
        // This id must come back as the "deviceid" field and is also an input to the expected
        // hash.
        DeviceIdStore.storeDeviceId(context, "device-1");

        SQLiteDatabase db = context.openOrCreateDatabase("TNData", Context.MODE_PRIVATE, null);
        // Two rows are inserted so that the final count of 0 shows the export cleared the table.
        db.execSQL("CREATE TABLE Connection (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT)");
        for (String type : new String[]{"wifi", "mobile"}) {
            ContentValues values = new ContentValues();
            values.put("type", type);
            db.insert("Connection", null, values);
        }

        final Intent[] result = new Intent[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter(EventNames.getExportComplete_Action()));

        ExportDb.exportDatabaseAsync(context, "TNData", db, "DK", "", false, true);
        // The export finishes asynchronously, so the loop idles the main looper every 20 ms until
        // the broadcast arrives. After 20 s it gives up and lets the null check fail.
        long deadline = System.currentTimeMillis() + 20000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        assertNotNull("no export broadcast", result[0]);
        assertTrue(result[0].getBooleanExtra(EventNames.getExportCompleteSuccess_Extra(), false));
        assertTrue(result[0].getBooleanExtra(EventNames.getExportFromStart(), false));
        List<UploadServer.Upload> uploads = server.getUploads();
        // Exactly one upload is expected for one export.
        assertEquals(1, uploads.size());
        UploadServer.Upload upload = uploads.get(0);
        assertEquals("TNData", upload.fields.get("report"));
        assertEquals("DK", upload.fields.get("deployment"));
        assertEquals("device-1", upload.fields.get("deviceid"));
        // The hash field must equal the salt recomputed from the uploaded file, the deployment
        // "DK" and "device-1".
        assertEquals(TUUploadSaltGenerator.getSalt(upload.file, "DK", "device-1"), upload.hash);
        try (ZipFile zip = new ZipFile(upload.file)) {
            // The uploaded file must open as a zip and hold at least one entry.
            assertTrue(zip.size() > 0);
        }
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Connection"));
    }

    /** A JSON export reaches the server as the same text, UTF-8 encoded, accented letters included. */
    @Test
    public void exportJsonPostsUtf8() throws Exception {
        // A one-slot array lets the handler lambda hand the request body back to the test thread.
        final byte[][] body = new byte[1][];
        HttpServer json = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        json.createContext("/", exchange -> {
            body[0] = exchange.getRequestBody().readAllBytes();
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        json.start();
        try {
            // The é becomes two bytes in UTF-8, so any other encoding would make the decoded text
            // differ.
            String text = "{\"city\":\"Montr\u00e9al\"}";
            assertTrue(ExportJson.exportJson(RuntimeEnvironment.getApplication(),
                    "http://127.0.0.1:" + json.getAddress().getPort() + "/", text));
            assertEquals(text, new String(body[0], StandardCharsets.UTF_8));
        } finally {
            // Stopped in finally so the server goes away even when an assertion fails.
            json.stop(0);
        }
    }
}
