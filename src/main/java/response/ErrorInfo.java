/*
 * Receives the non-licence parts of a licence reply from ReplyParser.parse(License2). A missing
 * errorcode element leaves 0, which that method treats as success.
 */
package response;

/**
 * The result part of the licence server's reply for one licence: its error code and, without an
 * error, the licence key and the hash of the licence. Its fields are filled as the reply is
 * parsed.
 */
public class ErrorInfo {
    int errorCode;
    String key;
    String hash;

    public int getErrorCode() {
        return errorCode;
    }

    public String getKey() {
        return key;
    }

    public String getHash() {
        return hash;
    }
}
