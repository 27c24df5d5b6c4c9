/*
 * Runs a start-up sequence in which every step is reached through a dynamically linked method
 * handle rather than a direct call. run fetches a holder and builds a context from it, derives a
 * base path and a candidate path, and falls back to the base when exists returns false for the
 * candidate. It then writes a combined path and a second entry into the context and passes the
 * holder to a. Each helper called from run owns one slot in Linkage.cells; on first use it asks
 * the bootstrap method, found through bootstrapHandle, for a CallSite and caches either the site
 * or the LinkageError. bootstrap turns its name and data arguments into a key and a decoded spec
 * naming a class, a method and a descriptor, and returns a ConstantCallSite, so linking work and
 * any link failure happen once per slot.
 */
package ru.branora.a.a;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReferenceArray;

import ru.branora.a.b_2;
import ru.branora.a.g;

public final class Bootstrap extends g {

    /**
     * The steps must run in this order because each feeds the next: the holder builds the context,
     * the base path gives the File and its name, and the candidate gives the combined path. Any
     * throwable from a linked target, checked or not, leaves through Linkage.pass unchanged, so
     * callers can see exceptions that the throws clause does not list.
     */
    public static void run(String... args) throws IOException, ru.branora.a.d {
        b_2 holder = obtainB2();
        ru.branora.a.c context = toContext(holder);
        String basePath = asString(a$a.n(""));
        File baseFile = toFile(new File(basePath));
        String start = nameOf(baseFile);
        // The candidate is start plus one extra segment; the Path is turned back into a String so
        // it can be resolved again below with no extra segments.
        String candidate = resolveFrom(start, new String[]{a$a.n("")}).toString();
        // When exists returns false for the candidate's File, the base path from the first step
        // replaces it, so the combined path is always built from one of these two strings.
        if (!exists(resolve(candidate, new String[0]).toFile())) {
            candidate = basePath;
        }
        // Two more segments are appended before the result is stored in the context.
        String resolvedPath = combine(candidate, new String[]{a$a.n(""), a$a.n("")}).toString();
        put(context, a$a.n(""), resolvedPath);
        putDefault(context, a$a.n(""), a$a.n(""));
        // The holder reaches a only after both entries have been written into the context built
        // from it.
        a(holder);
    }

    /**
     * Cell 0 caches the site for this helper, and a null cell means it is not linked yet. Two
     * threads may both link, but Linkage.keep lets only the first stored result stand and returns
     * that result to both.
     */
    private static ru.branora.a.c toContext(Object argument) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeOfC();
                String data = "";
                // Linkage.site compares this type with the returned target's type, so it must
                // match the argument and cast used with invokeExact below.
                linked = Linkage.keep(0, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                // A failed link is cached too, so every later call rethrows the same error from
                // linked.get() instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            // invokeExact needs the static types to equal the site type exactly, one Object
            // argument and a c result, which is why the cast sits directly on the call.
            return (ru.branora.a.c) handle.invokeExact(argument);
        } catch (Throwable thrown) {
            // pass rethrows thrown as it is, checked exceptions included; the throw keyword only
            // tells the compiler that control ends here.
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle of the static four-Object bootstrap method that every other helper
     * uses. A ReflectiveOperationException from the lookup is turned into the matching
     * LinkageError by Linkage.failure, so later callers get an Error from linked.get().
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Four Object parameters and an Object result let lookup, name, type and data pass through
     * invokeWithArguments without conversion.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType typeOfC() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(ru.branora.a.c.class, parameters);
    }

    /**
     * Same lazy linking as toContext, on cell 2, with a site type that takes no arguments.
     */
    private static b_2 obtainB2() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeOfB2();
                String data = "";
                linked = Linkage.keep(2, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (b_2) handle.invokeExact();
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType typeOfB2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(b_2.class, parameters);
    }

