/*
 * Holds a native handle to device information parsed from a file named HIF, stored in the service
 * folder named by deviceId. load creates that file through native code from the Android ID when it
 * is absent, or reads it otherwise, then parses the bytes natively into a handle. getHardwareInfo
 * needs that handle and returns null while it is 0, and release and finalize free it through
 * unloadJni.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

import vallerex.core.ValleRexException;
import vallerex.support.AndroidIdLicense;
import vallerex.support.MessageBundle;
import storage.FileType;

import jp.co.ralbedor.android.vallerex.monitor.MonitorData;
import jp.co.ralbedor.android.vallerex.monitor.MonitorManager;

public class HardwareInfo {

    /**
     * Native handle; 0 means not loaded.
     */
    private long handle;
    private String deviceId;

    private final FileType fileType = FileType.HIF_FILE;
    private final String fileName = "HIF";

    public HardwareInfo(String deviceId) {
        super();
        this.deviceId = deviceId;
        handle = 0;
    }

    public String getHardwareInfo(){
        if(handle==0){
            return null;
        }

        String[] licenses = new String[1];
        // The native call fills licenses[0]; any non-zero status gives null.
        int res = getHardwareInfoJni(handle, licenses);

        if(res!=0){
            return null;
        }

        return licenses[0];
    }


    public boolean hasHifFile(){
        FileManager fm = FileManager.getInstance();
        if (fm.fileExists(fileName, deviceId, null, fileType)) {
            return true;
        }
        return false;
    }


    public boolean isLoaded(){
        return handle!=0;
    }

    public void load() throws ValleRexException{
        long[] handles = new long[1];
        int res;
        byte[] data = null;
        FileManager fm = FileManager.getInstance();
        MonitorData monitorData = new MonitorData();

        if (!fm.fileExists(fileName, deviceId, null, fileType)) {
            // HIFファイルが無い場合。
            // Androidの場合、Android ID を取得する。

            DeviceIdentifier.IdType idType = DeviceIdentifier.IdType.ANDROID_ID;
            DeviceIdentifier id = AndroidIdLicense.getLicense(idType);
            // Only an Android ID is accepted; a missing identifier or one of another type fails
            // with code 1232.
            if(id==null || !id.getType().equals(idType))
            {
                throw new ValleRexException(1232, MessageBundle.getMessage("LI_FILE_LICENSE_OPERATION_FAILED"));
            }

            byte[][] new_data = new byte[1][];
            res = createHIFFileJni(deviceId, id.getValue(), new_data, monitorData);
            if(res!=0){
                //モニタ　LOG出力
                MonitorManager.sendError(1302, monitorData);
                throw new ValleRexException(1302, MessageBundle.getMessage("LI_DEVICE_INFO_CREATION_FAILED"));
            }
            data = new_data[0];

            // HIF ファイルを保存
            fm.writeFile(fileName, data, deviceId, null, fileType, false);
        }

        // HIFが生成された直後',readFile'は不要。
        if(data==null){
            // readFile returns null instead of throwing, and that null is passed on to the native
            // parser.
            data = fm.readFile(fileName, deviceId, null, fileType);
        }

        res = readHIFFileJni(data, handles, monitorData);
        if(res!=0){
            //モニタ　LOG出力
            MonitorManager.sendError(1303, monitorData);
            throw new ValleRexException(1303, MessageBundle.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
        }

        // handle changes only after a successful parse; any failure before this leaves the
        // previous value.
        handle = handles[0];
    }

    public void release(){
        unloadJni(handle);
        // Resetting to 0 makes isLoaded false and getHardwareInfo return null; finalize still
        // calls unloadJni later, then with 0.
        handle = 0;
    }

    private native int getHardwareInfoJni(long handle, String[] license);

    private native void unloadJni(long handle);

    private native int readHIFFileJni(byte[] data, long[] handle, MonitorData monitorData);

    private native int createHIFFileJni(String serviceId, String androidIdKey, byte[][] data, MonitorData monitorData);

    @Override
    protected void finalize() throws Throwable {
        try{
            super.finalize();
        }finally{
            unloadJni(handle);
        }
    }
}
