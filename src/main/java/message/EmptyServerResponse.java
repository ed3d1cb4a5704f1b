/*
 * toXml always returns the empty string; the class holds no state.
 */
package message;

/**
 * A message with no content: the request for the server's public key, which is sent before any
 * request can be encrypted.
 */
public class EmptyServerResponse implements ServerResponse {
    @Override
    public String toXml() {
        return "";
    }
}
