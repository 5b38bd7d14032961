/*
 * Checks that every concrete mirrored class found by PackageUtil in the prototypes and primitives
 * packages packs and applies back to the same bytes. fill sets non-default values by reflection
 * and uses build to create nested objects; link answers linked interfaces with Mockito mocks that
 * report id 7 and the given ident. Each test installs the static GuardFactoryAbstract and
 * ObjectFactoryAbstract instances that apply uses, and noFactories clears them afterwards. The
 * static classes list must be filled before fill runs, because build searches it.
 */
package smpo.common.prototypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

import com.google.gson.JsonObject;

import ru.solnovex.epps.frames.EPPSFrameIndex;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.toolbox.PackageUtil;

/**
 * Every mirrored prototype and primitive reads back what pack(tz) wrote: a fresh object's apply,
 * on a buffer where the packet sits between other bytes, takes exactly the packet and packs to
 * the same bytes. Linked objects travel as idents; the server's factories are stood in for by
 * ones that know every ident (id 7) and build nested objects from the prototypes.
 */
class MirrorRoundTripTest {

	/**
	 * A fixed zone three hours ahead of UTC, so packing depends on neither the machine's zone nor
	 * daylight rules.
	 */
	private static final TimeZone TZ = TimeZone.getTimeZone("Etc/GMT-3");
	/**
	 * One fixed moment for every time field, so repeated packs give equal bytes.
	 */
	private static final Timestamp TIME = new Timestamp(1_700_000_000_000L);
	/**
	 * Put into every long field and returned by every mock's getId.
	 */
	private static final long ID = 7;

	/**
	 * Set by the scanning tests; build searches it for implementations.
	 */
	private static List<Class> classes;

	/** A linked object: an instance of the asked interface that is also mirrorable. */
	private static Object link(Class<?> type, String ident) {
		// extraInterfaces lets the mock pass where an IEPPSObject is expected. getId, ident and
		// getTimeZone get fixed answers, and every other call goes to answerFor.
		return Mockito.mock(type, Mockito.withSettings().extraInterfaces(IEPPSObject.class).defaultAnswer(new Answer<Object>() {
			@Override
			public Object answer(InvocationOnMock i) throws Throwable {
				switch (i.getMethod().getName()) {
				case "getId":
					return ID;
				case "ident":
					return ident;
				case "getTimeZone":
					return "UTC";
				default:
					return answerFor(i, ident);
				}
			}
		}));
	}

	/**
	 * UUID getters get a fixed value, and getters of smpo.common.interfaces types get another link
	 * with the same ident, so chains of getters do not end in null. Everything else gets Mockito's
	 * defaults.
	 */
	private static Object answerFor(InvocationOnMock i, String ident) throws Throwable {
		Class<?> r = i.getMethod().getReturnType();
		if (r == UUID.class)
			return new UUID(1, 2);
		if (r.isInterface() && r.getName().startsWith("smpo.common.interfaces"))
			return link(r, ident);
		return Mockito.RETURNS_DEFAULTS.answer(i);
	}

