/*
 * Returns its argument unchanged, throwing NullPointerException when the argument is null.
 */
package util;

public final class NullChecks {

    private NullChecks() {
    }

    public static Object checkNotNull(final Object value) {

        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
