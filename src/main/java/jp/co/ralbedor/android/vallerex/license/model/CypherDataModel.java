/*
 * Gives the licence-folder code the ids and file name it needs to place any kind of record's file.
 */
package jp.co.ralbedor.android.vallerex.license.model;

/**
 * A record kept as a file in the licence folder: the ids that place it there and its file name.
 */
public interface CypherDataModel {
    String getServiceId();

    String getContentId();

    String getLicenseId();

    String getPolicyId();

    String getFileName();
}
