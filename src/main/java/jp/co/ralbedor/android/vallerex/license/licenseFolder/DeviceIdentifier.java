/*
 * Holds one device identifier as a kind and a value, with NONE and null until set. Each IdType
 * carries a fixed integer code, which HardwareUniqueKey passes to native code when it builds a key
 * file.
 */
package jp.co.ralbedor.android.vallerex.license.licenseFolder;

/**
 * ID情報を表すモデルクラス。
 */
public class DeviceIdentifier {

    private IdType type = IdType.NONE;

    private String value = null;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(IdType type) {
        this.type = type;
    }

    public IdType getType() {
        return type;
    }

    /**
     * ID種類。
     */
    public enum IdType {

        NONE(0x00),

        ANDROID_ID(0x08),

        MAC_ADRESS(0x01),

        SERIAL_NUMBER(0x04);

        private final int value;

        private IdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

}
