/*
 * Holds one policy from a licence reply. ReplyParser creates it with the default constructor and
 * sets fields by element name, so absent int fields read 0 and absent dates stay null. A date that
 * cannot be read fails the whole reply.
 */
package server;

import java.util.Date;

/**
 * A licence policy as the licence server sends it. Its fields are filled as the reply is parsed.
 */
public class Policy2 {
    String policyId;
    String policyName;
    int policyFlag;
    int invalidFlag;
    int validTerm;
    int accessLimit;
    Date effectiveDate;
    Date expiryDate;

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public int getPolicyFlag() {
        return policyFlag;
    }

    public int getInvalidFlag() {
        return invalidFlag;
    }

    public int getValidTerm() {
        return validTerm;
    }

    public int getAccessLimit() {
        return accessLimit;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }
}
