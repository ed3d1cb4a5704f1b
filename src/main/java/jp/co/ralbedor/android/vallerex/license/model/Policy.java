/*
 * Holds a policy from the server and wraps its two flag words in a UseCondition and an
 * InvalidCondition. The file name is derived from the numeric policy ID. It implements
 * CypherDataModel and returns null for the content and license IDs it does not hold. The server
 * constructor never sets timeCHeckIntervals or resubleInterval; they stay 0 unless their setters
 * are called.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import server.Policy2;

/**
 * ポリシー情報モデルクラス。
 */
public class Policy implements CypherDataModel {
    /** サービスID */
    private String serviceId;
    /** ポリシーID */
    private String policyId;
    /** 利用条件のフラグ */
    private UseCondition policyFlag;
    /** 無効条件のフラグ */
    private InvalidCondition invalidFlag;
    /** ポリシー名 */
    private String policyName;
    /** 許諾期間 */
    private int validTerm;
    /** 許諾期間（回数） */
    private int accessLimit;
    /** ポリシーの有効期限 */
    private long effectiveDate;
    /** ポリシーの満了日 */
    private long expiryDate;
    /** ライセンスチェックをする時間の間隔 */
    private int timeCHeckIntervals;
    /** 再発行間隔 */
    private int resubleInterval;
    
    /**
     * Leaves both flag objects null, so getPolicyFlagValue and getInvalidFlagValue throw
     * NullPointerException until the flags are set.
     */
    public Policy() {};
    /**
     * コンストラクタ。
     * 
     * @param serviceId
     * @param item
     */
    public Policy(final String serviceId, final Policy2 item) {
        this.serviceId = serviceId;
        this.policyId = item.getPolicyId();

        this.policyName = item.getPolicyName();
        // Raw flag integers are wrapped so that the condition checks can be reached through
        // getPolicyFlag and getInvalidFlag.
        this.policyFlag = new UseCondition(item.getPolicyFlag());
        this.invalidFlag = new InvalidCondition(item.getInvalidFlag());
        this.validTerm = item.getValidTerm();
        this.accessLimit = item.getAccessLimit();
        // Null server dates leave effectiveDate and expiryDate at 0.
        if (item.getEffectiveDate() != null) {
            this.effectiveDate = item.getEffectiveDate().getTime();
        }
        if (item.getExpiryDate() != null) {
            this.expiryDate = item.getExpiryDate().getTime();
        }
    }

    public int getAccessLimit() {
        return accessLimit;
    }

    @Override
    public String getContentId() {
        // ContentIdには持たないので、nullを返す。
        return null;
    }

    public long getEffectiveDate() {
        return effectiveDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    @Override
    public String getFileName() {
        // Parses policyId as a decimal int and formats it as "P" plus eight uppercase hex digits:
        // "255" gives "P000000FF", and "-1" gives "PFFFFFFFF". A null or non-numeric ID, or one
        // outside the int range, throws NumberFormatException.
        return String.format("P%08X", Integer.parseInt(policyId));
    }

    public InvalidCondition getInvalidFlag() {
        return invalidFlag;
    }

    public int getInvalidFlagValue() {
        return invalidFlag.getValue();
    }

    @Override
    public String getLicenseId() {
        // LicenseIdには持たないので、nullを返す。
        return null;
    }

    public UseCondition getPolicyFlag() {
        return policyFlag;
    }

    public int getPolicyFlagValue() {
        return policyFlag.getValue();
    }

    @Override
    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public int getResubleInterval() {
        return resubleInterval;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public int getTimeCHeckIntervals() {
        return timeCHeckIntervals;
    }

    public int getValidTerm() {
        return validTerm;
    }

    public void setAccessLimit(final int accessLimit) {
        this.accessLimit = accessLimit;
    }

    public void setEffectiveDate(final long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setExpiryDate(final long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setInvalidFlag(final InvalidCondition invalidFlag) {
        this.invalidFlag = invalidFlag;
    }

    /**
     * Replaces the wrapper with a new InvalidCondition, since its value is final and cannot be
     * changed in place.
     */
    public void setInvalidFlagValue(final int invalidFlag) {
        this.invalidFlag = new InvalidCondition(invalidFlag);
    }

    public void setPolicyFlag(final UseCondition policyFlag) {
        this.policyFlag = policyFlag;
    }

    /**
     * Same replacement for the use-condition flag word.
     */
    public void setPolicyFlagValue(final int policyFlag) {
        this.policyFlag = new UseCondition(policyFlag);
    }

    public void setPolicyId(final String policyId) {
        this.policyId = policyId;
    }

    public void setPolicyName(final String policyName) {
        this.policyName = policyName;
    }

    public void setResubleInterval(int resubleInterval) {
        this.resubleInterval = resubleInterval;
    }

    public void setServiceId(final String serviceId) {
        this.serviceId = serviceId;
    }

    public void setTimeCHeckIntervals(int timeCHeckIntervals) {
        this.timeCHeckIntervals = timeCHeckIntervals;
    }

    public void setValidTerm(final int validTerm) {
        this.validTerm = validTerm;
    }

}
