/*
 * Holds a licence-folder file's format version and reserved value, each set through its own
 * setter.
 */
package jp.co.ralbedor.android.vallerex.license.model;

/**
 * The format fields of a licence-folder file.
 */
public class CypherCore {
    private int formatVersion;
    private int reservation;

    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    public void setReservation(int reservation) {
        this.reservation = reservation;
    }
}
