/*
 * Wraps the file info flags word and answers, one bit at a time, how the user authenticates and
 * whether auto-auth is allowed.
 */
package flags;

/**
 * The flags of an online capsule's file info, handed to its licence session with the content:
 * bits 0-2 name how the user authenticates to the licence server (licence id, user id, user id
 * and password), bit 3 lets saved credentials authenticate without asking.
 */
public class FileInfoFlags {
    private final int flags;

    public FileInfoFlags(int flags) {
        this.flags = flags;
    }

    private boolean has(int bit) {
        return (flags & bit) != 0;
    }

    /**
     * Flags 0x0A, for example, mean user-id auth with auto-auth, not licence-id auth.
     */
    public boolean isLicenseIdAuth() {
        return has(0x01);
    }

    public boolean isUserIdAuth() {
        return has(0x02);
    }

    public boolean isUserIdPasswordAuth() {
        return has(0x04);
    }

    public boolean isAutoAuthEnabled() {
        return has(0x08);
    }
}
