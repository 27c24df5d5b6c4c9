/*
 * Builds text from a b_2 holder, writes it to files, then logs a line. Entry point a calls
 * writeFile four times and then logs a message built from the holder. writeFile makes a directory,
 * creates the file if it is absent, fills it with text from buildContent and closes the writer.
 * Every helper call goes through a wrapper that links a CallSite on first use. Linking runs
 * bootstrapHandle, then Linkage.link, then the decoding bootstrap routine, and the result is
 * stored in one of Linkage.cells' 38 slots, so later calls reuse it.
 */
package ru.branora.a;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members: the public entry point a, private file and text builders, one-slot
 * wrapper methods, their MethodType factories and the nested Linkage cache.
 */
public final class a_2 {
    private static final Logger LOG = LoggerFactory.getLogger(g.class);

    /**
     * Each writeFile call checks or creates its own directory, so the four calls are independent.
     * An IOException or any helper failure in one call stops the rest, and then the log line is
     * never written.
     */
    public static void a(final b_2 holder) throws IOException {
        // Each call passes a title and a file name, both produced by g$f.S. The title decides,
        // inside buildContent, whether the entry list is appended.
        writeFile(holder, g$f.S(""), g$f.S(""));
        writeFile(holder, g$f.S(""), g$f.S(""));
        writeFile(holder, g$f.S(""), g$f.S(""));
        writeFile(holder, g$f.S(""), g$f.S(""));
        // All log arguments are computed before info is called, even when that level is off. The
        // order is getReport (slot 2), buildLogMessage (slot 0), getSummary (slot 4), then
        // buildFileName (slot 3), so all four slots are linked on the first run.
        LOG.info(g$f.S(""),
                buildLogMessage(getReport(holder), g$f.S("")),
                buildFileName(getSummary(holder), g$f.S(""))
        );
    }

    /**
     * Writes one file. The order is: make the directory, create the file if needed, build the
     * text, open a writer, write, then close. The text is built before the writer opens, so a
     * failure in buildContent leaves the file as it was on disk.
     */
    private static void writeFile(final b_2 holder, final String title, final String fileName) throws IOException {
        // The directory string is recomputed on every call from the holder's getDetails result
        // joined with a g$f.S value. Nothing is cached between the four writeFile calls.
        final String directory = joinPath(getDetails(holder), g$f.S(""));
        // Both arrays are empty varargs, passed explicitly because each wrapper's fixed MethodType
        // demands an array argument. This runs before the File object is built so that the parent
        // directory exists first.
        createDirectories(resolvePath(directory, new String[0]), new FileAttribute[0]);
        final File descriptionFile = new File(directory, fileName);
        // The existence test and the creation go through different wrappers, toPath (slot 10) and
        // normalizePath (slot 12). Both take the same File, so an existing file is reused and not
        // recreated.
        if (!exists(toPath(descriptionFile))) {
            createFile(normalizePath(descriptionFile), new FileAttribute[0]);
        }
        // The content depends on the title. buildContent appends the filtered entry list only when
        // matchesEmpty accepts this title.
        final String summaryLine = buildContent(holder, title);
        // The charset is fixed to UTF-8, and the empty OpenOption array again fills the vararg
        // slot of typeWriterOfObjects.
        final BufferedWriter writer = newWriter(toPathValue(descriptionFile), StandardCharsets.UTF_8, new OpenOption[0]);
        // Holds the failure from writeText, if any. This lets a later failure while closing be
        // attached to the first one, not replace it.
        Throwable primary = null;
        try {
            try {
                writeText(writer, summaryLine);
            } catch (Throwable thrown) {
                primary = thrown;
                throw thrown;
            }
        } catch (Throwable thrown) {
            if (writer != null) {
                if (primary != null) {
                    try {
                        closeWriter(writer);
                    } catch (Throwable closeFailure) {
                        addSuppressed(primary, closeFailure);
                    }
                } else {
                    closeQuietly(writer);
                }
            }
            throw thrown;
        }
        // On the normal path the writer is passed to finish (slot 19). It is the only call made on
        // the writer after the text is written.
        if (writer != null) {
            finish(writer);
        }
    }

