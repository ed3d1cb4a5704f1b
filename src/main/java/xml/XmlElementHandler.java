/*
 * Gathers an element's character data between its start and end tags and hands each element end to
 * a subclass, which reads text to fill model. A subclass implements only onEndElement, and parse
 * runs a whole document through this handler in one call.
 */
package xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that fills a model as a document is read: text holds the text of the element
 * being read, and onEndElement gets each element's local name as it ends.
 */
public abstract class XmlElementHandler extends DefaultHandler {
    protected Object model;
    protected final StringBuilder text = new StringBuilder();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Cleared at every start tag, so text holds only what follows the latest one; a parent's
        // text that comes before a child element is gone by the parent's end.
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may deliver one element's text in several pieces, so each piece is appended.
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        onEndElement(localName);
    }

    protected abstract void onEndElement(String localName);

    /**
     * Reads xml with this handler. The parser is namespace aware, or local names would be empty.
     */
    public void parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
    }
}
