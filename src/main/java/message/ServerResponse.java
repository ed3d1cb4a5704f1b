/*
 * Any payload that can render itself as XML text for posting or nesting.
 */
package message;

/**
 * What travels between the app and the licence server, as XML.
 */
public interface ServerResponse {
    String toXml();
}