    /**
     * Returns a header, one key/value pair and an optional list of entries, all built in a single
     * StringBuilder. Every append goes through a builder wrapper, and each wrapper's returned
     * builder is the one the next call receives.
     */
    private static String buildContent(final b_2 holder, final String summaryTitle) {
        // settings is typed as c, and its field c supplies the entry collection read below.
        final c settings = getContext(holder);
        final StringBuilder result = new StringBuilder();
        // The builder starts with the result of getTitle for settings and a g$f.S key, followed by
        // a separator.
        startBuilder(result, getTitle(settings, g$f.S("")));
        appendSeparator(result, g$f.S(""));
        // Calls nest inside out: appendKey adds the summary title first, then appendValue receives
        // the builder appendKey returned and adds the footer value from getFooter.
        appendValue(appendKey(result, summaryTitle), getFooter(settings, g$f.S("")));
        // The entry section is added only when matchesEmpty returns true for the title. For other
        // titles the text ends after the key/value pair.
        if (matchesEmpty(summaryTitle, g$f.S(""))) {
            // Each element is cast to String, so any element of another type raises
            // ClassCastException and aborts the whole writeFile call.
            for (final Object entry : entries(settings.c)) {
                final String entryName = (String) entry;
                // An entry is skipped as soon as any one of the three tests is true. The
                // conditions short-circuit, so later tests are not run for an entry already
                // rejected.
                if (!isBlankEntry(entryName, g$f.S(""))
                        && !hasPrefix(entryName, g$f.S(""))
                        && !hasSuffix(entryName, g$f.S("")))
                    appendEntry(
                            appendTo(appendText(appendPrefix(result, g$f.S("")), entryName), g$f.S("")),
                            getValue(settings, entryName)
                    );
            }
        }
        // Converts the builder through toText (slot 37), the only String-returning single-argument
        // wrapper.
        return toText(result);
    }

    // Decodes the call-site descriptor (lookup kind, owner class, method name and type) and links its target.
    private static Object bootstrap(final Object lookup, final Object keyText, final Object type, final Object descriptor) {

        // The key is four ints built from the first eight characters of keyText, so a keyText
        // shorter than eight characters makes indexing fail and linking fail.
        final int[] key = new int[4];
        int mixA = 0, mixB = 0, mixC = 0, mixD = 0;

        try {
            char[] keyChars;
            try {
                // The char[] cast is tried first. A String argument throws ClassCastException
                // there and falls back to toCharArray. Note that a char[] argument is then decoded
                // in place and altered.
                keyChars = (char[]) keyText;
            } catch (Exception notChars) {
                keyChars = ((String) keyText).toCharArray();
            }

            // Each int packs two characters, low character first. For example, characters 0x41 and
            // 0x42 at indices 0 and 1 give key[0] = 0x00420041.
            key[0] = (keyChars[1] << 16) | keyChars[0];
            key[1] = (keyChars[3] << 16) | keyChars[2];
            key[2] = (keyChars[5] << 16) | keyChars[4];
            key[3] = (keyChars[7] << 16) | keyChars[6];

            char[] data;
            try {
                data = (char[]) descriptor;
            } catch (Exception notChars) {
                data = ((String) descriptor).toCharArray();
            }

            // The four mix registers are never reset. Their state at position 16 depends on both
            // earlier refreshes, so the decoding of every block depends on the blocks before it.
            for (int pos = 0; pos < data.length; pos++) {
                if (pos % 8 == 0) {
                    // Before each block of eight characters, 48 rounds refresh all four registers,
                    // adding key[i % 4] + i each time. A final partial block still gets a full
                    // refresh.
                    for (int i = 0; i <= 47; i++) {
                        mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (key[i % 4] + i);
                        mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (key[i % 4] + i);
                        mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (key[i % 4] + i);
                        mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (key[i % 4] + i);
                    }
                }
                // Positions 0 and 4 use the high half of mixA, 1 and 5 the low half of mixB, 2 and
                // 6 the high half of mixC, and 3 and 7 the low half of mixD. For example, position
                // 9 (9 % 8 = 1) is XORed with mixB & 0xFFFF after the refresh at position 8. The
                // compound XOR into a char keeps only 16 bits, so sign bits from the arithmetic >>
                // are dropped.
                switch (pos % 8) {
                    case 0:
                        data[pos] ^= mixA >> 16;
                        break;
                    case 1:
                        data[pos] ^= mixB & 0xFFFF;
                        break;
                    case 2:
                        data[pos] ^= mixC >> 16;
                        break;
                    case 3:
                        data[pos] ^= mixD & 0xFFFF;
                        break;
                    case 4:
                        data[pos] ^= mixA >> 16;
                        break;
                    case 5:
                        data[pos] ^= mixB & 0xFFFF;
                        break;
                    case 6:
                        data[pos] ^= mixC >> 16;
                        break;
                    case 7:
                        data[pos] ^= mixD & 0xFFFF;
                        break;
                }
            }
            MethodHandle handle;
            // The decoded data is laid out as follows. data[0] is the lookup kind, data[1] is the
            // class name's length, and the class name starts at index 2.
            Class<?> cls = Class.forName(new String(data, 2, data[1]));
            // 0xB8 selects findStatic, and every other kind value falls to findVirtual.
            switch (data[0]) {
                case 0xB8: {
                    handle = ((MethodHandles.Lookup) lookup)
                            .findStatic(cls,
                                    new String(data, data[1] + 3, data[data[1] + 2]),
                                    MethodType.fromMethodDescriptorString(new String(data, (data[1] + data[data[1] + 2] + 3), data.length - (data[1] + data[data[1] + 2] + 3)),
                                            a_2.class.getClassLoader())
                            );
                    break;
                }

                default: {
                    handle = ((MethodHandles.Lookup) lookup)
                            .findVirtual(cls,
                                    new String(data, data[1] + 3, data[data[1] + 2]),
                                    MethodType.fromMethodDescriptorString(new String(data, (data[1] + data[data[1] + 2] + 3), data.length - (data[1] + data[data[1] + 2] + 3)),
                                            a_2.class.getClassLoader())
                            );
                }
            }

            // Adapts the found handle to the exact type requested by the caller. This is what lets
            // a virtual method, whose receiver comes first, match the Object-based types below.
            handle = handle.asType((MethodType) type);
            // A ConstantCallSite keeps its target for good, so each slot is bound once and never
            // rebound.
            return (new ConstantCallSite(handle));
        } catch (Exception failure) {
            throw new BootstrapMethodError();
        }
    }


