package app.viewer;

import java.util.concurrent.Callable;

/**
 * Marker interface for {@link Callable} tasks.
 */
public interface CallableTask<V> extends Callable<V> {
}
