/*
 * Runs an external command with a timeout, reading its standard output and error on two background
 * threads and logging the outcome. Each step that touches the process (launch, wait, exit code,
 * streams) and the boxing of logged integers goes through a private helper. On first use, each
 * helper runs the uj bootstrap to resolve a method handle from encoded data, then caches the
 * resulting call site in a shared Linkage slot. Later calls reuse the cached site, or rethrow the
 * cached LinkageError if linking failed. The slots form an eight-entry table, and each is filled
 * lazily at most once.
 */
package ru.branora.a.b;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class a {
  private static final Logger log = LoggerFactory.getLogger(a.class);

  /**
   * Returns the process exit code, or -1 when the wait is interrupted before the exit code is
   * read. A timeout kills the process and surfaces as an IOException.
   */
  public static int a(List<String> args, int timeout) throws IOException {
    ProcessBuilder processBuilder = new ProcessBuilder(args);
    Process process = newProcess(processBuilder);
    int result = -1;
    // Both streams are read to EOF on their own threads so the child never blocks on a full pipe
    // while this thread waits; the second argument to IOUtils.toString is the encoding name.
    FutureTask<String> output = new FutureTask<>(() -> IOUtils.toString(inputStream(process), o.K("")));
    FutureTask<String> error = new FutureTask<>(() -> IOUtils.toString(errorStream(process), o.K("")));
    new Thread(output).start();
    new Thread(error).start();
    try {
      // timeout is in seconds and is widened to long for the helper; a false result means the
      // process had not finished in time.
      if (!waitFor(process, timeout, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        log.error(o.K(""), StringUtils.join(args, o.K("")), box(timeout));
        throw new IOException(o.K(""));
      }
      result = exitValue(process);
      log.debug(o.K(""), StringUtils.join(args, o.K("")), boxExit(result));
      // output.get() blocks until the reader thread reaches EOF, which normally follows process
      // exit.
      log.info(o.K(""), output.get());
      // Standard error is fetched and logged only on a non-zero exit; otherwise its task still
      // runs but is never read.
      if (result != 0) {
        log.error(o.K(""), error.get());
      }
    } catch (InterruptedException ex) {
      log.error(o.K(""), ex);
      Thread.currentThread().interrupt();
    } catch (ExecutionException ex) {
      // A failure inside either reader task, such as an IOException while reading, is unwrapped
      // and rethrown as an IOException.
      throw new IOException(ex.getCause());
    }
    return result;
  }

  public static int a(List<String> args) throws IOException {
    // Defaults the timeout to 30 seconds.
    return a(args, 30);
  }

  /*
   * Invokedynamic bootstrap: decodes the owner class, member name and descriptor
   * from the encoded data and binds a constant call site to the resolved method.
   */
  private static Object uj(Object caller, Object keyArg, Object type, Object dataArg) {
    try {
      // The key is the first eight chars, packed pairwise into four ints with the lower-index char
      // as the low half; e.g. chars 0x0001, 0x0002 give key[0] = 0x00020001.
      char[] keyA = keyArg instanceof String ? ((String)keyArg).toCharArray() : (char[])keyArg;
      int[] key = new int[4];
      key[0] = keyA[1] << 16 | keyA[0];
      key[1] = keyA[3] << 16 | keyA[2];
      key[2] = keyA[5] << 16 | keyA[4];
      key[3] = keyA[7] << 16 | keyA[6];
      int s10 = 0;
      int s11 = 0;
      int s20 = 0;
      int s21 = 0;
      char[] data = dataArg instanceof String ? ((String)dataArg).toCharArray() : (char[])dataArg;
      // Every eighth char, including index 0, the four state ints are advanced by 48 mixing
      // rounds, so each block of eight chars is XORed with fresh state.
      for (int i = 0, n = data.length; i < n; i++) {
        if (i % 8 == 0) {
          for (int r = 0; r <= 47; r++) {
            s10 += (s11 + ((s11 << 6) ^ (s11 >> 8))) + (key[r % 4] + r);
            s11 += (s10 + ((s10 << 6) ^ (s10 >> 8))) + (key[r % 4] + r);
            s20 += (s21 + ((s21 << 6) ^ (s21 >> 8))) + (key[r % 4] + r);
            s21 += (s20 + ((s20 << 6) ^ (s20 >> 8))) + (key[r % 4] + r);
          }
        }
        switch(i % 8) {
          // Positions 0, 2, 4 and 6 use the high halves of s11 and s21, the odd positions the low
          // halves of s10 and s20; the char cast keeps 16 bits.
          case 0: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ (s11 >> 16)); break;
          case 1: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ s10);break;
          case 2: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ (s21 >> 16));break;
          case 3: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ s20);break;
          case 4: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ (s11 >> 16));break;
          case 5: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ s10);break;
          case 6: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ (s21 >> 16));break;
          case 7: data[i] = (char)((data[i] & 0xFFFFFFFF) ^ s20);break;
        }
      }
      // Decoded layout: data[0] picks the lookup kind, data[1] is the class-name length and the
      // name starts at index 2, then one length char, the member name, and the descriptor to the
      // end; e.g. data[1] = 5 puts the class name at 2..6, the name length at 7 and the name from
      // 8.
      Class<?> cls = Class.forName(new String(data, 2, data[1]));
      int nameOffset = data[1] + 3;
      int nameLength = data[data[1] + 2];
      int descriptorOffset = nameOffset + nameLength;
      MethodHandle target;
      // The one marker value selects a static lookup; any other value resolves a virtual method,
      // which takes the receiver as its first parameter.
      switch(data[0]) {
        case '\u00b8':
          {
            target = ((MethodHandles.Lookup) caller).findStatic(
                cls,
                new String(data, nameOffset, nameLength),
                MethodType.fromMethodDescriptorString(
                    new String(data, descriptorOffset, data.length - descriptorOffset),
                    a.class.getClassLoader()));
            break;
          }
        default:
          {
            target = ((MethodHandles.Lookup) caller).findVirtual(
                cls,
                new String(data, nameOffset, nameLength),
                MethodType.fromMethodDescriptorString(
                    new String(data, descriptorOffset, data.length - descriptorOffset),
                    a.class.getClassLoader()));
            break;
          }
      }
      // asType adapts the resolved handle to the exact type the call site requested, which the
      // Linkage.site check then compares.
      return new ConstantCallSite(target.asType((MethodType) type));
    } catch (Exception ex) {
      // Any failure, including a bad key or a malformed decoded layout, is reported without a
      // cause.
      throw new BootstrapMethodError();
    }
  }

  /**
   * Slot 0; the linked target takes the builder as Object and must return Process exactly, because
   * invokeExact fails on any type mismatch.
   */
  private static Process newProcess(Object arg1) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            0, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "", processType(), ""
        ),
            null
        );
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      // Throwables from the target, checked ones included, pass through unchanged via
      // Linkage.pass.
      return (java.lang.Process)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg1);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * Slot 1 caches the bootstrap handle shared by every other helper; reflective lookup failures
   * are converted to the matching LinkageError so they are cached and rethrown like linking
   * errors.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            1, MethodHandles.lookup().findStatic(a.class,
                "",
                bootstrapType()
            ),
            null
        );
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(1, null, ex);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class[]{Object.class, Object.class, Object.class, Object.class});
  }

  private static MethodType processType() {
    return MethodType.methodType(Process.class, new Class[]{Object.class});
  }

  /**
   * Slot 2; declaring InterruptedException lets the caller catch it, since Linkage.pass rethrows
   * it unchecked.
   */
  private static boolean waitFor(Object arg1, long arg2, Object arg3) throws InterruptedException {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            2, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "", waitForType(), ""
        ),
            null
        );
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    try {
      return (boolean)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg1, arg2, arg3);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType waitForType() {
    return MethodType.methodType(boolean.class, new Class[]{Object.class, long.class, Object.class});
  }

  /**
   * Slot 3 and boxExit's slot 5 share the int-to-Integer type but link independent call sites.
   */
  private static Integer box(int arg1) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    integerType(),
                ""
           ),
            null
        );
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      return (java.lang.Integer)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg1);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType integerType() {
    return MethodType.methodType(Integer.class, new Class[]{int.class});
  }

  private static int exitValue(Object arg1) {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            4, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                exitValueType(),
                ""
            ),
            null
        );
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    try {
      return (int)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg1);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType exitValueType() {
    return MethodType.methodType(int.class, new Class[]{Object.class});
  }

  private static Integer boxExit(int arg1) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "", integerType(), ""),
            null
        );
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (java.lang.Integer)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg1);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * Slots 6 and 7 link the two stream accessors separately, though both use streamType.
   */
  private static InputStream inputStream(Object arg1) {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            6, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "",
                streamType(),
                ""
            ),
            null
        );
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    try {
      return (java.io.InputStream)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg1);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType streamType() {
    return MethodType.methodType(InputStream.class, new Class[]{Object.class});
  }

  private static InputStream errorStream(Object arg1) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    streamType(),
                    ""
            ),
            null
        );
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (java.io.InputStream)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(arg1);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * Caches one linking outcome per slot: either a value or the LinkageError to rethrow on every
   * later use.
   */
  private static final class Linkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
        cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(
        int key, Object value, LinkageError error) {
      // compareAndSet installs only into an empty slot, so threads racing on first use all end up
      // with the first stored Linkage.
      cells.compareAndSet(key, null, new Linkage(value, error));
      return cells.get(key);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(java.lang.invoke.MethodHandle bsm, Object... args) {
      Object o;
      try {
        // args are the lookup, name, requested type and data, so args[2] is the MethodType the
        // returned call site must match exactly.
        o = bsm.invokeWithArguments(args);
        if (!(o instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite)o).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return o;
    }

    static Object constant(java.lang.invoke.MethodHandle bsm, Object... args) {
      Object o;
      try {
        if (bsm.type().parameterCount() < 2) {
          throw new BootstrapMethodError();
        }
        if (bsm.type().parameterType(0) !=
            java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        o = java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).
            invoke(bsm.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
      return o;
    }

    /**
     * A LinkageError already present as the cause is reused; otherwise the exception type picks
     * the error, defaulting to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError)ex.getCause();
      }
      LinkageError e;
      e = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        e = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(ex.getMessage());
      }
      // The original exception becomes the cause when it has no cause of its own.
      e.initCause(ex.getCause() == null ? ex : ex.getCause());
      return e;
    }

    /**
     * The unchecked cast lets checked throwables escape without being declared; it never returns,
     * and the return type exists only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
