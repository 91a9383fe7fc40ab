// Stand-in for an obfuscated host class: the "list load in progress" flag.
package c.h.a.h.n;

public class e_2 {
    public static boolean i;
}