    /**
     * Slot 0 holds type String(Object, Object). On first use it links the site through
     * bootstrapHandle and Linkage.link. Each later call reads the stored Linkage, which either
     * returns the site or rethrows the stored LinkageError, without linking again.
     */
    private static String buildLogMessage(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The four link arguments line up with the bootstrap parameters: a lookup for a_2,
                // a name, the required MethodType, and the descriptor text. keep stores the result
                // only if the slot is still empty and returns whatever the slot holds afterwards.
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the exact static call type, so the cast to String is written
            // directly on the call. Linkage.link has already checked that the target's type equals
            // the requested MethodType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked exceptions included. Writing it as
            // "throw pass(...)" satisfies the compiler, because pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds a MethodHandle, not a call site. It is looked up as a static method of a_2
     * typed Object(Object, Object, Object, Object), the same shape as bootstrap. Every other
     * wrapper calls this method first.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(a_2.class, "", objectType4()), null);
            } catch (ReflectiveOperationException ex) {
                // A failed reflective lookup is turned into the matching LinkageError and stored,
                // so every later wrapper call fails the same way.
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The four-Object shape is required because Linkage.link hands the bootstrap exactly four
     * arguments through invokeWithArguments.
     */
    private static MethodType objectType4() {
        Class<?>[] types = { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Returns type String(Object, Object), shared by slots 0, 3, 7, 22, 26 and 36. The return
     * class here must match the cast at each invokeExact call exactly.
     */
    private static MethodType typeStringOfTwoObjects() {
        Class<?>[] types = { Object.class, Object.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 2 holds type c(Object). a calls it once, and its result is the first argument to
     * buildLogMessage.
     */
    private static c getReport(final Object first) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(2, null, ex);
            }
        }
        try {
            return (c) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type c(Object), shared by slots 2, 4, 8 and 20.
     */
    private static MethodType typeCOfObject() {
        Class<?>[] types = { Object.class };
        return MethodType.methodType(c.class, types);
    }

    /**
     * Slot 3 has the same type as slot 0 but is linked separately. Its result is the third
     * argument of the log call.
     */
    private static String buildFileName(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4 holds type c(Object). Its result, with a g$f.S value, feeds buildFileName.
     */
    private static c getSummary(final Object first) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(4, null, ex);
            }
        }
        try {
            return (c) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 5 holds type Path(Object, FileAttribute[]), shared with createFile (slot 11). Its Path
     * result is ignored by writeFile.
     */
    private static Path createDirectories(final Object first, final FileAttribute[] attributes) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typePathOfObjectAndAttributes(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(5, null, ex);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, attributes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The FileAttribute[] parameter is typed exactly, unlike the Object parameters. So callers
     * must pass a real array, as writeFile does.
     */
    private static MethodType typePathOfObjectAndAttributes() {
        Class<?>[] types = { Object.class, FileAttribute[].class };
        return MethodType.methodType(Path.class, types);
    }

    /**
     * Slot 6 holds type Path(Object, String[]). writeFile passes the directory string and an empty
     * array.
     */
    private static Path resolvePath(final Object first, final String[] more) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typePathOfObjectAndStrings(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(6, null, ex);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, more);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType typePathOfObjectAndStrings() {
        Class<?>[] types = { Object.class, String[].class };
        return MethodType.methodType(Path.class, types);
    }

    /**
     * Slot 7 holds type String(Object, Object). It gives the directory string that writeFile uses
     * both for the Path and for the File parent.
     */
    private static String joinPath(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(7, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 holds type c(Object). It is called once per writeFile call, so four times per run of
     * a.
     */
    private static c getDetails(final Object first) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(8, null, ex);
            }
        }
        try {
            return (c) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9 returns a primitive boolean. The cast on invokeExact must stay a primitive boolean,
     * because a Boolean cast would fail the exact-type check.
     */
    private static boolean exists(final Object first) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(9, null, ex);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type boolean(Object), used only by slot 9.
     */
    private static MethodType typeBooleanOfObject() {
        Class<?>[] types = { Object.class };
        return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 10 holds type Path(Object). Its result goes straight to exists.
     */
    private static Path toPath(final Object first) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typePathOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(10, null, ex);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type Path(Object), shared by slots 10, 12 and 14.
     */
    private static MethodType typePathOfObject() {
        Class<?>[] types = { Object.class };
        return MethodType.methodType(Path.class, types);
    }

    /**
     * Slot 11 has the same type as slot 5. writeFile calls it only when exists returned false.
     */
    private static Path createFile(final Object first, final FileAttribute[] attributes) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typePathOfObjectAndAttributes(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(11, null, ex);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first, attributes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12 holds type Path(Object). It supplies the path given to createFile.
     */
    private static Path normalizePath(final Object first) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typePathOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(12, null, ex);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13 holds type BufferedWriter(Object, Object, OpenOption[]). The charset travels as a
     * plain Object argument.
     */
    private static BufferedWriter newWriter(final Object first, final Object second, final OpenOption[] options) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeWriterOfObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(13, null, ex);
            }
        }
        try {
            return (BufferedWriter) ((CallSite) linked.get()).getTarget().invokeExact(first, second, options);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns the BufferedWriter type used only by slot 13. The OpenOption[] parameter is the one
     * exact array type in it.
     */
    private static MethodType typeWriterOfObjects() {
        Class<?>[] types = { Object.class, Object.class, OpenOption[].class };
        return MethodType.methodType(BufferedWriter.class, types);
    }

    /**
     * Slot 14 holds type Path(Object). It supplies the path on which the writer is opened.
     */
    private static Path toPathValue(final Object first) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typePathOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(14, null, ex);
            }
        }
        try {
            return (Path) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15 holds type void(Object, Object). No cast is written on the call, because a void
     * invokeExact used as a statement matches the void return.
     */
    private static void writeText(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(15, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type void(Object, Object), shared by slots 15 and 17.
     */
    private static MethodType typeVoidOfTwoObjects() {
        Class<?>[] types = { Object.class, Object.class };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 16 holds type void(Object). writeFile uses it only on the failure path after writing
     * has thrown.
     */
    private static void closeWriter(final Object first) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(16, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type void(Object), shared by slots 16, 18 and 19.
     */
    private static MethodType typeVoidOfObject() {
        Class<?>[] types = { Object.class };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot 17 receives the primary throwable and then the failure raised while closing, in that
     * order.
     */
    private static void addSuppressed(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(17, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18 holds type void(Object), linked independently of slots 16 and 19.
     */
    private static void closeQuietly(final Object first) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(18, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19 holds type void(Object). It is the last call writeFile makes on a writer that wrote
     * without error.
     */
    private static void finish(final Object first) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeVoidOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(19, null, ex);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20 holds type c(Object). It is called once for each buildContent call.
     */
    private static c getContext(final Object first) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeCOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(20, null, ex);
            }
        }
        try {
            return (c) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21 holds type StringBuilder(Object, Object). It is the first of eight builder wrappers
     * that share typeBuilderOfTwoObjects.
     */
    private static StringBuilder startBuilder(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(21, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type StringBuilder(Object, Object), shared by slots 21, 23, 24, 25, 32, 33, 34 and
     * 35.
     */
    private static MethodType typeBuilderOfTwoObjects() {
        Class<?>[] types = { Object.class, Object.class };
        return MethodType.methodType(StringBuilder.class, types);
    }

    /**
     * Slot 22 holds type String(Object, Object). Its result is the text that starts the builder.
     */
    private static String getTitle(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(22, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 23 holds a builder type. Its returned builder is discarded, because buildContent keeps
     * using its own reference.
     */
    private static StringBuilder appendSeparator(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(23, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 24 receives the builder returned by appendKey.
     */
    private static StringBuilder appendValue(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(24, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 25 is called before appendValue, since its result is appendValue's first argument.
     */
    private static StringBuilder appendKey(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(25, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 26 holds type String(Object, Object). It supplies the value that appendValue adds.
     */
    private static String getFooter(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(26, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 27 returns a primitive boolean taken from two Objects. It gates the entry loop in
     * buildContent.
     */
    private static boolean matchesEmpty(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(27, null, ex);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type boolean(Object, Object), shared by slots 27, 29, 30 and 31.
     */
    private static MethodType typeBooleanOfTwoObjects() {
        Class<?>[] types = { Object.class, Object.class };
        return MethodType.methodType(boolean.class, types);
    }

    /**
     * Slot 28 returns a raw Set. Its elements are cast to String one by one in the loop.
     */
    private static Set entries(final Object first) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeSetOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(28, null, ex);
            }
        }
        try {
            return (Set) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type Set(Object), used only by slot 28.
     */
    private static MethodType typeSetOfObject() {
        Class<?>[] types = { Object.class };
        return MethodType.methodType(Set.class, types);
    }

    /**
     * Slot 29 is the first of the three filter tests that each entry name goes through.
     */
    private static boolean isBlankEntry(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(29, null, ex);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30 is the second filter test. It runs only for entries that passed slot 29.
     */
    private static boolean hasPrefix(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(30, null, ex);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 31 is the third filter test. It runs only when slots 29 and 30 both returned false.
     */
    private static boolean hasSuffix(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBooleanOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(31, null, ex);
            }
        }
        try {
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 32 is the outermost call of an entry chain. Its second argument comes from getValue.
     */
    private static StringBuilder appendEntry(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(32, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 33 receives the builder that appendText returned.
     */
    private static StringBuilder appendTo(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(33, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 34 is the call in an entry chain that adds the entry name itself.
     */
    private static StringBuilder appendText(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(34, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 35 is the innermost call, so each entry's text starts with what it adds.
     */
    private static StringBuilder appendPrefix(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeBuilderOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(35, null, ex);
            }
        }
        try {
            return (StringBuilder) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 36 holds type String(Object, Object). It is evaluated only after slots 35, 34 and 33
     * have run for the same entry.
     */
    private static String getValue(final Object first, final Object second) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfTwoObjects(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(36, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 37 holds type String(Object). It gives buildContent its return value.
     */
    private static String toText(final Object first) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", typeStringOfObject(), ""), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(37, null, ex);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(first);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Returns type String(Object), used only by slot 37.
     */
    private static MethodType typeStringOfObject() {
        Class<?>[] types = { Object.class };
        return MethodType.methodType(String.class, types);
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class Linkage
    {
        /**
         * There are 38 slots, indices 0 to 37, one for each wrapper method. An index outside this
         * range throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(38);

        /**
         * Holds a CallSite in most slots and the bootstrap MethodHandle in slot 1.
         */
        final Object value;
        /**
         * Set only when linking failed. Every keep call in this class passes either value or error
         * as null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored result win. Threads that link the same slot at
         * once may each run link, but all of them then use the one Linkage that was kept.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every call, so a slot that failed to link never
         * retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with all four arguments, rejects any result that is not a
         * CallSite, and rejects a target whose type differs from arguments[2]. Errors pass through
         * as they are, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters, the first a Lookup. It passes the bootstrap
         * result through an identity handle for the class in arguments[2], so the value is
         * converted to that class before being returned.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the
         * matching exception type. The new error's cause is the original cause, or the exception
         * itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
