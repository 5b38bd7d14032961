/*
 * Checks by reflection that packable classes in the prototypes and primitives packages survive a
 * pack-and-read round trip, then spot-checks a few classes by hand. The main test finds each
 * concrete IPackable that has both a no-argument and a (byte[], int, TimeZone) constructor. It
 * builds each one twice, once with defaults and once with every plain field set, packs it, puts
 * the packet between filler bytes and reads it back at offset 3. A mocked GuardFactoryAbstract is
 * placed in the static instance before building and cleared after each test. Failures are
 * collected rather than thrown, so one run lists every class that breaks.
 */
package smpo.common.prototypes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import com.google.gson.JsonObject;

import smpo.common.enums.ChannelType;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IPhone;
import smpo.common.primitives.WatchPrototype;
import smpo.common.toolbox.PackageUtil;
import smpo.common.toolbox.Toolbox;

/**
 * Every packable prototype and primitive reads back what createPacket(tz) wrote: the copy made by
 * its (byte[], int, TimeZone) constructor, at an offset inside a larger buffer, consumes exactly the
 * packet and packs to the same bytes.
 */
class PackRoundTripTest {

    /**
     * A fixed zone three hours ahead of UTC (the Etc sign is inverted), so any packing that
     * converts times through the zone runs with a non-zero offset.
     */
    private static final TimeZone TZ = TimeZone.getTimeZone("Etc/GMT-3");
    /**
     * A fixed instant in whole seconds, shared by fill and the watch deadline test.
     */
    private static final Timestamp TIME = new Timestamp(1_700_000_000_000L);

