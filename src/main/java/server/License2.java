/*
 * Carries one licence in both directions. A request is built with the two-argument constructor and
 * the setters. For a reply, ReplyParser either creates items with the no-argument constructor or
 * fills an item the caller passes in, so one object can hold both the request values and the
 * server's answer.
 */
package server;

import java.util.Date;

/**
 * A licence as it is asked for and as the licence server sends it. A request names the content
 * and policy with the user's licence id, or user id and password; the reply's fields are filled
 * as it is parsed.
 */
public class License2 {
    /**
     * Every field name must equal its reply element name apart from case, because ReplyParser
     * matches them that way; renaming a field stops it from being filled.
     */
    String licenseId;
    String contentId;
    String policyId;
    String commodityId;
    String salesId;
    /**
     * An int field with no element reads as 0, so a missing errorcode means no error.
     */
    int creaditsLeft;
    Date startDate;
    Date endContractDate;
    String deviceId;
    String alias;
    /**
     * Integer rather than int, so a missing element stays null instead of reading as 0.
     */
    Integer licensiblePC;
    Integer licensibleIssue;
    int errorCode;
    int remainingCount;
    Date issueDate;
    String description;
    String confirmAlias;
    String publicKeySpki;
    String publicKeyAlgorithm;
    String token;
    String key;
    String hash;
    String hashAlgorithm;
    String userId;
    String password;
    Date requestDate;

    /**
     * Needed by ReplyParser, which creates reply items through Class.newInstance.
     */
    public License2() {
    }

    /**
     * Starts a request for one content under one policy. The caller then adds the licence id, or
     * the user id and password, and the other request values through the setters.
     */
    public License2(String contentId, String policyId) {
        this.contentId = contentId;
        this.policyId = policyId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getCommodityId() {
        return commodityId;
    }

    public String getSalesId() {
        return salesId;
    }

    public int getCreaditsLeft() {
        return creaditsLeft;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndContractDate() {
        return endContractDate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAlias() {
        return alias;
    }

    public Integer getLicensiblePC() {
        return licensiblePC;
    }

    public Integer getLicensibleIssue() {
        return licensibleIssue;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getRemainingCount() {
        return remainingCount;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public String getDescription() {
        return description;
    }

    public String getConfirmAlias() {
        return confirmAlias;
    }

    public String getPublicKeySpki() {
        return publicKeySpki;
    }

    public String getPublicKeyAlgorithm() {
        return publicKeyAlgorithm;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The setters here cover only what a request sends or the caller sets afterwards; the other
     * reply fields are written by ReplyParser alone.
     */
    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setRequestDate(Date requestDate) {
        this.requestDate = requestDate;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }
}
