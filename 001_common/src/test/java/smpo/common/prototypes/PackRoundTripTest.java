package smpo.common.prototypes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import smpo.common.interfaces.IPackable;
import smpo.common.toolbox.PackageUtil;
import smpo.common.toolbox.Toolbox;

/**
 * Every packable prototype and primitive reads back what createPacket(tz) wrote: the copy made by
 * its (byte[], int, TimeZone) constructor, at an offset inside a larger buffer, consumes exactly the
 * packet and packs to the same bytes.
 */
class PackRoundTripTest {

    private static final TimeZone TZ = TimeZone.getTimeZone("Etc/GMT-3");
    private static final Timestamp TIME = new Timestamp(1_700_000_000_000L);

    /** Gives the plain fields of o and its project superclasses values other than their defaults. */
    private static void fill(Object o) throws IllegalAccessException {
        for (Class<?> c = o.getClass(); c != null && c.getName().startsWith("smpo."); c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                Class<?> t = f.getType();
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

    @Test
    void everyPackableReadsBackWhatItWrote() throws Exception {
        List<Class> classes = new ArrayList<>(PackageUtil.getClasses("smpo.common.prototypes"));
        classes.addAll(PackageUtil.getClasses("smpo.common.primitives"));
        int tested = 0;
        for (Class<?> c : classes) {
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
            for (boolean filled : new boolean[]{false, true}) {
                IPackable o = (IPackable) plain.newInstance();
                if (filled) fill(o);
                byte[] packet = o.createPacket(TZ);
                byte[] framed = Toolbox.append(Toolbox.append(new byte[]{9, 9, 9}, packet), new byte[]{5, 5});
                IPackable copy = (IPackable) reader.newInstance(framed, 3, TZ);
                String what = c.getSimpleName() + (filled ? " (filled)" : " (default)");
                assertEquals(packet.length, copy.getPackedSize(), what + " packed size");
                assertArrayEquals(packet, copy.createPacket(TZ), what + " bytes");
            }
            tested++;
        }
        assertTrue(tested >= 40, "only " + tested + " classes found");
    }
}
