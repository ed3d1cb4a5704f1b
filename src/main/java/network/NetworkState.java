package network;

/**
 * How the DRM library may reach the user and the licence server for the document being opened.
 */
public class NetworkState {
    private static final NetworkState instance = new NetworkState();

    /**
     * True while a document is opened from a screen, where the licence flow may show its dialogs;
     * false while a file is only inspected.
     */
    private boolean interactive;
    private String userId;

    public static NetworkState getInstance() {
        return instance;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public String getUserId() {
        return userId;
    }
}
