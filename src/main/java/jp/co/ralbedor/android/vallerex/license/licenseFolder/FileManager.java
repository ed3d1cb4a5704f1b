/*
 * Keeps a folder tree of license-related files under one base folder, and reads, writes, copies,
 * lists and deletes files in it. init must run once with a Context before any other use, because
 * every path is built from the static basePath that it sets. When the context has
 * getNoBackupFilesDir, the tree is moved there by native code and the old location under
 * getFilesDir becomes a relative symbolic link to it. Each public file method turns a FileType
 * plus service and content ids into a folder through getTypePath, then appends the file name.
 * Write and copy failures come out as ValleRexException with a code that buildError picks from the
 * FileType ordinal, while readFile returns null instead.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import vallerex.support.ReflectionUtils;

import logging.Logger;

import lombok.SneakyThrows;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import vallerex.core.ValleRexException;
import storage.FileType;
import jp.co.ralbedor.android.vallerex.ValleRexManager;

public class FileManager {
    /**
     * Created eagerly and returned by getInstance; the state that every path depends on is the
     * static basePath, not instance fields.
     */
    private static FileManager instance = new FileManager();
    /**
     * Root folder with a trailing slash. It stays null until init runs, so every path-building
     * method needs init first.
     */
    private static String basePath = null;

    private FileManager() {
        super();
    }

    /**
     * フォルダー ツリー情報セットアップ。<br>
     * @param context : Application 固有　フォルダーを提供する。
     */
    public static void init(Context context) {
        // Only the first call with a non-null context does anything; later calls keep the existing
        // basePath.
        if (basePath == null && context != null) {
            // Falls back to the folder directly under getFilesDir when migration does not happen:
            // no getNoBackupFilesDir, a failed reflective call, or both locations resolving to the
            // same path.
            if (!instance.migrateToNoBackupDir(context)) {
                basePath = context.getFilesDir().getPath() + "/.Cypher License Information LT/";
            }
            // Clears the license folder out of a sibling folder named ckup under getFilesDir, then
            // removes ckup itself if nothing else is left in it.
            removeEmptyDir(new File(context.getFilesDir(), "ckup"));

            Logger.debug("FileManager", "setFilePath:" + basePath);
        }
    }

    private static void removeEmptyDir(File filesDir)
    {
        removeRecursively(new File(filesDir, ".Cypher License Information LT"));

        // listFiles returns null for a missing or unreadable folder, so only an existing, empty
        // folder is deleted.
        File[] files = filesDir.listFiles();
        if (files != null && files.length == 0) {
            filesDir.delete();
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory; a plain file has
     * null listFiles and is deleted directly.
     */
    private static void removeRecursively(File file)
    {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                removeRecursively(f);
            }
        }
        file.delete();
    }

    private boolean migrateToNoBackupDir(Context context)
    {
        // Looked up by reflection so this also runs where Context has no getNoBackupFilesDir; null
        // keeps the old location in use.
        Method method =  ReflectionUtils.findMethod(context.getClass(), "getNoBackupFilesDir");
        if (method == null) {
            return false;
        }
        File noBackupFilesDir;
        try {
            noBackupFilesDir = (File)method.invoke(context);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        File sourceFile = new File(context.getFilesDir(), ".Cypher License Information LT");
        File destFile = new File(noBackupFilesDir, ".Cypher License Information LT");
        // With equal paths there is nothing to move or link; returning false lets init set
        // basePath to the folder under getFilesDir, which is then the same folder.
        if (sourceFile.getAbsolutePath().equals(destFile.getAbsolutePath())) {
            return false;
        }
        // basePath is switched to the new location before the native move and link run, so later
        // calls use it whatever those calls do.
        basePath = destFile.getPath() + "/";

        renameOrMergeDir(sourceFile.getPath(), destFile.getPath());
        linkDirectory(sourceFile, destFile);
        return true;
    }

    private native void createSymlink(String targetPath, String linkPath, String name);

    private native void renameOrMergeDir(String srcPath, String destPath);

    /**
     * Builds a link target relative to the source's parent: one ../ per source-parent segment past
     * the common prefix, then the destination-parent segments past it, then the folder name.
     * Example: /data/user/0/pkg/files against /data/user/0/pkg/no_backup share five parts ("",
     * data, user, 0, pkg), giving ../no_backup/ plus the folder name.
     */
    private void linkDirectory(File sourceFile, File destFile)
    {
        String[] sParts = sourceFile.getParentFile().getAbsolutePath().split("/");
        String[] dParts = destFile.getParentFile().getAbsolutePath().split("/");
        int commonLength = 0;
        int len = Math.min(sParts.length, dParts.length);
        // Counts leading segments that match; for absolute paths the empty first segment from the
        // leading slash always matches.
        for (int i = 0; i < len; i++) {
            if (!sParts[i].equals(dParts[i])) {
                break;
            }
            commonLength++;
        }

        StringBuilder newPathBuilder = new StringBuilder();
        for (int i = commonLength; i < sParts.length; i++) {
            newPathBuilder.append("../");
        }
        for (int i = commonLength; i < dParts.length; i++) {
            newPathBuilder.append(dParts[i]);
            newPathBuilder.append("/");
        }
        newPathBuilder.append(".Cypher License Information LT");

        createSymlink(sourceFile.getPath(), destFile.getPath(), newPathBuilder.toString());
    }

    /**
     * インスタンス取得
     * @return インスタンス
     */
    public static FileManager getInstance(){
        return instance;
    }

    /**
     * ベースパス取得
     * @return ベースパス
     */
    private StringBuffer getBasePath(){
        // Returns a new buffer each time, so callers can append to it without changing basePath.
        return new StringBuffer(basePath);
    }

    /**
     * 32桁の UUID をハイフン区切りの形式に変換する
     * @param data
     * @return 変換後の文字列
     */
    private String formatUuid(String data){
        // Hyphenates a 32-character id into 8-4-4-4-12 groups, e.g.
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef. Ids of 36
        // or any other length pass through unchanged, and a null id throws on length().
        String ret = null;

        if(data.length() == 36){
            ret = data;
        }else if(data.length() == 32){
            ret = new StringBuffer()
            .append(data.substring(0, 8))
            .append("-")
            .append(data.substring(8, 12))
            .append("-")
            .append(data.substring(12, 16))
            .append("-")
            .append(data.substring(16, 20))
            .append("-")
            .append(data.substring(20, 32))
            .toString();
        }else{
            ret = data;
        }

        return ret;
    }

    /**
     * ContentId を "C" + 16進8桁 のフォルダ名に変換する
     * @param contentId
     * @return フォルダ名
     */
    private String formatContentId(String contentId){
        // Parses a decimal id and writes it as at least eight upper-case hex digits after C, e.g.
        // 255 gives C000000FF. A null or non-numeric id throws NumberFormatException, so types
        // that reach this method need a numeric contentId.
        long longId = Long.parseLong(contentId);

        return "C" + String.format("%08X", longId);
    }

    /**
     * Service_Idフォルダの絶対パスを取得する
     * @param serviceId
     * @return パス
     */
    private String getServicePath(String serviceId){
        // Yields basePath + Services/<formatted service id>/; the content, device and policy
        // folders all sit below it.
        return getBasePath()
        .append("Services")
        .append("/")
        .append(formatUuid(serviceId))
        .append("/")

        .toString();
    }

    /**
     * Content_Idフォルダの絶対パスを取得する
     * @param serviceId
     * @param contentsId
     * @return　パス
     */
    private String getContentsPath(String serviceId, String contentsId){
        // Yields Services/<service id>/Contents/C<hex id>/ under basePath.
        return getServicePath(serviceId)
        .concat("Contents")
        .concat("/")
        .concat(formatContentId(contentsId))
        .concat("/")

        .toString();
    }


    /**
     * Deviceフォルダの絶対パスを取得する
     * @param serviceId
     * @return　パス
     */
    private String getDevicesPath(String serviceId){
        return getServicePath(serviceId)
        .concat("Devices")
        .concat("/")

        .toString();
    }

    /**
     * Policiesフォルダの絶対パスを取得する
     * @param serviceId
     * @return　パス
     */
    private String getPoliciesPath(String serviceId){
        return getServicePath(serviceId)
        .concat("Policies")
        .concat("/")
        .toString();
    }

    /**
     * ファイル種別に応じたフォルダのパスを取得する。
     * @param fileType
     * @return 適切な項目のパス
     */
    private StringBuffer getTypePath(String serviceId ,String contentId,FileType fileType) {
        StringBuffer sb = new StringBuffer();

        // Service, HIF and HUK files share the service folder, and content and license files share
        // the content folder, so only those two types read contentId. A type with no case leaves
        // the buffer empty, so the path is just the file name.
        switch (fileType) {
        case SERVICE_FILE:
        case HIF_FILE:
        case HUK_FILE:
            sb.append(getServicePath(serviceId));
        break;

        case CONTENT_FILE:
            sb.append(getContentsPath(serviceId, contentId));
            break;

        case LICENSE_FILE:
            sb.append(getContentsPath(serviceId, contentId));
            break;

        case ANDROID_DEVICE_FILE:
        case APPDEFINED_DEVICE_FILE:
            sb.append(getDevicesPath(serviceId));
            break;

        case POLICY_FILE:
            sb.append(getPoliciesPath(serviceId));
            break;
        }

        return sb;
    }

    /**
     * 各種ファイルを作成する。下位フォルダが存在しない場合は作成する。
     * @param fileName
     * @param byteData
     * @param fileType
     * @param firstFlg
     * @return　ファイル作成結果
     */
    @SneakyThrows
    public boolean writeFile(String fileName, byte[] byteData ,String serviceId ,String contentId, FileType fileType,boolean firstFlg) {
        // Returns true or throws; no path returns false. @SneakyThrows lets ValleRexException
        // leave without a throws clause.
        boolean ret = false;

        // The folder is taken before the name is appended, because path.append changes the same
        // buffer; folder and targetFile differ only by fileName.
        StringBuffer path = getTypePath(serviceId, contentId, fileType);
        File folder = new File(path.toString());
        File targetFile = new File(path.append(fileName).toString());

        FileOutputStream fos = null;
        try {
            // An existing file is overwritten in place; the folders and the file are created only
            // when missing.
            if(!targetFile.exists()){
                if(!folder.exists()){
                    // After a new mkdirs, and only when getNoBackupFilesDir exists and basePath
                    // exists, the link from the old getFilesDir location to basePath is created
                    // again.
                    if (folder.mkdirs()) {
                        Context context = ValleRexManager.getContext();

                        //context.getNoBackupFilesDir()が使用可能な場合のみシンボリックリンクを作成する。
                        if(ReflectionUtils.findMethod(context.getClass(), "getNoBackupFilesDir")!=null) {
                            File newDir = new File(basePath);
                            if(newDir.exists()){
                                //旧ディレクトリから新しいディレクトリへシンボリックリンクを作成する。
                                linkDirectory(new File(context.getFilesDir().getPath()+"/.Cypher License Information LT"),newDir);
                            }
                        }
                    }else{
                        // A failed mkdirs or createNewFile throws a plain Exception, which the
                        // last catch turns into a write-error ValleRexException.
                        throw new Exception();
                    }
                }
                if (!targetFile.createNewFile()) {
                    throw new Exception();
                }
            }
            fos = new FileOutputStream(targetFile);

            if(!targetFile.canWrite()){
                Logger.debug("File can not write" , targetFile.getPath());
                throw new Exception();
            }
            fos.write(byteData);
            // fos stays non-null, so finally closes it a second time; closing an already closed
            // FileOutputStream has no effect.
            fos.close();

        } catch (SecurityException e) {
            // 以下の例外は無視して処理を続行する
        } catch (IllegalArgumentException e) {
        } catch (NoSuchMethodException e) {
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (FileNotFoundException e) {
            // Every failure other than the ignored reflection and argument exceptions becomes a
            // write-error ValleRexException for this file type. It keeps the original stack
            // trace.
            ValleRexException ex = buildError(fileType, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } catch (IOException e) {
            ValleRexException ex = buildError(fileType, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } catch (Exception e) {
            ValleRexException ex = buildError(fileType, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // A close failure also becomes a write error, and it replaces any exception
                    // already leaving the try block.
                    ValleRexException ex = buildError(fileType, true, false);
                    ex.setStackTrace(e.getStackTrace());
                    throw ex;
                }
            }
        }

        // Also reached after one of the ignored exceptions is caught, so those cases return true
        // and log success.
        ret = true;
        Logger.debug("File Create",
                String.format("Success : %s", targetFile.getPath()));

        return ret;
    }

    /**
     * ファイルの読み込み。
     *
     * @param fileName
     * @param fileType
     * @return byte[]
     */
    public byte[] readFile(String fileName, String serviceId,
            String contentId, FileType fileType) {
        // Local Parametr
        byte[] readByte;

        // File
        StringBuffer path = getTypePath(serviceId, contentId, fileType);
        // path now ends with fileName, so the stream below opens the same file as targetFile.
        File targetFile = new File(path.append(fileName).toString());
        FileInputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            // ReadByte Size
            readByte = new byte[(int) targetFile.length()];

            // Target ReadFile
            in = new FileInputStream(path.toString());

            // ReturnByte
            out = new ByteArrayOutputStream();

            // Read File
            int size;
            // The buffer is sized to the file length, so one read normally takes the whole file
            // and the loop copies any later chunks. For an empty file the buffer has length 0,
            // read returns 0 and the result is an empty array.
            while ((size = in.read(readByte)) > 0) {
                out.write(readByte, 0, size);
            }
            in.close();
            out.close();

            // ByteArrayOutputStream.toByteArray still works after close.
            return out.toByteArray();

        } catch (Exception e) {

            // リソースの解放

            try {
                if(in != null){
                    in.close();
                }
                if(out != null){
                    out.close();
                }
            } catch (Exception ex) {

            }

            // Built only to put a read error code into the debug log; it is not thrown, so callers
            // get null for a missing or unreadable file.
            ValleRexException ex = buildError(fileType, false, true);
            Logger.debug("readFile error",
                    path.toString()+" ErrorCode : "+ex.getErrorCode());

            e.printStackTrace();

            return null;
        }
    }

    /**
     * データを指定のpathにコピーする。
     * @param sourceFileName
     * @param destFileName
     * @param fileType
     */
    @SneakyThrows
    public void copyFile(String sourceFileName ,String destFileName,
            String serviceId ,String contentId, FileType fileType) {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        // Only IOException is converted; other exceptions, such as NumberFormatException from a
        // non-numeric contentId, pass out unchanged.
        try {
            // Two buffers are needed because append changes a buffer in place; source and
            // destination always share one folder.
            StringBuffer path  = getTypePath(serviceId, contentId, fileType);
            StringBuffer cPath = getTypePath(serviceId, contentId, fileType);

            File sourceFile = new File(path.append(sourceFileName).toString());
            File destFile = new File(cPath.append(destFileName).toString());


            fromChannel = new FileInputStream(sourceFile).getChannel();
            // Creates or truncates the destination; the folder must already exist.
            toChannel = new FileOutputStream(destFile).getChannel();
            // Copies from position 0 for the whole source size in a single call.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);

        } catch (IOException e) {
            ValleRexException ex = buildError(fileType, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } finally {
            try {

                if(fromChannel != null){
                    fromChannel.close();
                }

                if(toChannel != null){
                    toChannel.close();
                }

            } catch (IOException e) {
                ValleRexException ex = buildError(fileType, true, false);
                ex.setStackTrace(e.getStackTrace());
                throw ex;
            }

        }
    }

    /**
     * 引数に目的ファイル名を指定することで、ファイルの存在確認をする
     * @param fileName
     * @param fileType
     * @return
     */
    public boolean fileExists(String fileName,String serviceId ,String contentId, FileType fileType) {
        StringBuffer path = getTypePath(serviceId, contentId, fileType);
        File targetFile = new File(path.append(fileName).toString());

        // Also true when a directory has that name.
        return targetFile.exists();
    }

    /**
     * 指定されたFileを削除する
     * @param fileName
     * @param fileType
     * @return
     */
    public boolean deleteFile(String fileName,String serviceId,String contentId ,FileType fileType) {
        StringBuffer path = getTypePath(serviceId, contentId, fileType);
        File targetFile = new File(path.append(fileName).toString());

        return deleteFileOrDirectory(targetFile);
    }

    /**
     * ファイルまたはフォルダ削除
     * @param targetFile
     * @return
     */
    private boolean deleteFileOrDirectory(File targetFile){
        boolean ret = false;

        // A missing target gives false; otherwise the result is only that of the final delete of
        // the target itself, and results for children are ignored.
        if (!targetFile.exists()) {
            Logger.debug("Delete File",
                    "File No Exists : "+targetFile.getPath());
            return ret;
        }

        if (targetFile.isFile()) {
            // The log line is written before delete runs, whatever its result.
            Logger.debug("Delete File",
                    "SUCCESS : "+targetFile.getPath());
            ret = targetFile.delete();
        } else if (targetFile.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory.
            for (File f : targetFile.listFiles()) {
                deleteFileOrDirectory(f);
            }

            Logger.debug("Delete Directory",
                    "SUCCESS : "+targetFile.getPath());
            ret = targetFile.delete();
        }
        return ret;
    }

    /**
     * 全内容削除
     * @return
     */
    public boolean deleteAll(){
        boolean ret = false;
        File file;
        // Needs init to have set basePath; an empty base path gives false without deleting
        // anything.
        String _basePath = getBasePath().toString();

        if (_basePath.isEmpty()) {
            return ret;
        }

        file = new File(_basePath);
        ret = deleteFileOrDirectory(file);

        //filesDir 直下の旧ディレクトリも削除するようにする
        File oldDir = new File(ValleRexManager.getContext().getFilesDir(), ".Cypher License Information LT");

        // A single delete removes the symbolic link left by migration or an empty folder, but not
        // a folder that still has contents.
        oldDir.delete();

        // Success means both paths are gone, whatever the delete calls returned; when basePath is
        // the old location itself, both checks look at the same path.
        ret = !file.exists() && !oldDir.exists();

        return ret;
    }

    /**
     * 有効な内容がフォルダ内に保存されているかを調べる
     * @param folderName
     * @param fileType
     * @return
     */
    public boolean isValidFolder(String folderName,String serviceId,String contentId ,FileType fileType){
        boolean ret = false;

        // folderName only has to exist inside the type folder, while the size check runs over
        // every entry of the type folder.
        StringBuffer path = getTypePath(serviceId, contentId, fileType);
        File targetFolder = new File(path.toString());
        if(!targetFolder.exists()){
            return ret;
        }
        File folder = new File(targetFolder, folderName);
        if(!folder.exists()){
            return ret;
        }
        File[] files = targetFolder.listFiles();
        if (files == null) {
            return ret;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are not checked; assert only fires when assertions are enabled.
                assert(false);
            }
            else {
                // ファイル サイズ確認
                if (0 == file.length()) {
                    // ファイル サイズ異常
                    removeRecursively(targetFolder); //フォルダーを削除
                    // A single empty file removes the whole type folder, with all its other files,
                    // and the result is false.
                    return ret;
                }
            }
        }
        ret = true;
        return ret;
    }

    /**
     * フォルダ内に保存されている DeviceID　一覧を取得する。
     * @return
     */
    public List listDeviceFiles(String serviceId){
        List fileNameList = new ArrayList();
        String tmpPath = getDevicesPath(serviceId);
        File tmpFile = new File(tmpPath);
        File[] fileList = tmpFile.listFiles();
        // Collects names of plain files only. A missing, unreadable or empty folder gives null,
        // but a folder holding only subfolders gives an empty list.
        if(fileList != null && 1 <= fileList.length){
            for(int i=0; i<fileList.length;i++){
                if(fileList[i].isFile()){
                    fileNameList.add(fileList[i].getName());
                }
            }
            return fileNameList;
        }

        return null;
    }

    /**
     * Content_Idフォルダ内に保存されているファイル名　一覧を取得する。
     * @param serviceId
     * @return
     */
    public List listContentFiles(String serviceId,String contentId){
        List fileNameList = new ArrayList();

        String tmpPath = getContentsPath(serviceId, contentId);
        File tmpFile = new File(tmpPath);
        File[] fileList = tmpFile.listFiles();
        // Same rules as listDeviceFiles, for the content folder; contentId must be a decimal
        // number.
        if(fileList != null && 1 <= fileList.length){
            for(int i=0; i<fileList.length;i++){
                if(fileList[i].isFile()){
                    fileNameList.add(fileList[i].getName());
                }
            }
            return fileNameList;
        }

        return null;
    }

    /**
     * error code設定のための関数である。
     * @param fileType
     * @param isWrite
     * @param isRead
     * @return
     */
    private ValleRexException buildError(FileType fileType, boolean isWrite, boolean isRead)
    {
        ValleRexException ex = new ValleRexException();
        int errorCode = 0;

        // ファイル種別の定義順でエラーコードを決める
        switch (fileType.ordinal()) {
        case 0:
            if (isWrite) {
                errorCode = 1207;
            } else if (isRead) {
                errorCode = 1208;
            }
            break;

        case 1:
            if (isWrite) {
                errorCode = 1220;
            } else if (isRead) {
                errorCode = 1221;
            }
            break;

        case 2:
            if (isWrite) {
                errorCode = 1214;
            } else if (isRead) {
                errorCode = 1215;
            }
            break;

        case 3:
            if (isWrite) {
                errorCode = 1226;
            } else if (isRead) {
                errorCode = 1228;
            }
            break;

        case 6:
        case 7:
            if (isWrite) {
                errorCode = 1400;
            } else if (isRead) {
                errorCode = 1401;
            }
            break;
        }
        ex.setErrorCode(errorCode);
        return ex;
    }


} // File Manager