	/** Builds a prototype of the given interface, filled, or null when none implements it. */
	private static Object build(Class<?> type, int depth) throws Exception {
		// Takes the first class in scan order that is concrete, mirrorable and assignable to type;
		// classes without a no-argument constructor are passed over.
		for (Class<?> c : classes) {
			if (type.isAssignableFrom(c) && IEPPSObject.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())
					&& !c.isInterface()) {
				Constructor<?> plain;
				try {
					plain = c.getDeclaredConstructor();
				} catch (NoSuchMethodException ex) {
					continue;
				}
				plain.setAccessible(true);
				Object o = plain.newInstance();
				fill(o, depth);
				return o;
			}
		}
		return null;
	}

	/**
	 * Gives the plain fields of o and its project superclasses values other than their defaults,
	 * and unset fields of a mirrored type a filled object.
	 */
	private static void fill(Object o, int depth) throws Exception {
		// Walks up the superclasses while their names start with smpo., so inherited project
		// fields are filled and library superclasses are left alone.
		for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("smpo."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m))
					continue;
				f.setAccessible(true);
				Class<?> t = f.getType();
				// Each type gets a fixed non-default value: strings т plus the field name, longs
				// 7, ints 3, true, 1.5, 2.5f, TIME, UUID(1, 2), three bytes. Enums get their
				// second constant when they have more than one. A JsonObject or a nested object
				// goes only into a null field, and nesting only while depth is below 2, so a
				// top-level object's children are filled at depth 1 and build nothing further at
				// depth 2.
				if (t == String.class)
					f.set(o, "т" + f.getName());
				else if (t == long.class)
					f.setLong(o, ID);
				else if (t == int.class)
					f.setInt(o, 3);
				else if (t == boolean.class)
					f.setBoolean(o, true);
				else if (t == double.class)
					f.setDouble(o, 1.5);
				else if (t == float.class)
					f.setFloat(o, 2.5f);
				else if (t == Timestamp.class || t == Date.class)
					f.set(o, new Timestamp(TIME.getTime()));
				else if (t == UUID.class)
					f.set(o, new UUID(1, 2));
				else if (t == byte[].class)
					f.set(o, new byte[] { 1, 2, 3 });
				else if (t == JsonObject.class && f.get(o) == null)
					f.set(o, new JsonObject());
				else if (t.isEnum() && t.getEnumConstants().length > 1)
					f.set(o, t.getEnumConstants()[1]);
				else if (f.get(o) == null && depth < 2 && (t.isInterface() || t.getName().startsWith("smpo.")))
					f.set(o, build(t, depth + 1));
			}
		}
	}

	/**
	 * The server's object factory: every ident is known, except customers, which travel whole
	 * inside contracts (an unknown one is kept as it came); nested objects come from prototypes.
	 */
	private static class Objects extends ObjectFactoryAbstract {
		@Override
		public IEPPSObject search(EPPSObjectType type, String ident, long watcherID) {
			// Customers return null so apply keeps the one that came inside the packet.
			if (type == EPPSObjectType.CUSTOMER)
				return null;
			try {
				// The method is not public, so it is reached by reflection; the null receiver
				// means it is static.
				Method m = ObjectFactoryAbstract.class.getDeclaredMethod("getEPPSObjectTypesClass", EPPSObjectType.class);
				m.setAccessible(true);
				Class<?> c = (Class<?>) m.invoke(null, type);
				// When no class is registered for the type, a plain IEPPSObject link is returned.
				return (IEPPSObject) link(c == null ? IEPPSObject.class : c, ident);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}

		@Override
		public IEPPSObject create(UUID receiver, Class c, long originID, TimeZone tz, EPPSBuffer packet) {
			try {
				// Depth 9 is past fill's limit, so the nested object gets plain values but no
				// further nesting before apply overwrites it from the packet.
				IEPPSObject o = (IEPPSObject) build(c, 9);
				o.apply(receiver, originID, tz, packet);
				return o;
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}

		@Override
		public IEPPSObject searchDirect(EPPSObjectType type, String ident, long watcherID) {
			return null;
		}

		@Override
		public List<IEPPSObject> searchDirect(EPPSObjectType type, Timestamp time, long watcherID) {
			return new ArrayList<>();
		}

		@Override
		public EPPSFrameIndex findAllIndex(EPPSObjectType type, long watcherID) {
			return null;
		}

		@Override
		public EPPSFrameIndex findMyIndex(EPPSObjectType type, long watcherID) {
			return null;
		}
	}

	@AfterEach
	void noFactories() {
		// The factory instances are static fields, so clearing them keeps one test's factories out
		// of the next.
		GuardFactoryAbstract.instance = null;
		ObjectFactoryAbstract.instance = null;
	}

	@Test
	void everyMirroredObjectReadsBackWhatItWrote() throws Exception {
		// Every guard factory call goes to answerFor, so project interfaces come back as links
		// with the ident link.
		GuardFactoryAbstract.instance = Mockito.mock(GuardFactoryAbstract.class, i -> answerFor(i, "link"));
		ObjectFactoryAbstract.instance = new Objects();
		// Both packages are scanned; build searches this same list for nested implementations.
		classes = new ArrayList<>(PackageUtil.getClasses("smpo.common.prototypes"));
		classes.addAll(PackageUtil.getClasses("smpo.common.primitives"));
		int tested = 0;
		List<String> failures = new ArrayList<>();
		for (Class<?> c : classes) {
			if (!IEPPSObject.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()) || c.isInterface())
				continue;
			Constructor<?> plain;
			try {
				plain = c.getDeclaredConstructor();
			} catch (NoSuchMethodException ex) {
				failures.add(c.getSimpleName() + ": no constructor without arguments");
				continue;
			}
			plain.setAccessible(true);
			IEPPSObject o = (IEPPSObject) plain.newInstance();
			try {
				fill(o, 0);
				byte[] packet = o.pack(TZ).getBuffer();
				// A word before and after the packet means apply must stop exactly at the packet's
				// end; the first word is read off so apply starts at position 2.
				byte[] framed = new EPPSBuffer().putWord(9).append(packet).putWord(5).getBuffer();
				EPPSBuffer in = new EPPSBuffer(framed);
				in.getWord();
				IEPPSObject copy = (IEPPSObject) plain.newInstance();
				// apply reports whether every link was resolved; receiver and origin id are fixed
				// values.
				boolean complete = copy.apply(new UUID(5, 6), ID, TZ, in);
				byte[] again = copy.pack(TZ).getBuffer();
				// A 40-byte packet must leave the position at 42; anything else means apply read
				// too little or into the trailing word.
				if (in.getPos() != 2 + packet.length)
					failures.add(c.getSimpleName() + ": read " + (in.getPos() - 2) + " of " + packet.length + " bytes");
				else if (!Arrays.equals(packet, again))
					failures.add(c.getSimpleName() + ": packs to other bytes from byte " + Arrays.mismatch(packet, again));
				else if (!complete)
					failures.add(c.getSimpleName() + ": links not resolved");
			} catch (Exception ex) {
				failures.add(c.getSimpleName() + ": " + ex);
			}
			tested++;
		}
		assertTrue(failures.isEmpty(), String.join("\n", failures));
		// Requiring at least 40 classes makes a scan that finds few classes fail instead of
		// passing on an empty set.
		assertTrue(tested >= 40, "only " + tested + " classes found");
	}

	@Test
	void aCustomersCalendarReadsBack() {
		GuardFactoryAbstract.instance = Mockito.mock(GuardFactoryAbstract.class);
		CustomerPrototype customer = new CustomerPrototype();
		// One dated entry in the calendar map, which must come back equal.
		customer.calendar.put("2024-03-01", 2);
		customer.updated = TIME;
		customer.nest = new UUID(1, 2);
		customer.uuid = new UUID(3, 4);
		CustomerPrototype copy = new CustomerPrototype();
		copy.apply(new UUID(5, 6), ID, TZ, new EPPSBuffer(customer.pack(TZ).getBuffer()));
		assertEquals(customer.calendar, copy.calendar);
	}

	@Test
	void aWatchersCalendarDayOfTodayReadsBack() throws Exception {
		GuardFactoryAbstract.instance = Mockito.mock(GuardFactoryAbstract.class);
		Date today = new Date();
		WatcherPrototype watcher = new WatcherPrototype();
		// The key is today's date as yyyy-MM-dd, so getGuardCode(today) finds the packed code 5.
		watcher.calendar.put(new java.text.SimpleDateFormat("yyyy-MM-dd").format(today), 5);
		watcher.uuid = new UUID(3, 4);
		WatcherPrototype copy = new WatcherPrototype();
		assertTrue(copy.apply(new UUID(5, 6), ID, TZ, new EPPSBuffer(watcher.pack(TZ).getBuffer())));
		assertEquals(5, copy.getGuardCode(today));
	}

	@Test
	void aResponsibleWithoutANestReadsBack() throws Exception {
		GuardFactoryAbstract.instance = Mockito.mock(GuardFactoryAbstract.class, i -> answerFor(i, "link"));
		ObjectFactoryAbstract.instance = new Objects();
		ResponsiblePrototype responsible = new ResponsiblePrototype();
		responsible.uuid = new UUID(3, 4);
		ResponsiblePrototype copy = new ResponsiblePrototype();
		assertTrue(copy.apply(new UUID(5, 6), ID, TZ, new EPPSBuffer(responsible.pack(TZ).getBuffer())));
		// A missing nest stays null after the round trip, and apply still reports success.
		assertEquals(null, copy.nest);
	}

	@Test
	void everyMirroredObjectPacksWithoutAnUpdateTime() throws Exception {
		GuardFactoryAbstract.instance = Mockito.mock(GuardFactoryAbstract.class, i -> answerFor(i, "link"));
		ObjectFactoryAbstract.instance = new Objects();
		classes = new ArrayList<>(PackageUtil.getClasses("smpo.common.prototypes"));
		classes.addAll(PackageUtil.getClasses("smpo.common.primitives"));
		List<String> failures = new ArrayList<>();
		for (Class<?> c : classes) {
			Field updated;
			try {
				// Only classes that declare their own updated field are checked.
				updated = c.getDeclaredField("updated");
			} catch (NoSuchFieldException ex) {
				continue;
			}
			if (!IEPPSObject.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers()))
				continue;
			Constructor<?> plain = c.getDeclaredConstructor();
			plain.setAccessible(true);
			updated.setAccessible(true);
			IEPPSObject o = (IEPPSObject) plain.newInstance();
			try {
				fill(o, 0);
				// updated is cleared after fill so the null case is what gets packed.
				updated.set(o, null);
				byte[] packet = o.pack(TZ).getBuffer();
				IEPPSObject copy = (IEPPSObject) plain.newInstance();
				copy.apply(new UUID(5, 6), ID, TZ, new EPPSBuffer(packet));
				// Repacking the copy must give the same bytes as the first pack.
				if (!Arrays.equals(packet, copy.pack(TZ).getBuffer()))
					failures.add(c.getSimpleName() + ": packs to other bytes");
			} catch (Exception ex) {
				failures.add(c.getSimpleName() + ": " + ex);
			}
		}
		assertTrue(failures.isEmpty(), String.join("\n", failures));
	}
}
