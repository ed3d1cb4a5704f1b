package flags;

/**
 * The flags of an online capsule's file info, handed to its licence session with the content.
 */
public class FileInfoFlags {
    private final int flags;

    public FileInfoFlags(int flags) {
        this.flags = flags;
    }
}
