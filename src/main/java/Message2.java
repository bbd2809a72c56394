/**
 * One script message handed to Fighter.onMessage, and the field splitter that scripts use:
 * fields are separated by one space each.
 */
public class Message2 {

    /** Set once a script line has been taken; later lines of the same message are skipped. */
    boolean handled;
    /** True for step triggers (the hero's own tile), false for talking (one step ahead). */
    boolean atRest;

    /**
     * Returns count fields from field on, or null when s has no such field.
     */
    public static String subString(String s, int field, int count) {
        if (s == null) {
            return null;
        }
        int start = 0;
        // indexOf gives -1 when fewer spaces remain, so start comes back 0 and the field does not
        // exist.
        for (int k = 0; k < field; k++) {
            start = s.indexOf(' ', start) + 1;
            if (start == 0) {
                return null;
            }
        }
        // A trailing space leaves an empty last field, which counts as missing.
        if (start >= s.length()) {
            return null;
        }
        int pos = start;
        for (int k = 1;; k++) {
            int space = s.indexOf(' ', pos);
            if (space == -1) {
                // The last field runs to the end of s, whatever count is.
                return s.substring(start);
            }
            if (k >= count) {
                return s.substring(start, space);
            }
            pos = space + 1;
        }
    }

    /**
     * Returns the rest of s from field on, or null when s has no such field.
     */
    public static String subString(String s, int field) {
        // count never runs out, so this returns all fields from field on: field 1 of "a b c" is "b
        // c".
        return subString(s, field, Integer.MAX_VALUE);
    }
}
