/*
 * Holds the library's process-wide settings in static fields. activate stores the context, sets up
 * the licence folder, SDK info, network info and preferences, and then loads the access code.
 * setOptions records the stream type and reader mode for the library's classes to read. Until
 * activate runs, getContext returns null and the options read 0.
 */
package jp.co.ralbedor.android.vallerex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.util.SaveProperty;
import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import vallerex.core.SdkInfo;

/**
 * The DRM library's entry point: activation, options and what the library's classes read from it.
 */
public class ValleRexManager {
    private static final String VERSION = "1.0.0";

    /**
     * Set once, by the static block, when the class loads.
     */
    private static boolean useJni;
    /**
     * The application context from activate, null before it runs.
     */
    private static Context context;
    private static int streamType;
    private static int readerMode;

    static {
        // The capsule engine is native: without the library no file is taken for a capsule.
        try {
            System.loadLibrary("CypherGuardPdf");
            useJni = true;
        } catch (UnsatisfiedLinkError e) {
            useJni = false;
        }
    }

    /**
     * Sets up the library for the application context in CONFIG_APPLICATION_CONTEXT, then loads
     * the access code (CONFIG_ACCESS_CODE, CONFIG_SALT) with the licence file in the raw resource
     * CONFIG_URD_FILE_RESOURCE_ID. Returns 0 when both are accepted, else the error code; the
     * set-up stands either way.
     */
    public static int activate(Map<String, Object> param) {
        // Stored first, because readResource below reads it.
        context = (Context) param.get("CONFIG_APPLICATION_CONTEXT");
        FileManager.init(context);
        SdkInfo.initialize(context);
        MonitorData.setNetworkInfo();
        SaveProperty.initPreferences(context);

        // The resource id and salt are unboxed, so a missing entry for either throws
        // NullPointerException.
        byte[] licence = readResource((Integer) param.get("CONFIG_URD_FILE_RESOURCE_ID"));
        // The native result is returned unchanged: 0 when accepted, else an error code.
        return AccessCode.getInstance().load((String) param.get("CONFIG_ACCESS_CODE"),
                (Integer) param.get("CONFIG_SALT"), licence);
    }

    /**
     * Null when the resource cannot be read.
     */
    private static byte[] readResource(int id) {
        // try-with-resources closes the stream on every path.
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // An I/O error gives null, and that null is what load then receives as the licence.
            return null;
        }
    }

    /**
     * Both shorts are widened to int and stored with no range check.
     */
    public static void setOptions(short streamType, short readerMode) {
        ValleRexManager.streamType = streamType;
        ValleRexManager.readerMode = readerMode;
    }

    /**
     * Deletes every licence and device file the library keeps, the licence cache.
     */
    public static void clearLicenses(Context context) {
        // The folder manager is set up for this context first, so clearing does not depend on
        // activate having run.
        FileManager.init(context);
        FileManager.getInstance().deleteAll();
    }

    /**
     * False when the native library failed to load in the static block.
     */
    public static boolean isUseJni() {
        return useJni;
    }

    public static int getStreamType() {
        return streamType;
    }

    public static int getReaderMode() {
        return readerMode;
    }

    public static Context getContext() {
        return context;
    }

    public static String getVersion() {
        return VERSION;
    }
}
