/*
 * Maps int keys to weakly held objects. Each get and put first drains the reference queue, so
 * entries whose objects were collected are removed from the SparseArray.
 */
package app.viewer;

import android.util.SparseArray;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class WeakFragmentCache {
    private ReferenceQueue queue = new ReferenceQueue();
    private SparseArray entries = new SparseArray();

    private void expungeStaleEntries() {
        KeyedWeakReference ref;
        while ((ref = (KeyedWeakReference) this.queue.poll()) != null) {
            // Check for identity to prevent from removing an fresh entry
            // by a slow stale reference.
            int index = entries.indexOfKey(ref.key);
            // Example: put(3, a) then put(3, b) replaces the entry. When a's reference is later
            // enqueued, key 3 finds b's reference instead, and the identity check keeps it.
            if (index >= 0 && entries.valueAt(index) == ref) {
                entries.removeAt(index);
            }
        }
    }

    public Object get(int index) {
        expungeStaleEntries();

        KeyedWeakReference entry = (KeyedWeakReference) entries.get(index);
        return entry == null ? null : entry.get();
    }

    public void put(int index, Object value) {
        expungeStaleEntries();

        entries.put(index, new KeyedWeakReference(index, value, queue));
    }

    private static class KeyedWeakReference extends WeakReference {
        /**
         * The key lets a polled reference find its own slot in the array.
         */
        int key;

        KeyedWeakReference(int key, Object referent, ReferenceQueue queue) {
            super(referent, queue);
            this.key = key;
        }
    }
}
