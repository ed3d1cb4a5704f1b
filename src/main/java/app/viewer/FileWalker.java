package app.viewer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FileWalker {
    // Returns the child of |parentDirectory| named |child|, or null if the name would leave the directory.
    public static File safeChild(File parentDirectory, String child) {
        // Rejects names like "../x". The canonical check below rejects "..": with parent /a/b it
        // resolves to /a, whose parent is not /a/b. A symlink resolving elsewhere is rejected too.
        if (child.indexOf(File.separatorChar) != -1) {
            return null;
        }
        File childFile = new File(parentDirectory, child);
        if (!childFile.getParentFile().equals(parentDirectory)) {
            return null;
        }
        try {
            return childFile.getCanonicalFile().getParent().equals(parentDirectory.getCanonicalPath())
                    ? childFile
                    : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static Visitor walk(File root, Visitor fileVisitor) {
        walkRecursive(root, Collections.emptyList(), fileVisitor);
        return fileVisitor;
    }

    private static void walkRecursive(File currentFile, List ancestors, Visitor visitor) {
        // Null means not a directory or not listable, so the path is visited as a file.
        File[] files = currentFile.listFiles();
        if (files == null) {
            visitor.visitFile(currentFile, ancestors);
            return;
        } else {
            // Make a list of the parent files for reusing especially in the case deep recursion.
            File[] newAncestorsArray = new File[ancestors.size() + 1];
            // One unmodifiable list per directory, shared by all its children; it ends with
            // currentFile.
            List newAncestors = Collections.unmodifiableList(Arrays.asList(newAncestorsArray));
            ancestors.toArray(newAncestorsArray);
            newAncestorsArray[newAncestorsArray.length - 1] = currentFile;

            // Check if any subdirectory should be visited in further or not.
            List entries = visitor.enterDirectory(currentFile, Arrays.asList(files), ancestors);
            if (entries != null) {
                for (Object entry : entries) {
                    walkRecursive((File) entry, newAncestors, visitor);
                }
            }

            // Called even when enterDirectory returned null.
            visitor.leaveDirectory(currentFile);
        }
    }

    public static abstract class SimpleVisitor implements Visitor {
        @Override
        public void visitFile(File file, List<File> ancestors) {
            // Do nothing by default.
        }

        @Override
        public List<File> enterDirectory(File directory, List<File> entries, List<File> ancestors) {
            // Dive in the directory by default.
            return entries;
        }

        @Override
        public void leaveDirectory(File directory) {
            // Do nothing by default.
        }
    }

    public interface Visitor {
        void visitFile(File file, List<File> ancestors);

        List<File> enterDirectory(File directory, List<File> entries, List<File> ancestors);

        void leaveDirectory(File directory);
    }
}
