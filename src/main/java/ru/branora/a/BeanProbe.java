/*
 * Builds, once per instance, a map from each property name of ProbeBean to its read method, then
 * answers probe(property) by calling that getter on a fresh ProbeBean and turning the value, or
 * the failure, into a string. Each reflective step goes through a wrapper method that links a call
 * site on first use and keeps it in its own numbered cell of Linkage.cells. Cell 1 holds the
 * handle to bootstrap, and every other cell needs it to link. bootstrap rebuilds a target from its
 * character arguments and adapts it to the call-site type. A cell, once filled, is never replaced,
 * and a failed link is rethrown on each later call.
 */
package ru.branora.a;

import es.programador.transport.probe.ProbeBean;
import es.programador.transport.probe.a;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class BeanProbe {
    /**
     * Filled only by the constructor, keyed by property name; if two descriptors give the same
     * name, the last method put replaces the earlier one.
     */
    private Map<String, Method> getters = new HashMap<String, Method>();

    private static b_2 instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static b_2 getInstance() {
        if (instance == null) {
            instance = new b_2();
        }
        return instance;
    }

    public BeanProbe() {
        BeanInfo beanInfo;
        try {
            // Goes through call-site cell 0; a checked IntrospectionException from the target
            // reaches this catch through Linkage.rethrow.
            beanInfo = getBeanInfo(ProbeBean.class);
        } catch (IntrospectionException e) {
            throw new a(e);
        }
        
        // Pairs each descriptor's name, from cell 3, with its read method, from cell 2.
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            Method method = readMethod(pd);
            String property = propertyName(pd);
            getters.put(property, method);
        }
    }

    public String probe(String property) {
        Method method = getters.get(property);
        // r keeps this value and is returned unchanged when getters has no entry for property.
        String r = g$f.S("");
        if (method != null) {
            // A new bean for each call, so nothing one probe does to a bean is seen by the next.
            ProbeBean instance = new ProbeBean();
            try {
                // The empty argument array matches a getter that takes no parameters.
                Object value = invokeGetter(method, instance, new Object[0]);
                r = stringify(value);
            } catch (IllegalArgumentException e) {
                r = describeError(e);
            } catch (IllegalAccessException e) {
                r = describeError(e);
            } catch (InvocationTargetException e) {
                // The cause thrown inside the getter is described, not the wrapping
                // InvocationTargetException.
                r = describeCause(causeOf(e));
            } catch (IllegalStateException e) {
                r = describeError(e);
            }
        }
        return r;
    }

    // Call-site bootstrap: the name argument carries the key, the last argument the encrypted target descriptor.
    private static Object bootstrap(Object lookup, Object name, Object type, Object descriptor) {
        // Every failure in this method, from a short key to an unknown class, ends in the catch
        // below.
        try {
            char[] key = name instanceof char[] ? (char[]) name : ((String) name).toCharArray();
            int[] seed = new int[4];
            // Packs two key chars per seed word, high then low; e.g. key[0]='A' (0x41) and
            // key[1]='B' (0x42) give seed[0]=0x00420041. The key needs at least eight chars.
            seed[0] = key[1] << 16 | key[0];
            seed[1] = key[3] << 16 | key[2];
            seed[2] = key[5] << 16 | key[4];
            seed[3] = key[7] << 16 | key[6];
            char[] chars = descriptor instanceof char[] ? (char[]) descriptor : ((String) descriptor).toCharArray();
            // The four mixing registers start at zero on each call, so the same key always gives
            // the same keystream.
            int m0 = 0;
            int m1 = 0;
            int m2 = 0;
            int m3 = 0;
            int len = chars.length;
            for (int i = 0; i < len; i++) {
                // At the start of every 8-char block the registers are stirred for 48 rounds,
                // adding seed[j % 4] + j; the registers carry over, so each block's keystream
                // depends on all earlier blocks.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        m1 += m0 + (m0 << 6 ^ m0 >> 8) + (seed[j % 4] + j);
                        m0 += m1 + (m1 << 6 ^ m1 >> 8) + (seed[j % 4] + j);
                        m3 += m2 + (m2 << 6 ^ m2 >> 8) + (seed[j % 4] + j);
                        m2 += m3 + (m3 << 6 ^ m3 >> 8) + (seed[j % 4] + j);
                    }
                }
                // XORs the char in place with one register: even positions use the high 16 bits of
                // m0 or m2, odd positions the low 16 bits of m1 or m3, since the char cast drops
                // the rest; positions 4-7 repeat the pattern of 0-3. A char[] descriptor is
                // changed in place.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (m0 >> 16 ^ chars[i]);
                        break;
                    case 1:
                        chars[i] = (char) (m1 ^ chars[i]);
                        break;
                    case 2:
                        chars[i] = (char) (m2 >> 16 ^ chars[i]);
                        break;
                    case 3:
                        chars[i] = (char) (m3 ^ chars[i]);
                        break;
                    case 4:
                        chars[i] = (char) (m0 >> 16 ^ chars[i]);
                        break;
                    case 5:
                        chars[i] = (char) (m1 ^ chars[i]);
                        break;
                    case 6:
                        chars[i] = (char) (m2 >> 16 ^ chars[i]);
                        break;
                    case 7:
                        chars[i] = (char) (m3 ^ chars[i]);
                        break;
                    default:
                        break;
                }
            }
            // Layout: kind, owner length, owner, name length, name, method descriptor
            Class owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle mh;
            // The first char selects findStatic or findVirtual. chars[1] is the owner length, the
            // name length sits at chars[1]+2 and the name starts at chars[1]+3; e.g. owner length
            // 5 puts the owner at 2..6, the name length at 7 and the name from 8, and a name of
            // length 3 puts the descriptor from 11 to the end.
            if (chars[0] == '\u00b8') {
                mh = ((MethodHandles.Lookup) lookup).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                        chars.length - (chars[1] + chars[chars[1] + 2] + 3)), BeanProbe.class.getClassLoader()));
            } else {
                mh = ((MethodHandles.Lookup) lookup).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]),
                        MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3,
                        chars.length - (chars[1] + chars[chars[1] + 2] + 3)), BeanProbe.class.getClassLoader()));
            }
            // Adapts the found handle to the call-site type, so the wrappers' invokeExact calls
            // with Object parameters match exactly.
            mh = mh.asType((MethodType) type);
            return new ConstantCallSite(mh);
        } catch (Exception e) {
            // The cause is not attached, so the original failure cannot be read from this error.
            throw new BootstrapMethodError();
        }
    }

    private static BeanInfo getBeanInfo(Object bean) throws IntrospectionException {
        // Links on the first call and keeps the site in cell 0; keep returns whichever Linkage was
        // stored first, so racing threads share one site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", beanInfoType(), ""), null);
            } catch (LinkageError error) {
                // Caches the link failure, so every later call rethrows this same error from
                // get().
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            // invokeExact needs the exact (Object)BeanInfo type given by beanInfoType, so the
            // parameter stays Object and the result is cast.
            return (BeanInfo) target.invokeExact(bean);
        } catch (Throwable thrown) {
            // rethrow lets a checked throwable from the target, such as IntrospectionException,
            // leave unwrapped.
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle itself; each other cell links through it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BeanProbe.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception into a LinkageError so it fits the cached
                // error field.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Four Object parameters and an Object result, matching bootstrap's declared signature.
        return MethodType.methodType(Object.class, Object.class, Object.class, Object.class, Object.class);
    }

    private static MethodType beanInfoType() {
        return MethodType.methodType(BeanInfo.class, new Class<?>[]{Object.class});
    }

    private static Method readMethod(Object descriptor) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Cell 2, linked like cell 0, with target type (Object)Method.
                linked = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", readMethodType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (Method) target.invokeExact(descriptor);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType readMethodType() {
        return MethodType.methodType(Method.class, new Class<?>[]{Object.class});
    }

    private static String propertyName(Object descriptor) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Cell 3; it shares stringType with cells 4, 6 and 7, but each cell links its own
                // site.
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(descriptor);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{Object.class});
    }

    private static String stringify(Object value) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Cell 4 turns the getter's returned value into the probe result.
                linked = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(value);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static Object invokeGetter(Object method, Object bean, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Cell 5 uses the (Object, Object, Object[])Object type from invokeType.
                linked = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", invokeType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            // Checked exceptions from the target pass through rethrow, which is how probe sees
            // IllegalAccessException and InvocationTargetException.
            return target.invokeExact(method, bean, args);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType invokeType() {
        return MethodType.methodType(Object.class, new Class<?>[]{Object.class, Object.class, Object[].class});
    }

    private static String describeError(Object error) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Cell 6 describes exceptions caught directly in probe.
                linked = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(error);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static String describeCause(Object cause) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Cell 7 describes the cause taken from an InvocationTargetException.
                linked = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(cause);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static Throwable causeOf(Object exception) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                // Cell 8 has target type (Object)Throwable and gives the cause that probe passes
                // to describeCause.
                linked = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", throwableType(), ""), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            return (Throwable) target.invokeExact(exception);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType throwableType() {
        return MethodType.methodType(Throwable.class, new Class<?>[]{Object.class});
    }

    // Lazily linked call sites, one cell per site; a failed link is remembered and rethrown on every use.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per wrapper; a slot goes from null to a value once and
         * is never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot, so the first Linkage stored wins;
            // reading the slot back returns the winner even when this thread's Linkage was thrown
            // away.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown on each call, so a site that failed to link never
                // retries.
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                Object made = bootstrapMethod.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed to link; a site whose target type differs
                // is refused and reaches the caller as a BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... arguments) {
            try {
                // Needs at least two parameters with a Lookup first; the identity handle for the
                // class in arguments[2] then casts the bootstrap result to that class.
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // subclass, IncompatibleClassChangeError by default, with roe's cause, or roe itself,
            // attached.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        /**
         * The cast to T is unchecked, so any throwable, checked or not, leaves without being
         * declared; the RuntimeException return type lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
