/*
 * Holds one process-wide state, reached through getInstance, that callers read for the network
 * mode and the credentials to offer first. Callers change the mode through setInteractive, and
 * isOnline reports that same flag, so a non-interactive inspection never counts as online. The
 * auth mode and the three credentials are null by default.
 */
package network;

/**
 * How the DRM library may reach the user and the licence server for the document being opened.
 */
public class NetworkState {
    /**
     * How the credentials given before the licence server asks are used: none (null), a password
     * for an offline capsule, a licence id, a user id, or a user id with its password.
     */
    public enum AuthMode {
        OFFLINE, LICENSE_ID, USER_ID, USER_ID_AND_PASS
    }

    /**
     * Created eagerly with the class, so every caller shares the same flag and credentials.
     */
    private static final NetworkState instance = new NetworkState();

    /**
     * True while a document is opened from a screen, where the licence flow may show its dialogs;
     * false while a file is only inspected.
     */
    private boolean interactive;
    private AuthMode authMode;
    private String licenseId;
    private String userId;
    private String password;

    public static NetworkState getInstance() {
        return instance;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isOnline() {
        return interactive;
    }

    public AuthMode getAuthMode() {
        return authMode;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getPassword() {
        return password;
    }

    public String getUserId() {
        return userId;
    }
}
