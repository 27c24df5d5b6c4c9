/*
 * Declares a checked exception; only the message is passed on, so getMessage returns it.
 */
package ru.branora.a;

public class d extends Exception {
    public d(final String message, final int code) {
        super(message);
    }
}
