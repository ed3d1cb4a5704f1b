/*
 * Looks up a public method, inherited ones included, and turns any lookup failure into null
 * instead of an exception.
 */
package vallerex.support;

import java.lang.reflect.Method;

public abstract class ReflectionUtils {
  public static Method findMethod(final Class cls, String name, final Class... argTypes) {
    try {
      return cls.getMethod(name, argTypes);
    } catch (Exception e) {
      return null;
    }
  }
}
