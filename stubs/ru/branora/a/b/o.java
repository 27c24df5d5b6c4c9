// Stand-in for the decoder of the strings that this package hides: it decodes nothing and returns its argument as given.
package ru.branora.a.b;

public final class o {
    public static String K(final String s) {
        return s;
    }
}
