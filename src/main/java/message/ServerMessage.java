/*
 * Wraps one ServerResponse in a message element after an XML declaration. Call setContent before
 * toXml, because toXml throws NullPointerException while the content is null.
 */
package message;

import vallerex.support.TextUtils2;

/**
 * A message to the licence server: its content inside a message element of an XML document. The
 * server's replies come in the same form.
 */
public class ServerMessage implements ServerResponse {
    private ServerResponse content;

    public void setContent(ServerResponse content) {
        this.content = content;
    }

    @Override
    public String toXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + TextUtils2.xmlElement("message", content.toXml());
    }
}
