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
import ru.branora.a.i;

public final class Launcher extends i {
    public static void main(String... args) throws IOException, ru.branora.a.d {
        b_2 loader = newHolder();
        ru.branora.a.c context = createContext(loader);
        String location = toText(a$c.A(""));
        File extension = newFile(new File(location));
        String base = absolutePath(extension);
        String extensionPath = resolvePath(base, new String[] { a$c.A("") }).toString();
        if (!exists(resolveChild(extensionPath, new String[0]).toFile())) {
            extensionPath = location;
        }
        String extensionJar = joinPaths(extensionPath, new String[] { a$c.A(""), a$c.A("") }).toString();
        setProperty(
            context,
            a$c.A(""),
            extensionJar
        );
        setOption(
            context,
            a$c.A(""),
            a$c.A("")
        );
        a(loader);
    }

    // Decodes the encoded descriptor (kind, owner class, member name, method type) and links a call site to it.
    private static Object bootstrap(final Object caller, final Object holderRaw, final Object type, final Object extraRaw) {
        try {
            char[] holder;
            try {
                holder = (char[]) holderRaw;
            } catch (Exception e) {
                holder = ((String) holderRaw).toCharArray();
            }

            int[] key = new int[4];
            key[0] = ((holder[1] << 16) | holder[0]);
            key[1] = ((holder[3] << 16) | holder[2]);
            key[2] = ((holder[5] << 16) | holder[4]);
            key[3] = ((holder[7] << 16) | holder[6]);

            char[] extra;
            try {
                extra = (char[]) extraRaw;
            } catch (Exception e) {
                extra = ((String) extraRaw).toCharArray();
            }
            int len = extra.length;

            int a = 0, b = 0, c = 0, d = 0;
            int temp = 0;
            for (int i = 0; i < len; i++) {
                if ((i % 8) == 0) {
                    for (int j = 0; j <= 47; j++) {
                        b += ((a + ((a << 6) ^ (a >> 8)) + (key[(j % 4)] + j)));
                        a += ((b + ((b << 6) ^ (b >> 8)) + (key[(j % 4)] + j)));
                        d += ((c + ((c << 6) ^ (c >> 8)) + (key[(j % 4)] + j)));
                        c += ((d + ((d << 6) ^ (d >> 8)) + (key[(j % 4)] + j)));
                    }
                }

                switch (i % 8) {
                case 0:
                    temp = a >> 16;
                    break;

                case 1:
                    temp = b;
                    break;

                case 2:
                    temp = c >> 16;
                    break;

                default:

                case 3:
                    temp = d;
                    break;

                case 4:
                    temp = a >> 16;
                    break;

                case 5:
                    temp = b;
                    break;

                case 6:
                    temp = c >> 16;
                    break;

                case 7:
                    temp = d;
                    break;
                }

                extra[i] ^= temp;
            }

            int i = 2;
            Class<?> clazz = Class.forName(new String(extra, i, extra[i - 1]));
            i += extra[i - 1];

            MethodHandle handle;
            switch (extra[0]) {
                case '¸':
                    handle = ((MethodHandles.Lookup) caller).findStatic(clazz,
                        new String(extra, i + 1, extra[i]),
                        MethodType.fromMethodDescriptorString(new String(extra, i + 1 + extra[i], extra.length - (i + 1 + extra[i])), Launcher.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) caller).findVirtual(clazz,
                        new String(extra, i + 1, extra[i]),
                        MethodType.fromMethodDescriptorString(new String(extra, i + 1 + extra[i], extra.length - (i + 1 + extra[i])), Launcher.class.getClassLoader()));
                    break;

            }

            return new ConstantCallSite(handle.asType((MethodType) type));
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
    }

    private static ru.branora.a.c createContext(final Object index) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(0)) == null) {
                try {
                    cell = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", contextType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(0, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (ru.branora.a.c) callSite.getTarget().invokeExact(index);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage cell;
        if ((cell = Linkage.cells.get(1)) == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(Launcher.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class, Object.class, Object.class });
    }

    private static MethodType contextType() {
        return MethodType.methodType(ru.branora.a.c.class, new Class<?>[] { Object.class });
    }

    private static b_2 newHolder() {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(2)) == null) {
                try {
                    cell = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", holderType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(2, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (b_2) callSite.getTarget().invokeExact();
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType holderType() {
        return MethodType.methodType(b_2.class, new Class<?>[] {});
    }

    private static String toText(final Object value) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(3)) == null) {
                try {
                    cell = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(3, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (String) callSite.getTarget().invokeExact(value);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] { Object.class });
    }

    private static boolean exists(final Object path) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(4)) == null) {
                try {
                    cell = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(4, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (boolean) callSite.getTarget().invokeExact(path);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType booleanType() {
        return MethodType.methodType(boolean.class, new Class<?>[] { Object.class });
    }

    private static Path resolveChild(final Object base, final String[] parts) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(5)) == null) {
                try {
                    cell = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(5, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (Path) callSite.getTarget().invokeExact(base, parts);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType pathType() {
        return MethodType.methodType(Path.class, new Class<?>[] { Object.class, String[].class });
    }

    private static Path resolvePath(final Object base, final String[] parts) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(6)) == null) {
                try {
                    cell = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(6, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (Path) callSite.getTarget().invokeExact(base, parts);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String absolutePath(final Object file) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(7)) == null) {
                try {
                    cell = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(7, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (String) callSite.getTarget().invokeExact(file);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static File newFile(final Object path) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(8)) == null) {
                try {
                    cell = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(8, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (File) callSite.getTarget().invokeExact(path);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType fileType() {
        return MethodType.methodType(File.class, new Class<?>[] { Object.class });
    }

    private static Path joinPaths(final Object base, final String[] parts) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(9)) == null) {
                try {
                    cell = Linkage.keep(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(9, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            return (Path) callSite.getTarget().invokeExact(base, parts);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static void setProperty(final Object context, final Object name, final Object value) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(10)) == null) {
                try {
                    cell = Linkage.keep(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(10, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            callSite.getTarget().invokeExact(context, name, value);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidType() {
        return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class, Object.class });
    }

    private static void setOption(final Object context, final Object name, final Object value) {
        CallSite callSite;
        {
            Linkage cell;
            if ((cell = Linkage.cells.get(11)) == null) {
                try {
                    cell = Linkage.keep(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(11, null, error);
                }
            }
            callSite = (CallSite) cell.get();
        }
        try {
            callSite.getTarget().invokeExact(context, name, value);
        } catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
