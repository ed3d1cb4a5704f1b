package server;

import java.util.Date;

/**
 * A licence as the licence server sends it. Its fields are filled as the reply is parsed.
 */
public class License2 {
    String licenseId;
    String contentId;
    String policyId;
    String commodityId;
    String salesId;
    int creaditsLeft;
    Date startDate;
    Date endContractDate;
    String deviceId;
    String alias;
    Integer licensiblePC;
    Integer licensibleIssue;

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
}