    /**
     * Same pattern on cell 3; nameOf shares this type but uses its own cell, so the two can link
     * to different targets.
     */
    private static String asString(Object argument) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeObjectToString();
                String data = "";
                linked = Linkage.keep(3, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (String) handle.invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Shared by asString and nameOf: one Object in, a String out.
     */
    private static MethodType typeObjectToString() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 4. The (boolean) cast must match the primitive boolean return in typeObjectToBoolean; a
     * Boolean cast would fail the exact type check.
     */
    private static boolean exists(Object argument) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeObjectToBoolean();
                String data = "";
                linked = Linkage.keep(4, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (boolean) handle.invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType typeObjectToBoolean() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /**
     * Cell 5; resolveFrom and combine share this type but keep separate cells.
     */
    private static Path resolve(Object base, String[] more) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeObjectStringsToPath();
                String data = "";
                linked = Linkage.keep(5, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (Path) handle.invokeExact(base, more);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Used by resolve, resolveFrom and combine, each taking a base object and a String array of
     * extra segments and returning a Path.
     */
    private static MethodType typeObjectStringsToPath() {
        Class<?>[] parameters = {Object.class, String[].class};
        return MethodType.methodType(Path.class, parameters);
    }

    /**
     * Cell 6, linked on its own even though its type equals resolve's.
     */
    private static Path resolveFrom(Object base, String[] more) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeObjectStringsToPath();
                String data = "";
                linked = Linkage.keep(6, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (Path) handle.invokeExact(base, more);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 7, using the same Object to String type as asString.
     */
    private static String nameOf(Object argument) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeObjectToString();
                String data = "";
                linked = Linkage.keep(7, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (String) handle.invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 8; the File cast must match typeObjectToFile exactly.
     */
    private static File toFile(Object argument) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeObjectToFile();
                String data = "";
                linked = Linkage.keep(8, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (File) handle.invokeExact(argument);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType typeObjectToFile() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(File.class, parameters);
    }

    /**
     * Cell 9, with the same base-plus-segments type as resolve.
     */
    private static Path combine(Object base, String[] more) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeObjectStringsToPath();
                String data = "";
                linked = Linkage.keep(9, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            return (Path) handle.invokeExact(base, more);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 10. The void site type means invokeExact has to be used as a statement with no cast, or
     * the exact type check fails.
     */
    private static void put(Object receiver, Object first, Object second) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeThreeObjectsVoid();
                String data = "";
                linked = Linkage.keep(10, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(receiver, first, second);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Shared by put and putDefault.
     */
    private static MethodType typeThreeObjectsVoid() {
        Class<?>[] parameters = {Object.class, Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 11, same void three-argument type as put but a separate link.
     */
    private static void putDefault(Object receiver, Object first, Object second) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodType type = typeThreeObjectsVoid();
                String data = "";
                linked = Linkage.keep(11, Linkage.site(bootstrap, lookup, name, type, data), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(receiver, first, second);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    // Decodes the call-site spec in data with a key taken from name, then links the described method.
    private static Object bootstrap(Object lookup, Object name, Object type, Object data) {
        try {
            // name may be a char[] or a String and needs at least eight chars; a shorter one
            // raises an index exception, which the catch below turns into BootstrapMethodError.
            char[] keyChars = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            int[] key = new int[4];
            // Each key word packs two chars, with the odd-indexed one in the high 16 bits: chars
            // 0x0001 and 0x0002 at indexes 0 and 1 give key[0] = 0x00020001.
            key[0] = keyChars[1] << 16 | keyChars[0];
            key[1] = keyChars[3] << 16 | keyChars[2];
            key[2] = keyChars[5] << 16 | keyChars[4];
            key[3] = keyChars[7] << 16 | keyChars[6];
            // A char[] data is decoded in place and so is changed for the caller; a String is
            // first copied by toCharArray.
            char[] spec = data instanceof char[] ? (char[]) data : ((String) data).toCharArray();
            int s0 = 0;
            int s1 = 0;
            int s2 = 0;
            int s3 = 0;
            int length = spec.length;
            for (int i = 0; i < length; i++) {
                // Every eight chars, starting at index 0, the four state words are stirred for 48
                // rounds with the key. The states carry over between blocks, so the stream for
                // each block depends on all earlier rounds.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; round++) {
                        // int additions wrap on overflow without error, and >> is an arithmetic
                        // shift, so sign bits spread into the shifted value.
                        s1 += s0 + (s0 << 6 ^ s0 >> 8) + (key[round % 4] + round);
                        s0 += s1 + (s1 << 6 ^ s1 >> 8) + (key[round % 4] + round);
                        s3 += s2 + (s2 << 6 ^ s2 >> 8) + (key[round % 4] + round);
                        s2 += s3 + (s3 << 6 ^ s3 >> 8) + (key[round % 4] + round);
                    }
                }
                // Chars take turns by i % 4: positions 0 and 2 use the high 16 bits of s0 and s2,
                // positions 1 and 3 the low 16 bits of s1 and s3, because the char cast keeps only
                // the low 16 bits of each result.
                switch (i % 4) {
                    case 0:
                        spec[i] = (char) (s0 >> 16 ^ spec[i]);
                        break;
                    case 1:
                        spec[i] = (char) (s1 ^ spec[i]);
                        break;
                    case 2:
                        spec[i] = (char) (s2 >> 16 ^ spec[i]);
                        break;
                    default:
                        spec[i] = (char) (s3 ^ spec[i]);
                        break;
                }
            }
            // Decoded layout: spec[0] selects the lookup kind, spec[1] is the class name length L,
            // the class name fills indexes 2 to L+1, spec[L+2] is the method name length N, and
            // the rest is the descriptor. With L = 5 and N = 3 the name starts at 8 and the
            // descriptor at 11.
            Class<?> cls = Class.forName(new String(spec, 2, spec[1]));
            int nameStart = spec[1] + 3;
            int nameLength = spec[spec[1] + 2];
            int descriptorStart = nameStart + nameLength;
            MethodHandle mh;
            // The value 184 selects findStatic; any other value selects findVirtual, whose handle
            // takes the receiver as its first parameter.
            switch (spec[0]) {
                case 184:
                    mh = ((MethodHandles.Lookup) lookup).findStatic(cls, new String(spec, nameStart, nameLength), MethodType.fromMethodDescriptorString(new String(spec, descriptorStart, spec.length - descriptorStart), Bootstrap.class.getClassLoader()));
                    break;
                default:
                    mh = ((MethodHandles.Lookup) lookup).findVirtual(cls, new String(spec, nameStart, nameLength), MethodType.fromMethodDescriptorString(new String(spec, descriptorStart, spec.length - descriptorStart), Bootstrap.class.getClassLoader()));
                    break;
            }
            // asType adapts the found handle to the site type, for instance casting an Object
            // argument to the receiver's class. ConstantCallSite fixes the target, so the cell
            // keeps that method for the life of the class.
            return new ConstantCallSite(mh.asType((MethodType) type));
        } catch (Exception e) {
            // Any Exception, such as an unknown class, a bad descriptor or a failed lookup,
            // becomes a BootstrapMethodError without a cause, while Errors pass through unchanged.
            throw new BootstrapMethodError();
        }
    }

    /**
     * Holds one linking result, either a value or a LinkageError, together with the shared table
     * of such results.
     */
    private static final class Linkage {

        /**
         * Twelve cells, one per index used above: 0 and 2 to 11 for the helpers, 1 for the
         * bootstrap handle. A cell moves from null to a result once and is never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only while the cell is still null, so when threads race the first
         * result wins and the others' new Linkage objects are dropped. Returning cells.get instead
         * of the new object gives every caller that same winner.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args holds lookup, name, type and data in that order, so args[2] is the requested
         * MethodType, and the returned target must have exactly that type. Errors, including a
         * BootstrapMethodError from bootstrap, are rethrown as they are; any other throwable is
         * wrapped in a BootstrapMethodError, which callers cache as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is reused as it is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException each
         * get their own Error type, and anything else falls back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                // The new error's cause is the original cause when there is one, or else the
                // reflective exception itself, so the trace of the failed lookup is kept.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, so the unchecked cast lets any
         * Throwable, checked ones included, be rethrown without wrapping or a throws clause. The
         * return type exists only so callers can write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
