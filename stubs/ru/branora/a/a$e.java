// Stand-in for the decoder of the strings that this package hides: it decodes nothing and returns its argument as given.
package ru.branora.a;

public final class a$e {
    public static String x(final String s) {
        return s;
    }
}
