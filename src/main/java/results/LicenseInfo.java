/*
 * Describes the licence a result reports; it is built once through Builder and cannot change
 * afterwards. Any builder value not set stays null, or false for acquired, and the Integer counts
 * use null for "no value" rather than 0. build can be called again after more setters, giving a
 * new object each time. The Dates are stored as the same references the builder was given.
 */
package results;

import java.util.Date;

/**
 * The licence a capsule was opened with: its term, how many devices and issues it allows, and
 * whether it was acquired during this open.
 */
public class LicenseInfo {
    private final Date startDate;
    private final Date endDate;
    private final Integer licensiblePC;
    private final Integer licensibleIssue;
    private final boolean acquired;

    /**
     * Takes every builder field at build time, so later changes to the builder do not reach this
     * object.
     */
    private LicenseInfo(Builder builder) {
        startDate = builder.startDate;
        endDate = builder.endDate;
        licensiblePC = builder.licensiblePC;
        licensibleIssue = builder.licensibleIssue;
        acquired = builder.acquired;
    }

    /**
     * Each setter returns the builder so calls can be chained before build.
     */
    public static class Builder {
        private Date startDate;
        private Date endDate;
        private Integer licensiblePC;
        private Integer licensibleIssue;
        private boolean acquired;

        public Builder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder licensiblePC(Integer licensiblePC) {
            this.licensiblePC = licensiblePC;
            return this;
        }

        public Builder licensibleIssue(Integer licensibleIssue) {
            this.licensibleIssue = licensibleIssue;
            return this;
        }

        public Builder acquired(boolean acquired) {
            this.acquired = acquired;
            return this;
        }

        public LicenseInfo build() {
            return new LicenseInfo(this);
        }
    }
}
