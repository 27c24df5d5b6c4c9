/*
 * Holds one public, final Properties instance, empty at construction, for callers to fill.
 */
package ru.branora.a;

import java.util.Properties;

public class c {
    public final Properties c = new Properties();
}
