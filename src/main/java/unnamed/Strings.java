/*
 * The program's texts by key. The texts themselves are not part of this code: get answers the
 * key itself.
 */
package unnamed;

public final class Strings {

    public static String get(String key) {
        return key;
    }
}