    /**
     * Gives unset JSON and byte[] fields (which cannot be packed unset) a value and, when full, the plain fields of o and its project
     * superclasses values other than their defaults.
     */
    private static void fill(Object o, boolean full) throws IllegalAccessException {
        // Walks up the hierarchy only while the class name starts with "smpo.", so fields of JDK
        // or library superclasses are never touched.
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("smpo."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only per-object, non-transient, non-final fields are changed.
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
                // Null JSON and byte[] fields are set even in the default pass, because these
                // cannot be packed unset; values already present are kept.
                if (t == JsonObject.class && f.get(o) == null) f.set(o, new JsonObject());
                if (t == byte[].class && f.get(o) == null) f.set(o, new byte[]{1, 2, 3});
                if (!full) continue;
                // The Cyrillic prefix makes every string take two-byte UTF-8 characters, and the
                // field name keeps the value distinct per field.
                if (t == String.class) f.set(o, "т" + f.getName());
                else if (t == long.class) f.setLong(o, 7);
                else if (t == int.class) f.setInt(o, 3);
                else if (t == boolean.class) f.setBoolean(o, true);
                else if (t == double.class) f.setDouble(o, 1.5);
                else if (t == float.class) f.setFloat(o, 2.5f);
                else if (t == Timestamp.class) f.set(o, TIME);
                else if (t == UUID.class) f.set(o, new UUID(1, 2));
            }
        }
    }

    /**
     * Clears the static factory so a mock set by one test never reaches the next.
     */
    @AfterEach
    void noFactory() {
        GuardFactoryAbstract.instance = null;
    }

    @Test
    void everyPackableReadsBackWhatItWrote() throws Exception {
        // some prototypes ask the server's factory (set by the server) while they are built
        GuardFactoryAbstract factory = Mockito.mock(GuardFactoryAbstract.class);
        // Each createUuid call gives a new random UUID, while getNest gives one fixed UUID.
        Mockito.when(factory.createUuid()).thenAnswer(i -> UUID.randomUUID());
        Mockito.when(factory.getNest()).thenReturn(new UUID(3, 4));
        GuardFactoryAbstract.instance = factory;
        // Classes come from a package scan, so a new prototype is tested here without any change
        // to the test.
        List<Class> classes = new ArrayList<>(PackageUtil.getClasses("smpo.common.prototypes"));
        classes.addAll(PackageUtil.getClasses("smpo.common.primitives"));
        int tested = 0;
        List<String> failures = new ArrayList<>();
        for (Class<?> c : classes) {
            // Only concrete IPackable types are checked; a class lacking either constructor is
            // skipped below and not counted in tested.
            if (!IPackable.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) continue;
            Constructor<?> reader;
            Constructor<?> plain;
            try {
                reader = c.getDeclaredConstructor(byte[].class, int.class, TimeZone.class);
                plain = c.getDeclaredConstructor();
            } catch (NoSuchMethodException ex) {
                continue;
            }
            reader.setAccessible(true);
            plain.setAccessible(true);
            // Two passes: defaults first, then every plain field set, so both the empty and the
            // populated encodings are compared.
            for (boolean filled : new boolean[]{false, true}) {
                IPackable o = (IPackable) plain.newInstance();
                fill(o, filled);
                String what = c.getSimpleName() + (filled ? " (filled)" : " (default)");
                try {
                    byte[] packet = o.createPacket(TZ);
                    // The framed buffer is 9,9,9 + packet + 5,5. Reading at offset 3 shows the
                    // reader honours its offset, and the trailing bytes catch a reader that runs
                    // to the buffer's end instead of stopping at the packet.
                    byte[] framed = Toolbox.append(Toolbox.append(new byte[]{9, 9, 9}, packet), new byte[]{5, 5});
                    IPackable copy = (IPackable) reader.newInstance(framed, 3, TZ);
                    // The copy must report exactly the bytes it consumed: a 20-byte packet read
                    // from the 25-byte framed buffer must give 20, not 22.
                    if (copy.getPackedSize() != packet.length) {
                        failures.add(what + ": packed size " + copy.getPackedSize() + " of " + packet.length);
                    } else if (!Arrays.equals(packet, copy.createPacket(TZ))) {
                        // Arrays.mismatch gives the first differing index, which points at the
                        // field that did not come back the same.
                        failures.add(what + ": packs to other bytes from byte " + Arrays.mismatch(packet, copy.createPacket(TZ)));
                    }
                } catch (Exception ex) {
                    // Reflective construction wraps exceptions in InvocationTargetException, so
                    // the cause is reported when there is one.
                    failures.add(what + ": " + (ex.getCause() != null ? ex.getCause() : ex));
                }
            }
            tested++;
        }
        assertTrue(failures.isEmpty(), String.join("\n", failures));
        // Guards against a scan that finds too few classes, which would let the loop above pass
        // with nothing checked.
        assertTrue(tested >= 40, "only " + tested + " classes found");
    }

    @Test
    void aLongEnvelopeReadsBack() {
        GuardFactoryAbstract.instance = Mockito.mock(GuardFactoryAbstract.class);
        EnvelopePrototype e = new EnvelopePrototype();
        // 40000 two-byte characters make 80000 UTF-8 bytes, above 0xFFFF, so the message needs the
        // long string header.
        e.setMessage("м".repeat(40000));
        byte[] packet = e.createPacket(TZ);
        EnvelopePrototype copy = new EnvelopePrototype(packet, 0, TZ);
        assertEquals(packet.length, copy.getPackedSize());
        assertEquals(e.getMessage(), copy.getMessage());
    }

    @Test
    void aWatchDeadlineReadsBack() {
        WatchPrototype watch = new WatchPrototype();
        watch.setDeadline(TIME);
        // The deadline must come back unchanged after the zone is applied on both packing and
        // reading.
        assertEquals(TIME, new WatchPrototype(watch.createPacket(TZ), 0, TZ).getDeadline());
    }

    @Test
    void aChannelReadBackPrints() {
        ChannelPrototype channel = new ChannelPrototype();
        channel.setChannelType(ChannelType.PK4);
        assertEquals("PK4", new ChannelPrototype(channel.createPacket(TZ), 0, TZ).toString());
    }

    @Test
    void equalChannelsHashAlike() {
        ChannelPrototype channel = new ChannelPrototype();
        channel.setChannelType(ChannelType.PK4).setDeviceID(1);
        ChannelPrototype other = new ChannelPrototype(channel.createPacket(TZ), 0, TZ);
        // Only the device ID differs, and the test requires the two channels to stay equal and to
        // hash alike.
        other.setDeviceID(2);
        assertEquals(channel, other);
        assertEquals(channel.hashCode(), other.hashCode());
    }

    @Test
    void phonesReadBack() {
        // Both customer and watcher prototypes must pack their phone lists and read them back with
        // the same numbers.
        GuardFactoryAbstract.instance = Mockito.mock(GuardFactoryAbstract.class);
        CustomerPrototype customer = new CustomerPrototype();
        customer.getPhones().add(new PhonePrototype("+79001234567"));
        List<IPhone> phones = new CustomerPrototype(customer.createPacket(TZ), 0, TZ).getPhones();
        assertEquals(List.of("+79001234567"), phones.stream().map(IPhone::getPhone).toList());
        WatcherPrototype watcher = new WatcherPrototype();
        watcher.getPhones().add(new PhonePrototype("+79001234567"));
        phones = new WatcherPrototype(watcher.createPacket(TZ), 0, TZ).getPhones();
        assertEquals(List.of("+79001234567"), phones.stream().map(IPhone::getPhone).toList());
    }
}
