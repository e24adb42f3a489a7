// Stand-in for Treasure's Converter (com.baoyz.treasure, no registry serves it): turns a value into
// the string that a generated __Treasure class keeps in SharedPreferences; only the members the app
// calls, written from its callers.
package com.baoyz.treasure;

import java.lang.reflect.Type;

public interface Converter<F, T> {
    T convert(F value);

    /** Makes the converter that writes a value of the given type as a string. */
    interface Factory {
        <F> Converter<F, String> fromType(Type type);
    }
}
