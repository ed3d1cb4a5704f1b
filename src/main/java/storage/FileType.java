/*
 * Names each kind of licence-folder file; code selects behaviour by the constant's position rather
 * than its name.
 */
package storage;

/**
 * The kinds of file kept in the licence folder. FileManager picks its error codes by ordinal and
 * CypherFile passes the ordinal to native code, so the order matters: service, policy, content
 * and licence files first (errors 1207, 1220, 1214, 1226), then the two device keys, then the two
 * device files (errors 1400 and 1401).
 */
public enum FileType {
    SERVICE_FILE,
    POLICY_FILE,
    CONTENT_FILE,
    LICENSE_FILE,
    HIF_FILE,
    HUK_FILE,
    ANDROID_DEVICE_FILE,
    /**
     * New kinds belong after this one, because inserting one earlier shifts ordinals that error
     * codes and native code rely on.
     */
    APPDEFINED_DEVICE_FILE
}
