/*
 * Reads a capsule's footer flags word as single-bit tests and an 8-bit restriction level.
 */
package flags;

/**
 * A capsule's footer flags. Bits 0-3 say how it is opened: offline (no licence server), password
 * required, password allowed, no password allowed; bits 4-6 ask for the access-code checks (id,
 * commodity, lower); bits 8-15 hold its restriction level.
 */
public class ContentInfo {
    private final int flags;

    public ContentInfo(int flags) {
        this.flags = flags;
    }

    /**
     * True when any bit of the mask is set; every caller passes a single bit.
     */
    private boolean has(int bit) {
        return (flags & bit) != 0;
    }

    public boolean isOffline() {
        return has(0x01);
    }

    public boolean requiresPassword() {
        return has(0x02);
    }

    public boolean allowsPassword() {
        return has(0x04);
    }

    public boolean allowsNoPassword() {
        return has(0x08);
    }

    public boolean requiresIdCheck() {
        return has(0x10);
    }

    public boolean requiresCommodityCheck() {
        return has(0x20);
    }

    public boolean requiresLowerCheck() {
        return has(0x40);
    }

    public int getRestriction() {
        // Drops the low byte and keeps the next: flags 0x0312 give restriction 3, with password
        // required and id check set.
        return (flags >> 8) & 0xFF;
    }
}
