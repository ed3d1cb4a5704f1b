package shadows.drm;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jp.co.ralbedor.android.vallerex.FileHandle;
import jp.co.ralbedor.android.vallerex.ValleRexManager;

/**
 * Stand-in for the native capsule engine's file reading (the maker's capsule and package formats
 * cannot be had). The stand-in reads capsules and packages in a plain form of its own, a UTF-8 text
 * file:
 * <pre>
 * CPD STAND-IN CAPSULE          (or CPD STAND-IN PACKAGE)
 * footer=&lt;footer flags, decimal&gt;   (a package: those of its capsule)
 * service=&lt;service id&gt;
 * content=&lt;content id, decimal&gt;
 * commodity=&lt;commodity id, decimal&gt;
 * name=&lt;content name&gt;
 * info.&lt;id&gt;=&lt;service info string&gt;   (info.22 is the title)
 * page=&lt;storage file name&gt;       (a package: one line per page, in storage order)
 * </pre>
 * Loaded files are held by handle, as the native engine holds them by pointer. Whatever needs the
 * maker's keys (file info, licences, passwords, content readers) fails with {@link #FAILED}.
 */
public class StandInFile {
    /** The code the callers report for a capsule that cannot be opened. */
    public static final int FAILED = 10001;

    private static final Map<Long, StandInFile> loaded = new ConcurrentHashMap<Long, StandInFile>();
    private static final AtomicLong lastHandle = new AtomicLong();

    final String kind;
    final String fileName;
    final Map<String, String> values = new HashMap<String, String>();
    final Map<Integer, String> infoStrings = new HashMap<Integer, String>();
    final List<String> pages = new ArrayList<String>();

    private StandInFile(String kind, String fileName) {
        this.kind = kind;
        this.fileName = fileName;
    }

    /**
     * The file in plain form, or null when it cannot be read or is in no plain form.
     */
    static StandInFile read(FileHandle handle) {
        String path = handle.getPath();
        try (InputStream in = path.startsWith("content:") || path.startsWith("file:")
                ? ValleRexManager.getContext().getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path);
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String first = reader.readLine();
            if (first == null || !first.startsWith("CPD STAND-IN ")) {
                return null;
            }
            StandInFile file = new StandInFile(first.substring("CPD STAND-IN ".length()),
                    path.substring(path.lastIndexOf('/') + 1));
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                if (key.equals("page")) {
                    file.pages.add(value);
                } else if (key.startsWith("info.")) {
                    file.infoStrings.put(Integer.valueOf(key.substring("info.".length())), value);
                } else {
                    file.values.put(key, value);
                }
            }
            return file;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    static boolean isKind(FileHandle handle, String kind) {
        StandInFile file = read(handle);
        return file != null && file.kind.equals(kind);
    }

    /**
     * Loads a file of the given kind and returns its handle; 0 when it is not one.
     */
    static long load(FileHandle handle, String kind) {
        StandInFile file = read(handle);
        if (file == null || !file.kind.equals(kind)) {
            return 0;
        }
        long id = lastHandle.incrementAndGet();
        loaded.put(id, file);
        return id;
    }

    static StandInFile get(long handle) {
        return loaded.get(handle);
    }

    static void unload(long handle) {
        loaded.remove(handle);
    }

    /**
     * A decimal value, 0 when absent.
     */
    long number(String key) {
        String value = values.get(key);
        return value == null ? 0 : Long.parseLong(value.trim());
    }
}
