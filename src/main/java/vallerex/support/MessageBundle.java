/*
 * Fetches a template from the "cgmessages" resource bundle and fills it with String.format.
 */
package vallerex.support;

import java.util.ResourceBundle;

public abstract class MessageBundle {
  public static String getMessage(String key, Object... replacements) {
    final String RESOURCE_NAME = "cgmessages";
    ResourceBundle messages = ResourceBundle.getBundle(RESOURCE_NAME);
    String template = messages.getString(key);
    // A call with no replacements passes an empty array, so formatting still runs; only an
    // explicit null array returns the raw template.
    if (replacements == null) {
      return template;
    } else {
      return String.format(template, replacements);
    }
  }
}
