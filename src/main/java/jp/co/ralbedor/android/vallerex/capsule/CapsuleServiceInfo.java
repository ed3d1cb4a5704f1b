/*
 * Keeps its own copy of a capsule's map from ids to strings, read by id and merged from another
 * instance.
 */
package jp.co.ralbedor.android.vallerex.capsule;

import java.util.HashMap;
import java.util.Map;

/**
 * The service info strings a capsule carries, by id: 1 its service id, 4 its licence server
 * info, 22 its title.
 */
public class CapsuleServiceInfo {
    private final Map<Integer, String> infoStrings;

    public CapsuleServiceInfo(Map<Integer, String> infoStrings) {
        // Copied, so later changes to the caller's map do not reach it; a null map throws.
        this.infoStrings = new HashMap<Integer, String>(infoStrings);
    }

    /**
     * Null when the capsule has no string with this id.
     */
    public String getInfoStringWithId(int id) {
        return infoStrings.get(id);
    }

    /**
     * Takes over the strings of other; ids other lacks keep their value.
     */
    public void updateWith(CapsuleServiceInfo other) {
        // Ids held by both take other's value, new ids are added, and nothing is removed.
        infoStrings.putAll(other.infoStrings);
    }
}
