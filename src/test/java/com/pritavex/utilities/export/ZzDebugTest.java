package com.pritavex.utilities.export;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.pritavex.standin.UploadServer;
import com.pritavex.utilities.deviceinformation.DeviceIdStore;
import com.pritavex.utilities.dsc.CPPSharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZzDebugTest {
    @Test
    public void dbg() throws Exception {
        UploadServer server = new UploadServer(0, Files.createTempDirectory("uploads").toFile());
        Context context = RuntimeEnvironment.getApplication();
        new CPPSharedPreferences(context).putLatestConfiguration("tut",
                "{\"tutExportLogServerUrl\":\"http://127.0.0.1:" + server.getPort() + "/upload.php\"}");
        DeviceIdStore.storeDeviceId(context, "device-1");
        SQLiteDatabase db = context.openOrCreateDatabase("TNData", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE Connection (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT)");
        ContentValues values = new ContentValues();
        values.put("type", "x");
        db.insert("Connection", null, values);
        System.err.println("DBG dbpath " + context.getDatabasePath("TNData") + " " + context.getDatabasePath("TNData").isFile());
        System.err.println("DBG url " + com.pritavex.utilities.dsc.TUUpdaterFactory.getATuUpdater(context).getLatestExportLogServerUrl());
        System.err.println("DBG " + com.pritavex.utilities.TUUtilityFunctions.archiveExistingDBFile(context, "TNData"));
        System.err.println("DBG files " + Arrays.toString(context.getFilesDir().list()));
        android.os.Bundle b = ExportDb.exportDatabaseFiles(context, "TNData", db, "DK", "", false);
        System.err.println("DBG bundle " + b + " uploads " + server.getUploads().size());
        server.stop();
    }
}
