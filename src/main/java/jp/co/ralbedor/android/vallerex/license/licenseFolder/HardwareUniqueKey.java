/*
 * Wraps a native key that is used when reading license tokens. loadKey finds or creates a per-key
 * file through FileManager, then opens it in native code. It keeps the resulting native handle,
 * and isLoaded reports it until unload or finalize releases it. If the file is missing, the
 * supplied device ID must first match one of the identifiers from AndroidIdLicense, and the
 * match's type code is passed to native code to build the file. Each failure is reported to
 * MonitorManager with its code and then thrown as a ValleRexException with the same code.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import vallerex.core.ValleRexException;
import storage.FileType;
import vallerex.support.AndroidIdLicense;
import vallerex.support.MessageBundle;

import java.io.UnsupportedEncodingException;

import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;

/**
 * ライセンスTokenを読み込む際に使用するHUKのラッパークラス。
 */
public class HardwareUniqueKey {

    /**
     * Native handle set by readHUKFileJni; 0 means nothing is loaded, and isLoaded and unload rely
     * on that convention.
     */
    private long handle;
    private String keyName;
    /**
     * Tag and file type shared by every FileManager call in this class, so the existence check,
     * write and read all address the same file named by keyName.
     */
    private final FileType fileType = FileType.HUK_FILE;
    private final String fileTag = "HUK";

    /**
     * コンストラクタ
     * 
     * @param keyName
     *            キー名
     */
    public HardwareUniqueKey(String keyName) {
        this.keyName = keyName;
        this.handle = 0L;
    }

    /**
     * 合致するデバイス固有IDが存在するかの確認
     * 
     * @param devId
     *            デバイス固有ID
     * @return 合致したID情報。存在しない場合はnull
     */
    private DeviceIdentifier findMatchingIdentifier(String devId) {
        // Tries ANDROID_ID, then SERIAL_NUMBER, then MAC_ADRESS, and returns the first identifier
        // whose value equals devId exactly. For example, if the serial number and the MAC address
        // both equal devId, the SERIAL_NUMBER entry is returned. A null devId never matches,
        // because equals(null) is false.
        DeviceIdentifier deviceId;
        deviceId = AndroidIdLicense.getLicense(DeviceIdentifier.IdType.ANDROID_ID);
        if (deviceId != null && deviceId.getValue() != null && deviceId.getValue().equals(devId)) {
            return deviceId;
        }

        deviceId = AndroidIdLicense.getLicense(DeviceIdentifier.IdType.SERIAL_NUMBER);
        if (deviceId != null && deviceId.getValue() != null && deviceId.getValue().equals(devId)) {
            return deviceId;
        }

        deviceId = AndroidIdLicense.getLicense(DeviceIdentifier.IdType.MAC_ADRESS);
        if (deviceId != null && deviceId.getValue() != null && deviceId.getValue().equals(devId)) {
            return deviceId;
        }

        return null;
    }

    private native int readHUKFileJni(byte[] keyBytes, byte[] file, String devId, long[] handle,
            MonitorData data);

    private native void unloadJni(long handle);

    private native int createHUKFileJni(byte[] keyBytes, String devId, int idType,
            byte[][] newHUKfile, MonitorData data);

    private native int getUniqueKeyJni(long handle, String devId);

    /**
     * ライセンスTokenの復号鍵が保持されているかどうかを返す。
     * 
     * @return 復号鍵が読み込まれている場合は、true
     */
    public boolean isLoaded() {
        // True only between a successful loadKey and the next unload.
        return (handle != 0);
    }

    /**
     * ライセンスTokenの復号鍵を開放する。
     */
    public void unload() {
        unloadJni(handle);
        // Resetting to 0 makes isLoaded false; finalize later passes this 0 to unloadJni.
        handle = 0L;
    }

    /**
     * 復号鍵を読み込む処理を行う。<br>
     * 
     * @param devId
     *            デバイス固有ID
     * @throws ValleRexException
     *             <ul>
     *             <li>復号鍵生成用の情報の読み込みに失敗した場合</li>
     *             <li>復号鍵の読み込みに失敗した場合</li>
     *             </ul>
     */
    public void loadKey(String devId) throws ValleRexException {

        FileManager fm = FileManager.getInstance();
        long[] lhandle = new long[1];
        byte[] newHUKfile = null;
        MonitorData md = new MonitorData();

        byte[] keyBytes;
        try {
            // The key name is handed to native code as UTF-8 bytes; an encoding failure becomes
            // error 200.
            keyBytes = keyName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ValleRexException(200,
                    MessageBundle.getMessage("LI_INTERNAL_ERROR"));
        }

        // Creation runs only when no file exists yet; an existing file is read as is, without
        // checking devId against AndroidIdLicense.
        if (!fm.fileExists(fileTag, keyName, null, fileType)) {
            DeviceIdentifier devID = findMatchingIdentifier(devId);
            if (devID == null || devID.getValue() == null) {
                // 合致するデバイス固有IDが存在しない
                MonitorManager.sendError(1231, md);
                throw new ValleRexException(1231,
                        MessageBundle.getMessage("LI_FILE_LICENSE_BROKEN"));
            }

            // One-element array used as an out parameter, so native code can return a newly
            // allocated byte array.
            byte[][] newHUKfileArrayPtr = new byte[1][];

            if (createHUKFileJni(keyBytes, devId, devID.getType().getValue(),
                    newHUKfileArrayPtr, md) != 0) {
                MonitorManager.sendError(1300, md);
                throw new ValleRexException(1300,
                        MessageBundle.getMessage("LI_DEVICE_INFO_CREATION_FAILED"));

            } else {
                newHUKfile = newHUKfileArrayPtr[0];
                // The file is written only after native creation returns 0, so a failed creation
                // leaves no file behind and the next call retries.
                fm.writeFile(fileTag, newHUKfile, keyName, null, fileType, false);
            }
        }

        // Bytes just created are used directly, which avoids re-reading the file that was just
        // written; otherwise the stored file is read.
        if (readHUKFileJni(keyBytes, (newHUKfile != null) ? newHUKfile : fm.readFile(fileTag,
                keyName, null, fileType), devId, lhandle, md) != 0) {
            MonitorManager.sendError(1301, md);
            throw new ValleRexException(1301,
                    MessageBundle.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
        }

        // The handle is stored only after readHUKFileJni returns 0, so a failed load leaves any
        // previous handle unchanged.
        handle = lhandle[0];

    }

    /**
     * handleが解放されていない状態で破棄された場合に、Cレイヤの解放を実施する処理を呼び出す。
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {

        try {
            super.finalize();
        } finally {
            // unloadJni runs in finally, so it is reached even if super.finalize throws; it
            // receives whatever handle is held, including 0.
            unloadJni(handle);
        }
    }
}
