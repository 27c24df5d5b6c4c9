/*
 * Builds an argument list from a shared state object, hands it to runCommand, and throws a d
 * carrying the int result whenever that result is nonzero. Each of the four entry points resolves
 * a name and passes it to check, which drives the whole flow. None of the helper methods check
 * calls does any work itself. Each one fetches a call site cached in a slot of Linkage.cells and
 * invokes its target with invokeExact. bootstrap resolves a target once per slot by turning
 * call-site data into a class, a method name and a descriptor, then finding a static or virtual
 * method. Both the resolved sites and any linkage failures stay cached for later calls.
 */
package ru.branora.a;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class Verifier {
    /**
     * Each Verifier owns one state instance, created with it. check reads it and getState exposes
     * it, so callers see the same object check uses.
     */
    private c state = new c();

    static {
        // The returned logger is discarded, so the call only makes SLF4J initialise when the class
        // loads.
        LoggerFactory.getLogger(Verifier.class);
    }

    public final c getState() {
        return this.state;
    }

    /**
     * Package-private, so only code in this package can create a Verifier.
     */
    Verifier() {}

    /**
     * Each of the four check methods differs only in the name it resolves and passes to check. Any
     * IOException or d comes from check.
     */
    final void checkFirst() throws IOException, d {
        check(a$e.x(""));
    }

    final void checkSecond() throws IOException, d {
        check(a$e.x(""));
    }

    final void checkThird() throws IOException, d {
        check(a$e.x(""));
    }

    final void checkFourth() throws IOException, d {
        check(g$f.S(""));
    }

    /**
     * Resolves everything through the static helpers below, so each helper's behaviour is whatever
     * target its cell links to. The list order matters, because runCommand receives it as one
     * ordered argument.
     */
    private void check(final String methodName) throws IOException, d {
        List values = new ArrayList();

        // The first element is derived from state and a resolved string.
        values.add(getTitle(this.state, g$f.S("")));
        // The nested calls run innermost first: appendKey adds methodName to a fresh builder,
        // appendValue then adds the getFooter result, and toText turns the builder into the second
        // element.
        values.add(toText(appendValue(appendKey(new StringBuilder(), methodName), getFooter(this.state, g$f.S("")))));

        // Extra entries are added only when matchesEmpty accepts methodName. Otherwise the list
        // holds just the two leading elements.
        if (matchesEmpty(methodName, g$f.S(""))) {
            // Iterates the set that entries derives from state.c. Each element is cast to String,
            // so a non-String element throws ClassCastException.
            for (Iterator iterator = entries(this.state.c).iterator(); iterator.hasNext(); ) {
                String key = (String) iterator.next();

                // A key is kept only if all three predicates reject it. Each kept key is followed
                // by its value, so the tail of the list always holds key/value pairs.
                if (!isBlankEntry(key, g$f.S(""))
                        && !hasPrefix(key, g$f.S(""))
                        && !hasSuffix(key, g$f.S(""))) {

                    values.add(key);
                    values.add(getValue(this.state, key));
                }
            }
        }

        // Zero means success. Any other code, negative values included, leads to the exception
        // below.
        int code = runCommand(values);

        // The message is built from a resolved prefix, methodName, a resolved separator, the code
        // and a resolved tail. The same code is also passed to d so callers can read it.
        if (code != 0) {
            throw new d(toMessage(appendTail(appendCode(appendTo(appendText(
                    new StringBuilder(g$f.S("")), methodName), g$f.S("")), code), g$f.S(""))), code);
        }
    }


    // Decrypts the call-site descriptor (keyed by the call-site name) and resolves the target method.
    private static Object bootstrap(final Object lookup, final Object name, final Object type, final Object data) {
        // Receives lookup, name, type and data as plain Objects because bootstrapType declares
        // four Object parameters. Callers reach it only through Linkage.site.
        MethodHandle methodHandle;

        try {
            // name may arrive as a char[] or a String. A failed cast throws ClassCastException,
            // which the catch turns into the String path.
            char[] nameChars;
            try {
                nameChars = (char[]) name;
            } catch (Exception ex) {
                nameChars = ((String) name).toCharArray();
            }

            // Packs the first eight chars of name into four ints, with the odd-indexed char in the
            // high half. For example, chars 0x41 and 0x42 give key[0] = 0x00420041. A name shorter
            // than eight chars throws an index exception, which the outer catch turns into
            // BootstrapMethodError.
            int[] key = new int[]{
                    nameChars[1] << 16 | nameChars[0],
                    nameChars[3] << 16 | nameChars[2],
                    nameChars[5] << 16 | nameChars[4],
                    nameChars[7] << 16 | nameChars[6]
            };

            // A char[] data is decoded in place, so the caller's array is overwritten. A String is
            // copied by toCharArray, so the String itself is untouched.
            char[] chars;
            try {
                chars = (char[]) data;
            } catch (Exception ex) {
                chars = ((String) data).toCharArray();
            }

            // Four int words form the keystream state. They start at zero and are never reset, so
            // every block depends on all the rounds before it. Additions wrap on overflow without
            // error.
            int a = 0, b = 0, c = 0, x = 0;

            for (int z = 0, max = chars.length; z < max; z += 1) {
                // Every eighth char, starting at index 0, the words are remixed through 48 rounds
                // that cycle key[0..3] plus the round index. Each 8-char block therefore gets
                // fresh words.
                if (z % 8 == 0) {
                    for (int i = 0; i <= 47; i++) {
                        a += b + ((b << 6) ^ (b >> 8)) + (key[i % 4] + i);
                        b += a + ((a << 6) ^ (a >> 8)) + (key[i % 4] + i);
                        c += x + ((x << 6) ^ (x >> 8)) + (key[i % 4] + i);
                        x += c + ((c << 6) ^ (c >> 8)) + (key[i % 4] + i);
                    }
                }

                // Each position in a block XORs with 16 bits of one word. Positions 0 and 4 use
                // b's upper half, 1 and 5 use a's lower half, 2 and 6 use x's upper half, and 3
                // and 7 use c's lower half. The char cast keeps only the low 16 bits.
                switch (z % 8) {
                    case 0:
                    case 4:
                        chars[z] = (char) (chars[z] ^ (b >> 16));
                        break;
                    case 1:
                    case 5:
                        chars[z] = (char) (chars[z] ^ a);
                        break;
                    case 2:
                    case 6:
                        chars[z] = (char) (chars[z] ^ (x >> 16));
                        break;
                    case 3:
                    case 7:
                        chars[z] = (char) (chars[z] ^ c);
                        break;
                }
            }

            // Decoded layout: chars[0] selects the lookup kind and chars[1] is the class-name
            // length n, with the name at [2, 2+n). chars[n+2] is the method-name length m, with
            // the name at [n+3, n+3+m). The descriptor runs from n+m+3 to the end. With n=5 and
            // m=3, the class spans indices 2–6, m sits at 7, the method spans 8–10 and the
            // descriptor starts at 11.
            switch (chars[0]) {
                // Only the value 184 selects findStatic. Every other first char selects
                // findVirtual, where the receiver becomes the handle's first parameter.
                case 184: {
                    methodHandle = ((MethodHandles.Lookup) lookup).findStatic(
                            Class.forName(new String(chars, 2, chars[1])),
                            new String(chars,
                                    chars[1] + 3,
                                    chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars,
                                            chars[1] + chars[chars[1] + 2] + 3,
                                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    Verifier.class.getClassLoader()));
                    break;
                }

                default: {
                    methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(
                            Class.forName(new String(chars, 2, chars[1])),
                            new String(chars,
                                    chars[1] + 3,
                                    chars[chars[1] + 2]),
                            MethodType.fromMethodDescriptorString(
                                    new String(chars,
                                            chars[1] + chars[chars[1] + 2] + 3,
                                            chars.length - (chars[1] + chars[chars[1] + 2] + 3)),
                                    Verifier.class.getClassLoader()));
                    break;
                }
            }

            // Adapts the handle to the call-site type. Linkage.site compares the target type with
            // that type, and the helpers' invokeExact needs an exact match.
            methodHandle = methodHandle.asType((MethodType) type);
        } catch (Exception ex) {
            // Any Exception, including a bad descriptor, a missing class or an index error,
            // becomes a BootstrapMethodError with no cause. Errors are not caught and pass through
            // unchanged.
            throw new BootstrapMethodError();
        }

        // A ConstantCallSite never changes its target, so each cell stays linked to the method
        // resolved on first use.
        return (new ConstantCallSite(methodHandle));
    }

    /**
     * This pattern repeats in every helper below. The first call links cell 0, and racing threads
     * all end up using whichever Linkage keep stored first. The cast and the Object parameters
     * make up the exact type invokeExact checks, so changing either throws
     * WrongMethodTypeException.
     */
    private static String getTitle(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(0);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(0, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(0, null, e);
            }
        }

        try {
            // get rethrows a cached LinkageError, so a cell that failed once fails the same way on
            // every later call.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked exceptions included, and never
            // returns. The throw only satisfies the compiler.
            throw Verifier.Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the four-Object-argument static method used to link every other
     * cell. Reflective failures are converted by failure so that only a LinkageError is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Verifier.Linkage link = Verifier.Linkage.cells.get(1);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(1, MethodHandles.lookup().findStatic(Verifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = Verifier.Linkage.keep(1, null, Verifier.Linkage.failure(e));
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(1, null, e);
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Four Object parameters and an Object return, matching bootstrap's signature.
        return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
    }

    private static MethodType stringPairType() {
        return MethodType.methodType(String.class, new Class[]{Object.class, Object.class});
    }

    /**
     * Cell 2 links a target taking one Object and returning String, and is called with a
     * StringBuilder in check.
     */
    private static String toText(final Object p1) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(2);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(2, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{Object.class});
    }

    /**
     * Cells 3, 4, 14, 16 and 17 all share builderPairType. Each still gets its own cell, so each
     * can link a different target.
     */
    private static StringBuilder appendValue(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(3);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(3, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(3, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static MethodType builderPairType() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Object.class});
    }

    private static StringBuilder appendKey(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(4);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(4, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(4, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static String getFooter(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(5);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(5, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    /**
     * Cells 6, 8, 9 and 10 return a primitive boolean. The (boolean) cast keeps the exact return
     * type invokeExact expects.
     */
    private static boolean matchesEmpty(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(6);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(6, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(6, null, e);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static MethodType booleanPairType() {
        return MethodType.methodType(Boolean.TYPE, new Class[]{Object.class, Object.class});
    }

    /**
     * Returns a raw Set, so check casts each element to String itself.
     */
    private static Set entries(final Object p1) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(7);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(7, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", setType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(7, null, e);
            }
        }

        try {
            return (Set) ((CallSite) link.get()).getTarget().invokeExact(p1);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static MethodType setType() {
        return MethodType.methodType(Set.class, new Class[]{Object.class});
    }

    private static boolean isBlankEntry(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(8);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(8, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(8, null, e);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static boolean hasPrefix(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(9);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(9, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(9, null, e);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static boolean hasSuffix(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(10);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(10, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(10, null, e);
            }
        }

        try {
            return (boolean) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static String getValue(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(11);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(11, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(11, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12 receives the whole argument list as one Object and returns a primitive int, which
     * check treats as a status code.
     */
    private static int runCommand(final Object p1) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(12);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(12, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(12, null, e);
            }
        }

        try {
            return (int) ((CallSite) link.get()).getTarget().invokeExact(p1);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static MethodType intType() {
        return MethodType.methodType(Integer.TYPE, new Class[]{Object.class});
    }

    private static String toMessage(final Object p1) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(13);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(13, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(13, null, e);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(p1);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static StringBuilder appendTail(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(14);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(14, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(14, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    /**
     * The second parameter is a primitive int, matching builderIntType, so the code is appended
     * without boxing.
     */
    private static StringBuilder appendCode(final Object p1, final int p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(15);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(15, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderIntType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(15, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static MethodType builderIntType() {
        return MethodType.methodType(StringBuilder.class, new Class[]{Object.class, Integer.TYPE});
    }

    private static StringBuilder appendTo(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(16);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(16, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(16, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    private static StringBuilder appendText(final Object p1, final Object p2) {
        Verifier.Linkage link = Verifier.Linkage.cells.get(17);

        if (link == null) {
            try {
                link = Verifier.Linkage.keep(17, Verifier.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderPairType(), ""), null);
            } catch (LinkageError e) {
                link = Verifier.Linkage.keep(17, null, e);
            }
        }

        try {
            return (StringBuilder) ((CallSite) link.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable thrown) {
            throw Verifier.Linkage.pass(thrown);
        }
    }

    @SuppressWarnings("all")
    private static final class Linkage {
        /**
         * Holds 18 slots, one per index 0 to 17 used by the helpers. A slot stays null until its
         * first link attempt.
         */
        static final AtomicReferenceArray<Verifier.Linkage> cells = new AtomicReferenceArray(18);
        /**
         * Exactly one of value and error is meaningful. keep is called with a null error on
         * success and a null value on failure.
         */
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes into an empty slot, so the first stored result wins and later
         * attempts are dropped. Returning cells.get gives every caller that same winner, even a
         * thread whose own attempt lost.
         */
        static Verifier.Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Verifier.Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the expected MethodType passed by each helper. A result that is not a
         * CallSite, or whose target type differs, is rejected. Errors propagate as they are, and
         * other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the reflective exception is mapped
         * to the matching error type, with IncompatibleClassChangeError as the default. The
         * original cause, or the exception itself, is kept as the cause.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError err = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                err = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(thrown.getMessage());
            }
            err.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return err;
        }

        /**
         * Erasure makes the cast to T unchecked, so any throwable, checked ones included, leaves
         * here without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
