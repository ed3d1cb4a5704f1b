/*
 * Keeps one process-wide map from ids to their licence-server aliases, reached only through the
 * single shared instance.
 */
package app.license;

import java.util.HashMap;
import java.util.Map;

import vallerex.core.ValleRexException;

/**
 * The aliases under which ids are known to the licence server, as the licence flow learns them.
 */
public class AliasRegistry {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final AliasRegistry instance = new AliasRegistry();

    private final Map<String, String> aliases = new HashMap<String, String>();

    public static AliasRegistry getInstance() {
        return instance;
    }

    /**
     * Null when the id has no alias.
     */
    public String getAlias(String id) throws ValleRexException {
        // A plain map lookup; an id that was never registered gives null.
        return aliases.get(id);
    }
}
