// Stand-in for a check on an entry's value; nothing shows what it tests beyond presence, so it tells
// whether the value is set.
package s0;

public final class d_2 {
    private d_2() {}

    public static boolean e(Object value) {
        return value != null;
    }
}
