/*
 * Stores per-file favorite state under the app's files directory. A serialized list of page
 * numbers goes in <fileId>.ser, and the last viewed page goes in <fileId>-lastpage as decimal
 * text. Both files live in favorites/<first two characters of fileId>/, which ensureDirectory
 * creates on demand for the methods that write or hand out the .ser file. Callers get the .ser
 * file from getSerFile and pass it to readPageNumbers and writePageNumbers, while the last-page
 * methods take the id directly. Streams are closed with Kotlin's closeFinally, which keeps a
 * primary failure and adds any close failure to it as suppressed.
 */
package app.viewer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

/** Store related to favorites.
 */
public final class FavoritesStore {

    private final Context appContext;

    public FavoritesStore(Context context) {
        appContext = context;
    }

    private File getFavoritesDirectory(String fileId) {
        File baseDirectory = appContext.getFilesDir();
        File favoritesDirectory = new File(baseDirectory, "favorites");
        /*
         * The files are grouped in subdirectories named by the first two
         * characters of the file id.
         */
        String firstLetters = fileId.substring(0, 2);
        return new File(favoritesDirectory, firstLetters);
    }

    private File ensureDirectory(String fileId) {
        File directory = getFavoritesDirectory(fileId);
        // Returns null only when the directory is missing and mkdirs fails; an existing directory
        // is reused.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    public File getSerFile(String fileId) {
        File directory = ensureDirectory(fileId);
        if (directory == null) {
            return null;
        }

        File serFile = new File(directory, fileId + ".ser");
        // There are three outcomes. An existing writable regular file is returned. Anything else
        // already at that path, such as a directory or a read-only file, gives null. Otherwise an
        // empty file is created and returned, or null is returned if creation throws.
        if (serFile.isFile() && serFile.canWrite()) {
            return serFile;
        } else if (serFile.exists()) {
            return null;
        } else {
            try {
                serFile.createNewFile();
                return serFile;
            } catch (IOException e) {
                return null;
            }
        }
    }

    public void deleteLastPage(String fileId) {
        File directory = getFavoritesDirectory(fileId);
        File lastPageFile = new File(directory, fileId + "-lastpage");
        // canWrite is false for a missing file, so an absent last-page entry is ignored. The
        // directory is not created here.
        if (lastPageFile.canWrite()) {
            lastPageFile.delete();
        }
    }

    public List readPageNumbers(File serFile) throws IOException, ClassNotFoundException {
        ObjectInputStream inputStream =
                new ObjectInputStream(new BufferedInputStream(new FileInputStream(serFile)));
        {
            Throwable closeStreamException = null;
            try {
                // The stored object is returned as a raw List without checking its element type.
                return TypeUtils.identity(inputStream.readObject());
            } catch (Throwable e) {
                closeStreamException = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(inputStream, closeStreamException);
            }
        }
    }

    public Integer readLastPage(String fileId) throws IOException {
        File directory = getFavoritesDirectory(fileId);
        File lastPageFile = new File(directory, fileId + "-lastpage");
        if (!lastPageFile.isFile()) {
            return null;
        }

        InputStreamReader reader = new InputStreamReader(new FileInputStream(lastPageFile));
        {
            Throwable closeStreamException = null;
            try {
                String content = TextStreamsKt.readText(reader);
                // Parses the whole content as base 10 with no trimming. "12" gives 12, but "12"
                // followed by a newline gives null, as does non-numeric text or a missing file.
                return StringsKt.toIntOrNull(content, 10);
            } catch (Throwable e) {
                closeStreamException = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(reader, closeStreamException);
            }
        }
    }

    public void writePageNumbers(File serFile, List pageNumbers) throws IOException {
        /*
         * Write to a temporary file first and then move it onto the store
         * file; the temporary file is removed in any case.
         */
        File tempFile = File.createTempFile("favorites-" + serFile.getName(), ".tmp",
                appContext.getCacheDir());
        try {
            ObjectOutputStream output =
                    new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            {
                Throwable closeStreamException = null;
                try {
                    output.writeObject(pageNumbers);
                } catch (Throwable e) {
                    closeStreamException = e;
                    throw e;
                } finally {
                    CloseableKt.closeFinally(output, closeStreamException);
                }
            }

            // The rename result is not checked. After a successful rename the temp path no longer
            // exists, so the delete in finally only removes a leftover temp file.
            tempFile.renameTo(serFile);
        } finally {
            tempFile.delete();
        }
    }

    public void writeLastPage(String fileId, int pageNumber) throws IOException {
        File directory = ensureDirectory(fileId);
        if (directory == null) {
            throw new IOException("Fail to create directory. [fileId: " + fileId + "]");
        }
        File lastPageFile = new File(directory, fileId + "-lastpage");

        // Overwrites the file with just the digits and no newline, which is the form readLastPage
        // parses back.
        Writer writer = new OutputStreamWriter(new FileOutputStream(lastPageFile));
        {
            Throwable closeStreamException = null;
            try {
                writer.write(String.valueOf(pageNumber));
            } catch (Throwable e) {
                closeStreamException = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(writer, closeStreamException);
            }
        }
    }
}
