/*
 * Turns reply XML into objects by reflection, on top of an XmlElementHandler. The handler keeps a
 * current model. It starts as the reply, switches to a new or given item when a license, policy or
 * content element starts, and goes back to the reply when that element ends. At every other end
 * tag, the trimmed text is converted and written to the current model's field of that name. parse
 * fills and returns the very object it was given.
 */
package server;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

import response.ErrorInfo;
import vallerex.support.DateUtils;
import vallerex.support.MessageBundle;
import xml.XmlElementHandler;

/**
 * Reads a reply of the licence server into its reply object. Each leaf element fills the field
 * of the same name, whatever the case (errorcode fills errorCode); elements the object has no
 * field for are passed over. A license, policy or content element holds one licence (License2),
 * policy (Policy2) or content (Content2), added to the reply's items, policies or contents.
 * Dates are GMT in the form yyyy/MM/dd HH:mm:ss, as the requests send them.
 */
public class ReplyParser {
    /**
     * Each row holds an element name, the name of the reply's list field, and the class created
     * for that element. For example, a policy element adds a new Policy2 to the reply's policies
     * list.
     */
    private static final Object[][] PARTS = {
            {"license", "items", License2.class},
            {"policy", "policies", Policy2.class},
            {"content", "contents", Content2.class}};

    private final String xml;

    public ReplyParser(String xml) {
        this.xml = xml;
    }

    /**
     * Fills item from the reply's license element. Null when the reply reports an error.
     */
    public ErrorInfo parse(License2 item) throws ServerException {
        // The item collects the license element's fields. Everything outside that element,
        // including the top-level errorcode, goes into a fresh ErrorInfo.
        ErrorInfo info = parse(new ErrorInfo(), item);
        return info.getErrorCode() != 0 ? null : info;
    }

    public <T> T parse(T reply) throws ServerException {
        return parse(reply, null);
    }

    private <T> T parse(final T reply, final License2 item) throws ServerException {
        XmlElementHandler handler = new XmlElementHandler() {
            {
                // Instance initializer: the handler starts with the reply as the object that
                // receives fields.
                model = reply;
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                super.startElement(uri, localName, qName, attributes);
                Object[] part = part(localName);
                if (part == null) {
                    return;
                }
                try {
                    // With a caller's item, only license elements go to it; other parts still get
                    // new objects. Every license element in the reply fills that same item.
                    model = item != null && part[2] == License2.class ? item : ((Class<?>) part[2]).newInstance();
                    Field list = field(reply, (String) part[1]);
                    // The caller's item is never added to a list. A reply type without the named
                    // list field, such as ErrorInfo, fills a new object that nothing keeps.
                    if (model != item && list != null) {
                        ((List<Object>) list.get(reply)).add(model);
                    }
                } catch (ReflectiveOperationException e) {
                    // Reflection failures, such as a part class with no accessible no-argument
                    // constructor, leave the callback as IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            protected void onEndElement(String localName) {
                if (part(localName) != null) {
                    // Field values after a part's end tag go to the reply again.
                    model = reply;
                } else {
                    set(model, localName, text.toString().trim());
                }
            }
        };
        try {
            // Any exception that leaves handler.parse, including conversion errors thrown by set,
            // becomes ServerException 508.
            handler.parse(xml);
        } catch (Exception e) {
            throw new ServerException(508, MessageBundle.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"), e);
        }
        return reply;
    }

    private static Object[] part(String element) {
        // Element names must match exactly, so "License" with a capital letter is not a part.
        for (Object[] part : PARTS) {
            if (part[0].equals(element)) {
                return part;
            }
        }
        return null;
    }

    private static Field field(Object target, String name) {
        // Searches only the fields declared by the object's own class, not inherited ones; the
        // first match ignoring case wins.
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.getName().equalsIgnoreCase(name)) {
                // Needed because reply classes in other packages keep their fields
                // package-private.
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * An empty element leaves the field as it is; a number or date that cannot be read fails the
     * reply.
     */
    private static void set(Object target, String name, String value) {
        Field field = field(target, name);
        // Elements with no matching field, including container elements, stop here.
        if (field == null || value.isEmpty()) {
            return;
        }
        // Only String, int, Integer, long and Date fields are written; a field of any other type,
        // such as boolean or Long, is left unchanged.
        Class<?> type = field.getType();
        try {
            if (type == String.class) {
                field.set(target, value);
            } else if (type == int.class || type == Integer.class) {
                // Integer.valueOf throws NumberFormatException on text such as "12a" or on a
                // number outside the int range.
                field.set(target, Integer.valueOf(value));
            } else if (type == long.class) {
                field.set(target, Long.valueOf(value));
            } else if (type == Date.class) {
                Date date = DateUtils.parse("yyyy/MM/dd HH:mm:ss", value);
                if (date == null) {
                    // DateUtils.parse gives null for text that does not fit the pattern; this
                    // turns that into an exception, as in the number cases.
                    throw new IllegalArgumentException(value);
                }
                field.set(target, date);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
