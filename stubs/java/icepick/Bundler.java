// Stand-in for Icepick 3 (not served by the registries here), written from its callers.
package icepick;

import android.os.Bundle;

/**
 * Puts a value of a type that a Bundle can't hold by itself and gets it back.
 */
public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
