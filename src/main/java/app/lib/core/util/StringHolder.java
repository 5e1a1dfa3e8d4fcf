/*
 * Immutable wrapper for one string; of simply calls the constructor and accepts null.
 */
package app.lib.core.util;

public class StringHolder {

    public final String value;

    public StringHolder(String value) {
        this.value = value;
    }

    public static StringHolder of(String value) {
        return new StringHolder(value);
    }

}
