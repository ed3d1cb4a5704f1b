/*
 * Holds one license's server data and local usage record. Its use, end, cancel, invalidate, check
 * and isUsing calls are handed to a LicenseController built for this instance. It can be filled
 * from a server License2 record, copied from another License, or set field by field. Device ID and
 * alias are kept as "" rather than null. The license ID is exposed and used in the file name
 * without hyphens, with the device ID appended when present.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import server.License2;
import vallerex.support.TextUtils2;

/**
 * ライセンス情報モデルクラス。
 */
public class License implements CypherDataModel {

    private String serviceId;
    private String licenseId;
    /**
     * Empty-string defaults for machineNo, deviceId and alias mean a new instance never returns
     * null for them.
     */
    private String machineNo = "";
    private String contentId;
    private String policyId;
    private String commodityId;
    private int salesId;
    private int status;
    private int totalUseCnt;
    private int creaditsLeft;
    private long firstIssueDate;
    private long lastIssueDate;
    private long firstUsedDate;
    private long firstUsedDateAfterReIssue;
    private long lastStartDate;
    private long lastEndDate;
    private long startDate;
    private long endContractDate;
    /**
     * Public field, so direct writes skip the null-to-"" normalization done in setDeviceId.
     */
    public String deviceId = "";
    private Policy policy;
    private Integer licensiblePC;
    private Integer licensibleIssue;
    private String alias = "";

    /**
     * Each License gets its own controller bound to this instance, so usage state is never shared,
     * not even with a copy.
     */
    private final LicenseController licensibility = new LicenseController(this);

    /**
     * STATUS：無効
     */
    public static final int STATUS_INVALID = 0;
    
    /**
     * STATUS：有効
     */
    public static final int STATUS_VALID = 1;
    
    /**
     * STATUS：保留
     */
    public static final int STATUS_HOLD = 2;

    /**
     * デフォルトコンストラクタ。
     */
    public License() {

    }

    /**
     * コンストラクタ
     * 
     * @param serviceId
     *            サービスID
     * @param item
     *            ライセンス情報
     */
    public License(final String serviceId, final License2 item) {
        this();
        this.serviceId = serviceId;
        this.licenseId = item.getLicenseId();

        // コンテントID
        this.contentId = item.getContentId();
        this.policyId = item.getPolicyId();

        // 商品ID
        this.commodityId = item.getCommodityId();
        // Throws NumberFormatException if the server sales ID is null or not a decimal integer.
        this.salesId = Integer.parseInt(item.getSalesId());
        this.creaditsLeft = item.getCreaditsLeft();

        // 日時
        if (item.getStartDate() != null) {
            // A null server date leaves the field at 0.
            this.startDate = item.getStartDate().getTime();
        }
        if (item.getEndContractDate() != null) {
            this.endContractDate = item.getEndContractDate().getTime();
        }
        
        // デバイスID
        setDeviceId(item.getDeviceId());

        // エイリアス設定
        this.setAlias(item.getAlias());
        
        this.licensiblePC = item.getLicensiblePC();
        this.licensibleIssue = item.getLicensibleIssue();
    }

    /**
     * コピーコンストラクタ。
     * 
     * @param r
     *            コピー元のライセンス情報
     */
    public License(final License r) {
        // A new controller is created and fields not assigned below keep their defaults: salesId
        // 0, machineNo, alias and deviceId "" where unset, policy null.
        this();

        this.serviceId = r.getServiceId();
        // Read through the getter, so the copy stores the hyphen-stripped ID; "AB-12" becomes
        // "AB12".
        this.licenseId = r.getLicenseId();
        this.contentId = r.getContentId();
        this.policyId = r.getPolicyId();
        this.commodityId = r.getCommodityId();
        this.status = r.getStatus();

        this.totalUseCnt = r.getTotalUseCnt();
        this.creaditsLeft = r.getCreaditsLeft();
        this.firstIssueDate = r.getFirstIssueDate();
        this.lastIssueDate = r.getLastIssueDate();
        this.firstUsedDate = r.getFirstUsedDate();
        this.firstUsedDateAfterReIssue = r.getFirstUseDateAfterReIssue();
        this.lastStartDate = r.getLastStartDate();
        this.lastEndDate = r.getLastEndDate();
        this.startDate = r.getStartDate();
        this.endContractDate = r.getEndContractDate();

        // Assigned directly, but the source value was already normalized unless its public field
        // was written directly.
        this.deviceId = r.getDeviceId();
        
        this.licensiblePC = r.getLicensiblePC();
        this.licensibleIssue = r.getLicensibleIssue();
    }

    /**
     * Removes every hyphen: "A1-B2-C3" gives "A1B2C3". A null ID stays null.
     */
    private String getLicenseIdNoHyphen() {
        String licenseIdNormalized = licenseId;
        if (licenseIdNormalized == null) {
            licenseIdNormalized = null;
        } else {
            licenseIdNormalized = licenseIdNormalized.replace("-", "");
        }
        return licenseIdNormalized;
    }

    /**
     * ライセンスの利用中状態をキャンセルする。
     */
    public void cancel() {
    	this.licensibility.resetState();
    }

    /**
     * ライセンスの有効性を確認し、無効ライセンスの処理を実施する。
     * 
     * @return ライセンスの状態
     */
    public LicenseController.LicenseCheckResult checkAndInvalidate() {
        return this.licensibility.checkLicense();
    }

