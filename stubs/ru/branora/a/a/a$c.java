// Stand-in for the decoder of the strings that this package hides: it decodes nothing and returns its argument as given.
package ru.branora.a.a;

public final class a$c {
    public static String A(final String s) {
        return s;
    }
}
