/*
 * Forwards a b_2 holder to a_2.a, letting any IOException from it propagate.
 */
package ru.branora.a;

import java.io.IOException;

public class g {
    public static void a(final b_2 holder) throws IOException {
        a_2.a(holder);
    }
}
