/*
 * Starts the program by routing each library call through a lazily linked call site: every private
 * helper owns one slot in Linkage.cells, links it once by running bootstrap on encoded data, and
 * then invokes the cached target with an exact method type. Both entry points, a and main, run the
 * same sequence: obtain a holder, derive a context from it, build a path from a decoded location,
 * fall back to that raw location when the check through slot 4 returns false, append two segments,
 * write two entries into the context and pass the holder on. Paired helpers such as toContext and
 * createContext share a slot, so whichever runs first links it and the other reuses that site.
 * Linking failures are cached too, so a slot that failed once rethrows the same error on every
 * later call.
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

public final class Launcher extends g {
	/**
	 * Mirrors main step for step but uses the first helper of each pair, so both entry points go
	 * through the same slots 0 to 11.
	 */
	public static void a(String... args) throws IOException, ru.branora.a.d {
		b_2 holder = getB2();
		ru.branora.a.c context = toContext(holder);
		// Decoded text passes through slot 3 to become the base location, and this raw value is
		// kept as the fallback below.
		String location = toStr(a$a.n(""));
		// Wraps the location in a File, converts it through slot 8, turns that into a String
		// through slot 7, then combines it with one more decoded segment through slot 6.
		String path = resolveFrom(nameOf(toFile(new File(location))), new String[] { a$a.n("") }).toString();
		// When the boolean from slot 4 on this file is false, the derived path is dropped and the
		// later segments are appended to the raw location instead.
		if (!exists(resolve(path, new String[0]).toFile())) {
			path = location;
		}
		// Two further decoded segments are appended through slot 9, giving the value written into
		// the context next.
		String target = combine(path, new String[] { a$a.n(""), a$a.n("") }).toString();
		put(context, a$a.n(""), target);
		putDefault(context, a$a.n(""), a$a.n(""));
		a(holder);
	}

	/**
	 * Runs the same sequence as a through the second helper of each pair; because the pairs share
	 * slots, whichever entry point runs first links the sites the other later reuses.
	 */
	public static void main(String... args) throws IOException, ru.branora.a.d {
		b_2 holder = newHolder();
		ru.branora.a.c context = createContext(holder);
		String location = toText(a$c.A(""));
		File file = newFile(new File(location));
		String base = absolutePath(file);
		String path = resolvePath(base, new String[] { a$c.A("") }).toString();
		if (!exists(resolveChild(path, new String[0]).toFile())) {
			path = location;
		}
		String target = joinPaths(path, new String[] { a$c.A(""), a$c.A("") }).toString();
		setProperty(
			context,
			a$c.A(""),
			target
		);
		setOption(
			context,
			a$c.A(""),
			a$c.A("")
		);
		a(holder);
	}

	/**
	 * Decodes the owner, name and descriptor of the target method from the data argument, using the key
	 * argument, and binds a constant call site to it.
	 */
	private static Object bootstrap(Object lookup, Object keyObj, Object typeObj, Object dataObj) {
		MethodHandle handle;
		try {
			// A String key makes the char[] cast throw ClassCastException, which routes to
			// toCharArray; a char[] key is used directly.
			char[] key;
			try {
				key = (char[]) keyObj;
			} catch (Exception e) {
				key = ((String) keyObj).toCharArray();
			}
			// Packs eight key chars into four ints, two chars each with the higher-index char in
			// the upper half; key chars 0x0041 and 0x0042 at indices 0 and 1 give rounds[0] =
			// 0x00420041. A key shorter than eight chars throws ArrayIndexOutOfBoundsException,
			// which the outer catch turns into BootstrapMethodError.
			int[] rounds = new int[4];
			rounds[0] = (key[1] << 16) | key[0];
			rounds[1] = (key[3] << 16) | key[2];
			rounds[2] = (key[5] << 16) | key[4];
			rounds[3] = (key[7] << 16) | key[6];
			char[] decoded;
			// A char[] data argument is decrypted in place, overwriting the caller's array; a
			// String yields a fresh copy through toCharArray.
			try {
				decoded = (char[]) dataObj;
			} catch (Exception e) {
				decoded = ((String) dataObj).toCharArray();
			}
			// The four mix words start at zero and are never reset, so each eight-char block's key
			// stream depends on every earlier block as well as on the key.
			int mixA = 0;
			int mixB = 0;
			int mixC = 0;
			int mixD = 0;
			int length = decoded.length;
			for (int index = 0; index < length; index++) {
				// the key stream is re-mixed every eight characters
				if ((index % 8) == 0) {
					// Forty-eight rounds of add, shift and xor, cycling through rounds[0..3] with
					// the round number added, refresh all four mix words before each block.
					for (int i = 0; i <= 47; i++) {
						mixB += mixA + ((mixA << 6) ^ (mixA >> 8)) + (rounds[i % 4] + i);
						mixA += mixB + ((mixB << 6) ^ (mixB >> 8)) + (rounds[i % 4] + i);
						mixD += mixC + ((mixC << 6) ^ (mixC >> 8)) + (rounds[i % 4] + i);
						mixC += mixD + ((mixD << 6) ^ (mixD >> 8)) + (rounds[i % 4] + i);
					}
				}
				// Positions 0 and 4 use the high 16 bits of mixA and positions 2 and 6 those of
				// mixC, while 1, 5, 3 and 7 use mixB and mixD, whose cast to char keeps only their
				// low 16 bits.
				switch (index % 8) {
				case 0:
					decoded[index] = (char) (decoded[index] ^ (mixA >> 16));
					break;
				case 1:
					decoded[index] = (char) (decoded[index] ^ mixB);
					break;
				case 2:
					decoded[index] = (char) (decoded[index] ^ (mixC >> 16));
					break;
				case 3:
					decoded[index] = (char) (decoded[index] ^ mixD);
					break;
				case 4:
					decoded[index] = (char) (decoded[index] ^ (mixA >> 16));
					break;
				case 5:
					decoded[index] = (char) (decoded[index] ^ mixB);
					break;
				case 6:
					decoded[index] = (char) (decoded[index] ^ (mixC >> 16));
					break;
				case 7:
					decoded[index] = (char) (decoded[index] ^ mixD);
					break;
				}
			}
			// Decoded layout: char 0 is the invoke opcode, char 1 the owner name length, the owner
			// name starts at index 2, then come a name length char, the name, and the descriptor
			// up to the end. With owner length 5 the owner spans indices 2 to 6, the name length
			// sits at 7 and the name starts at 8; a name length of 3 puts the descriptor at 5 + 3
			// + 3 = 11.
			Class<?> owner = Class.forName(new String(decoded, 2, decoded[1]));
			MethodHandle found;
			// Only opcode 184 selects a static lookup; every other value is looked up as a virtual
			// method on owner.
			switch (decoded[0]) {
			case /* invokestatic */ 184:
				found = ((MethodHandles.Lookup) lookup).findStatic(owner,
						new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(decoded,
								decoded[1] + decoded[decoded[1] + 2] + 3,
								decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)),
								Launcher.class.getClassLoader()));
				break;
			default:
				found = ((MethodHandles.Lookup) lookup).findVirtual(owner,
						new String(decoded, decoded[1] + 3, decoded[decoded[1] + 2]),
						MethodType.fromMethodDescriptorString(new String(decoded,
								decoded[1] + decoded[decoded[1] + 2] + 3,
								decoded.length - (decoded[1] + decoded[decoded[1] + 2] + 3)),
								Launcher.class.getClassLoader()));
				break;
			}
			// asType adapts the found handle to the type the call site was requested with, so that
			// the invokeExact in each helper matches.
			handle = found.asType((MethodType) typeObj);
		} catch (Exception e) {
			// Every failure, whether a bad cast, short key, unknown class or missing method,
			// surfaces as a BootstrapMethodError carrying no cause.
			throw new BootstrapMethodError();
		}
		// A ConstantCallSite fixes the target, so each slot resolves to one method for the life of
		// the class.
		return new ConstantCallSite(handle);
	}

	/**
	 * Links slot 0 on first use by running bootstrap with the lookup, a name, contextType and
	 * data, then invokes it; the result cast and the Object argument give invokeExact the type
	 * (Object)c, and changing either would throw WrongMethodTypeException.
	 */
	private static ru.branora.a.c toContext(Object arg1) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextType(), ""), null);
			} catch (LinkageError error) {
				// The LinkageError is stored in the slot, so this and every later call rethrow it
				// from get.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			return (ru.branora.a.c) ((CallSite) linked.get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			// pass rethrows the target's throwable unchanged, checked or not; the throw keyword
			// only satisfies the compiler.
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 1 caches the handle to the static bootstrap method, which every other slot needs before
	 * it can link.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Launcher.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException exception) {
				// A reflective lookup failure is converted into the matching LinkageError and
				// cached like any other linking failure.
				linked = Linkage.keep(1, null, Linkage.failure(exception));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Four Object parameters match bootstrap: lookup, key, requested type and data, in that order.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(Object.class, new Class<?>[] { Object.class, Object.class, Object.class,
				Object.class });
	}

	/**
	 * Must equal the type of slot 0's target after asType, since site compares the two with
	 * equals.
	 */
	private static MethodType contextType() {
		return MethodType.methodType(ru.branora.a.c.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 2 takes no arguments; newHolder uses the same slot with an equal type from holderType,
	 * so either may link it first.
	 */
	private static b_2 getB2() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", b2Type(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (b_2) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType b2Type() {
		return MethodType.methodType(b_2.class, new Class<?>[] {});
	}

	/**
	 * Slot 3, shared with toText, returns a String from one Object argument.
	 */
	private static String toStr(Object arg1) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType stringType() {
		return MethodType.methodType(String.class, new Class<?>[] { Object.class });
	}

	/**
	 * The boolean cast fixes a primitive return type for invokeExact; casting to Boolean instead
	 * would no longer match the linked site.
	 */
	private static boolean exists(Object arg1) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType booleanType() {
		return MethodType.methodType(boolean.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slots 5, 6 and 9 share pathType, but each keeps its own cache entry and call site.
	 */
	private static Path resolve(Object arg1, String[] arg2) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Path) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType pathType() {
		return MethodType.methodType(Path.class, new Class<?>[] { Object.class, String[].class });
	}

	/**
	 * Slot 6, shared with resolvePath.
	 */
	private static Path resolveFrom(Object arg1, String[] arg2) {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		try {
			return (Path) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 7, shared with absolutePath, uses the same stringType as slot 3.
	 */
	private static String nameOf(Object arg1) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 8, shared with newFile.
	 */
	private static File toFile(Object arg1) {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		try {
			return (File) ((CallSite) linked.get()).getTarget().invokeExact(arg1);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType fileType() {
		return MethodType.methodType(File.class, new Class<?>[] { Object.class });
	}

	/**
	 * Slot 9, shared with joinPaths.
	 */
	private static Path combine(Object arg1, String[] arg2) {
		Linkage linked = Linkage.cells.get(9);
		if (linked == null) {
			try {
				linked = Linkage.keep(9,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(9, null, error);
			}
		}
		try {
			return (Path) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 10 returns void, so invokeExact stands as a statement; using its result would change
	 * the expected return type and break the match.
	 */
	private static void put(Object arg1, Object arg2, Object arg3) {
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2, arg3);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Shared by slots 10 and 11: three Object parameters and no result.
	 */
	private static MethodType voidType() {
		return MethodType.methodType(void.class, new Class<?>[] { Object.class, Object.class, Object.class });
	}

	/**
	 * Slot 11, shared with setOption.
	 */
	private static void putDefault(Object arg1, Object arg2, Object arg3) {
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2, arg3);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Links slot 0 as toContext does, but splits fetching the site from invoking it. Since only
	 * the first caller links, changing contextType or the result cast here alone makes the later
	 * caller fail in invokeExact.
	 */
	private static ru.branora.a.c createContext(final Object index) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(0)) == null) {
				try {
					cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", contextType(), ""), null);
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

	/**
	 * Second user of slot 2, paired with getB2.
	 */
	private static b_2 newHolder() {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(2)) == null) {
				try {
					cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", holderType(), ""), null);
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

	/**
	 * Second user of slot 3, paired with toStr.
	 */
	private static String toText(final Object value) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(3)) == null) {
				try {
					cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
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

	/**
	 * Second user of slot 5, paired with resolve.
	 */
	private static Path resolveChild(final Object base, final String[] parts) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(5)) == null) {
				try {
					cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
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

	/**
	 * Second user of slot 6, paired with resolveFrom.
	 */
	private static Path resolvePath(final Object base, final String[] parts) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(6)) == null) {
				try {
					cell = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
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

	/**
	 * Second user of slot 7, paired with nameOf.
	 */
	private static String absolutePath(final Object file) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(7)) == null) {
				try {
					cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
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

	/**
	 * Second user of slot 8, paired with toFile.
	 */
	private static File newFile(final Object path) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(8)) == null) {
				try {
					cell = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fileType(), ""), null);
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

	/**
	 * Second user of slot 9, paired with combine.
	 */
	private static Path joinPaths(final Object base, final String[] parts) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(9)) == null) {
				try {
					cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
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

	/**
	 * Second user of slot 10, paired with put.
	 */
	private static void setProperty(final Object context, final Object name, final Object value) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(10)) == null) {
				try {
					cell = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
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

	/**
	 * Second user of slot 11, paired with putDefault.
	 */
	private static void setOption(final Object context, final Object name, final Object value) {
		CallSite callSite;
		{
			Linkage cell;
			if ((cell = Linkage.cells.get(11)) == null) {
				try {
					cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", voidType(), ""), null);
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

	/**
	 * One immutable record per slot, holding either the linked value or the LinkageError raised
	 * while linking it.
	 */
	private static final class Linkage {
		/**
		 * Twelve slots, indices 0 to 11: slot 1 holds the bootstrap handle and each of the others
		 * holds one call target's site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(12);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet stores only into an empty slot, then the slot's content is returned;
			// when two threads link at once, both use the first record stored and the other result
			// is discarded.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the same cached error instance on every call, so a failed link is never
		 * retried.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// Arguments arrive in the order lookup, name, type and data; arguments[2] is the
				// requested MethodType, which the target must equal exactly.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException exception) {
			// Maps a reflective failure to the LinkageError a direct call would raise: a
			// LinkageError cause is returned as it is, access, method and field failures get their
			// matching errors, and everything else becomes IncompatibleClassChangeError.
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) {
				error = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(exception.getMessage());
			}
			// The new error's cause is the underlying cause when one exists, else the exception
			// itself.
			error.initCause((exception.getCause() == null) ? exception : exception.getCause());
			return error;
		}

		// rethrows any throwable without declaring it
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The cast to T is erased and never checked, so thrown propagates as it is and no
			// RuntimeException is ever returned.
			throw (T) thrown;
		}
	}
}
