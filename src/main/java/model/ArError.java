/*
 * Holds one error as three strings fixed at construction: a code, an internal code and detail
 * text. Nothing checks them, so any of them may be null.
 */
package model;

/**
 * One licence evaluation error in a monitor report.
 */
public class ArError {
    private final String code;
    private final String internalCode;
    private final String detailInfo;

    public ArError(String code, String internalCode, String detailInfo) {
        this.code = code;
        this.internalCode = internalCode;
        this.detailInfo = detailInfo;
    }

    public String getCode() {
        return code;
    }

    public String getInternalCode() {
        return internalCode;
    }

    public String getDetailInfo() {
        return detailInfo;
    }
}
