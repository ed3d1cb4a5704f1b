package jp.co.ralbedor.cypherguardpdf.android;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class LocalFileHandle {

    public static class BaseInfo implements Serializable {

        public void setContentName(String name) {

            // A null name is stored as "", so after any call getContentName is non-null. Before
            // the first call the field is still null.
            mContentName  = (name  == null) ? "" : name;
        }

        public void setItemType(int type) {

            mItemType  = type;
        }


        public final String    mPath;
        public final String    mName;
        public final long      mFileSize;

        public BaseInfo(String path, String name, long fileSize) {
            mPath     = path;
            mName     = name;
            mFileSize = fileSize;
        }

        public boolean hasUriInfo() {

            return mPath.startsWith("content://");
        }

        public boolean hasFileInfo() {

            return !hasUriInfo();
        }

        public String getContentName() {

            return mContentName;
        }

        public int getItemType() {

            return mItemType;
        }

        public boolean isCpd() {
        	// Case-sensitive suffix test on mName, so "A.CPD" is not counted.
        	if(mName.endsWith(".cpd")) {
        		return true;
        	}
        	return false;
        }

        public boolean isPdf() {
        	if(mName.endsWith(".pdf")) {
        		return true;
        	}
        	return false;
        }

        private String   mContentName;
        private int      mItemType;
    }

    public static class Builder {

        private final BaseInfo  info;

        private  File    file = null;
        private  Uri     uri  = null;


        public Builder(File file) {

            // Accepts only plain filesystem paths. Paths that begin with the "file:" or "content:"
            // schemes are rejected so they are never taken for files.
            if (file.getPath().startsWith("file:") || file.getPath().startsWith("content:")) {
                throw new IllegalArgumentException("Refuse except a file path in the UNIX root directory");
            }

            this.file = file;
            this.uri  = null;

            // Name and size come from the File. File.length() gives 0 for a missing file.
            info      = new BaseInfo(file.getPath(), file.getName(), file.length());
        }

        public Builder(Uri uri, String name, long fileSize) {

            this.file = null;
            this.uri = uri;

            info      = new BaseInfo(uri.toString(), name, fileSize);
        }

        public Builder(BaseInfo info) {

            // The given info is reused as it is, not copied.
            if (info.hasFileInfo()) {
                file      = new File(info.mPath);
                uri       = null;
                this.info = info;
            } else {
                file      = null;
                uri       = Uri.parse(info.mPath);
                this.info = info;
            }
        }

        public Builder withContentName(String name) {

            info.setContentName(name);
            return this;
        }

        public Builder withItemType(int type) {

            info.setItemType(type);
            return this;
        }

        public LocalFileHandle build() {

            return new LocalFileHandle(file, uri, info);
        }

    }

    public static Builder fromUri(Uri uri, String name, long fileSize) {
        return new Builder(uri, name, fileSize);
    }

    public static Builder fromFile(File file) {
        return new Builder(file);
    }

    public static Builder fromInfo(BaseInfo info) {

        return new Builder(info);
    }

    public static int TYPE_NONE = 0;
    public static int TYPE_FILE = 1;
    public static int TYPE_PDF  = 2;
    public static int TYPE_CPD  = 3;


    public boolean hasSamePath(LocalFileHandle other) {

        // Exact string comparison of paths. The same file reached through two different path
        // strings does not match.
        return getPath().equals(other.getPath());
    }

    public BaseInfo getInfo() {

        return info;
    }

    public String getDisplayName() {

        // Falls back to the file name when no content name is set (null) or it is empty.
        if (info.getContentName() == null || info.getContentName().isEmpty()) {
            return getName();
        } else {
            return info.getContentName();
        }
    }

    public File getFile() {

        return file;
    }

    public long getFileSize() {

        return info.mFileSize;
    }

    public int getItemType() {

        return info.mItemType;
    }

    public String getName() {

        return info.mName;
    }

    public String getContentName() {

        return info.getContentName();
    }

    public String getPath() {

        return info.mPath;
    }

    public Uri getUri() {

        return uri;
    }

    public boolean isCpd() {

        return info.isCpd();
    }

    public boolean hasFile() {

        return file != null;
    }

    /**
     * True when the handle lies outside the documents directory.
     */
    public boolean isExternal() {

        return ApplicationImpl.getRelativePath(this) == null;
    }

    public boolean isPdf() {

        return info.isPdf();
    }

    public boolean hasUri() {

        return uri != null;
    }

    public void setContentName(String name) {

        info.setContentName(name);
    }

    public void setItemType(int type) {

        // Writes the field directly, with the same effect as BaseInfo.setItemType.
        info.mItemType = type;
    }

    @Override
    public String toString() {

        return getPath();
    }

    final private File                 file;
    final private Uri                  uri;
    final private BaseInfo             info;


    /**
     * Package-private: code outside the package must go through the builders.
     */
    LocalFileHandle(File file, Uri uri, BaseInfo info) {
        this.file     = file;
        this.uri      = uri;
        this.info     = info;
    }

}
