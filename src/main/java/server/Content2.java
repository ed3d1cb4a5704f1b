/*
 * Holds one content from a licence reply. ReplyParser creates it with the default constructor and
 * fills the fields whose names match elements, leaving the rest null.
 */
package server;

/**
 * A content as the licence server sends it. Its fields are filled as the reply is parsed.
 */
public class Content2 {
    String contentId;
    String contentName;
    String venderName;
    String contentKey;

    public String getContentId() {
        return contentId;
    }

    public String getContentName() {
        return contentName;
    }

    public String getVenderName() {
        return venderName;
    }

    public String getContentKey() {
        return contentKey;
    }
}
