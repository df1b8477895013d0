/*
 * Stand-in for the project's string decoder, whose hidden texts are not decoded here: each id
 * gives back its own digits, a stable token for the string it hides.
 */
package dv.isvsoft.coderph.util;

public class StringCipher {
    public static String decrypt(long id) {
        return Long.toString(id);
    }
}
