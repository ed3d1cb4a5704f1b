/*
 * Holds one service's data from the server. The service ID is upper-cased on construction and
 * keyLength is derived from the service key. The last check date starts at 1 rather than 0. The
 * file name is the fixed "info", and the content, license and policy IDs it does not hold return
 * null.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import server.Service2;

import java.util.Locale;

/**
 * サービス情報モデルクラス。
 */
public class Service implements CypherDataModel {

    private String serviceId;

    private String serviceKey;

    private String serviceName;

    private long lastCheckDate;
    
    private int keyLength;
    
    /**
     * Algorithm and mode start as "" and are set only through their setters.
     */
    private String contAlgorithm = "";
    
    private String contMode = "";

    private final String SERVICE_FILE_NAME = "info";

    /**
     * コンストラクタ
     */
    public Service() {
        // Both constructors start lastCheckDate at 1, so a fresh Service never reports 0.
        lastCheckDate = 1;
    }

    /**
     * コンストラクタ
     * 
     * @param item
     *            Service
     */
    public Service(final Service2 item) {
        this.lastCheckDate = 1;

        this.serviceId = item.getServiceId();
        // Service Id は大文字に変換
        if (serviceId != null) {
            // Locale.ENGLISH keeps the result the same on every device locale; "abc-1" becomes
            // "ABC-1". setServiceId stores its argument without this conversion.
            this.serviceId = serviceId.toUpperCase(Locale.ENGLISH);
        }

        this.serviceName = item.getServiceName();
        this.serviceKey = item.getServiceKey();

        // Length in UTF-16 characters of the key string. A null service key throws
        // NullPointerException here.
        this.keyLength = this.serviceKey.length();
    }
    
    public String getContAlgorithm() {
    	return contAlgorithm;
    }

    public String getContMode() {
    	return contMode;
    }
    
    @Override
    public String getContentId() {
        // ContentIdには持たないので、nullを返す。
        return null;
    }

    @Override
    public String getFileName() {
        return SERVICE_FILE_NAME;
    }
    
    public int getKeyLength() {
    	return keyLength;
    }

    public long getLastCheckDate() {
        return lastCheckDate;
    }

    @Override
    public String getLicenseId() {
        // LicenseIdには持たないので、nullを返す。
        return null;
    }

    @Override
    public String getPolicyId() {
        // PolicyIdには持たないので、nullを返す。
        return null;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setContAlgorithm(String contAlgorithm) {
    	this.contAlgorithm = contAlgorithm;
    }
    
    public void setContMode(String contMode) {
    	this.contMode = contMode;
    }
    
    public void setKeyLength(int keyLength) {
    	// Overrides the derived length without touching serviceKey, so the two can drift apart.
    	this.keyLength = keyLength;
    }
    
    public void setLastCheckDate(final long lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
    }

    public void setServiceId(final String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceKey(final String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

}
