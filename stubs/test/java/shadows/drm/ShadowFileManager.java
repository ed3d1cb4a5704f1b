package shadows.drm;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;

/**
 * Stand-in for the native file helpers of FileManager, with java.nio.file: the link from the old
 * licence folder to its new place, and the move of the old folder into the new one. Failures are
 * left unreported, as the native calls report none.
 */
@Implements(FileManager.class)
public class ShadowFileManager {
    /**
     * Puts a symbolic link with the relative target name at targetPath, when the folder linkPath
     * names exists and nothing is at targetPath yet.
     */
    @Implementation
    protected void createSymlink(String targetPath, String linkPath, String name) {
        Path link = Paths.get(targetPath);
        try {
            if (Files.isDirectory(Paths.get(linkPath)) && !Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(link, Paths.get(name));
            }
        } catch (IOException e) {
        }
    }

    /**
     * Renames srcPath to destPath; when destPath exists already, moves in what it lacks and
     * removes the rest of srcPath. A link at srcPath is left alone.
     */
    @Implementation
    protected void renameOrMergeDir(String srcPath, String destPath) {
        Path src = Paths.get(srcPath);
        Path dest = Paths.get(destPath);
        if (!Files.isDirectory(src, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            if (!Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectories(dest.getParent());
                Files.move(src, dest);
            } else {
                merge(src, dest);
            }
        } catch (IOException e) {
        }
    }

    private static void merge(Path src, Path dest) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(src)) {
            for (Path entry : entries) {
                Path target = dest.resolve(entry.getFileName());
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(entry, target);
                } else if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS) && Files.isDirectory(target)) {
                    merge(entry, target);
                } else {
                    Files.delete(entry);
                }
            }
        }
        Files.delete(src);
    }
}