    /**
     * ライセンスの利用終了をLicenseControllerに通知する。
     */
    public void end() {
        this.licensibility.endUse();
    }

    public String getAlias() {
        return this.alias;
    }

    public String getCommodityId() {
        return commodityId;
    }

    public long getCommodityIdNum() {
        // Throws NumberFormatException when commodityId is null or not a decimal long;
        // setCommodityIdNum stores values in the form this parses back.
        return Long.parseLong(commodityId);
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    public int getCreaditsLeft() {
        return creaditsLeft;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getEndContractDate() {
        return endContractDate;
    }

    @Override
    public String getFileName() {
        // The license ID without hyphens, plus "-" and the device ID when that is non-empty. For
        // licenseId "AB-12": deviceId "D9" gives "AB12-D9", and "" gives "AB12". A null licenseId
        // is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(getLicenseIdNoHyphen());
        if (!TextUtils2.isNullOrZeroBytes(deviceId)) {
            sb.append("-");
            sb.append(deviceId);
        }
        return sb.toString();
    }

    public long getFirstIssueDate() {
        return firstIssueDate;
    }

    public long getFirstUseDateAfterReIssue() {
        return firstUsedDateAfterReIssue;
    }

    public long getFirstUsedDate() {
        return firstUsedDate;
    }

    public long getLastEndDate() {
        return lastEndDate;
    }

    public long getLastIssueDate() {
        return lastIssueDate;
    }

    public long getLastStartDate() {
        return lastStartDate;
    }

    @Override
    public String getLicenseId() {
        // Callers, including Content's map, see the hyphen-free form, never the raw stored value.
        return getLicenseIdNoHyphen();
    }

    /**
     * ライセンスの利用状況を把握しているLicenseControllerを取得する。
     * 
     * @return LicenseController
     */
    public LicenseController getLicensibility() {
        return this.licensibility;
    }

    public Integer getLicensibleIssue() {
        return licensibleIssue;
    }

    public Integer getLicensiblePC() {
        return licensiblePC;
    }

    public String getMachineNo() {
        return machineNo;
    }

    public Policy getPolicy() {
        return policy;
    }

    @Override
    public String getPolicyId() {
        return policyId;
    }

    public int getSalesId() {
        return salesId;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public long getStartDate() {
        return startDate;
    }

    public int getStatus() {
        return status;
    }

    public int getTotalUseCnt() {
        return totalUseCnt;
    }

    /**
     * ライセンスを無効化する。<br>
     * ライセンスの利用状況を把握しているLicenseControllerの状態更新により、ライセンスを無効化する。
     */
    public void invalidate() {
        this.licensibility.invalidate();
    }

    /**
     * ライセンスが利用中状態かをチェックする。
     * 
     * @return true 利用中<br>
     *         false 未利用中
     */
    public boolean isUsing() {
        return this.licensibility.isInUse();
    }

    public void setAlias(String alias) {
        // Null or empty input is stored as "", keeping getAlias non-null.
        if(TextUtils2.isNullOrZeroBytes(alias)) {
            this.alias = "";
        } else { 
            this.alias = alias;
        }
    }

    public void setCommodityId(String commodityId) {
        this.commodityId = commodityId;
    }

    public void setCommodityIdNum(long commodityId) {
        this.commodityId = String.valueOf(commodityId);
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public void setCreaditsLeft(int creaditsLeft) {
        this.creaditsLeft = creaditsLeft;
    }

    public void setDeviceId(String deviceId) {
        // Same normalization as setAlias, which getFileName relies on to decide whether to append
        // the device part.
        if(TextUtils2.isNullOrZeroBytes(deviceId)) {
            this.deviceId = "";
        } else {
            this.deviceId = deviceId;
        }
    }

    public void setEndContractDate(long endContractDate) {
        this.endContractDate = endContractDate;
    }

    public void setFirstIssueDate(long firstIssueDate) {
        this.firstIssueDate = firstIssueDate;
    }

    public void setFirstUseDateAfterReIssue(long firstUseDateAfterReIssue) {
        this.firstUsedDateAfterReIssue = firstUseDateAfterReIssue;
    }

    public void setFirstUsedDate(long firstUsedDate) {
        this.firstUsedDate = firstUsedDate;
    }

    public void setLastEndDate(long lastEndDate) {
        this.lastEndDate = lastEndDate;
    }

    public void setLastIssueDate(long lastIssueDate) {
        this.lastIssueDate = lastIssueDate;
    }

    public void setLastStartDate(long lastStartDate) {
        this.lastStartDate = lastStartDate;
    }

    public void setLicenseId(final String licenseId) {
        this.licenseId = licenseId;
    }

    public void setLicensibleIssue(Integer licensibleIssue) {
        this.licensibleIssue = licensibleIssue;
    }

    public void setLicensiblePC(final Integer licensiblePC) {
        this.licensiblePC = licensiblePC;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public void setPolicyId(final String policyId) {
        this.policyId = policyId;
    }

    public void setSalesId(int salesId) {
        this.salesId = salesId;
    }

    public void setServiceId(final String serviceId) {
        this.serviceId = serviceId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalUseCnt(int totalUseCnt) {
        this.totalUseCnt = totalUseCnt;
    }

    /**
     * ライセンス利用状態をライセンスの利用中状態にする。
     */
    public void use() {
        this.licensibility.startUse();
    }
}
