/*
 * Unchecked cast helpers: identity casts to the caller's expected type, while castOrNull returns
 * null for null or mismatched objects.
 */
package app.viewer;

public abstract class TypeUtils {
    @SuppressWarnings("unchecked")
    public static <T> T identity(Object obj) {
        return (T) obj;
    }

    @SuppressWarnings("unchecked")
    public static <T> T castOrNull(Class<T> clazz, Object obj) {
        if (clazz.isInstance(obj)) {
            return clazz.cast(obj);
        }
        return null;
    }
}
