/*
 * Stateless helpers that share only one SecureRandom. packObject writes a class name with
 * packString and then the object's own bytes. unpackObject reads the name back, uses
 * packedStringSize to find where the object's bytes begin, and hands them to a constructor of that
 * class. expandInterval and collapseInterval, and their Long forms, turn lists of numbers into
 * text and back. The JSON methods build a new Gson for the given zone on each call, and
 * createObject defines classes from bytes in a new class loader on each call.
 */
package smpo.common.toolbox;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IPackable;

/**
 * Static helpers shared by all parts: the binary packing the prototypes use (little-endian;
 * strings as a size word and UTF-8 bytes, a size of 0xFFFF followed by a size dword for long
 * ones), JSON, intervals, keys and files.
 */
public class Toolbox {

    /**
     * Used by generateKeyCipher and shared by all threads, which SecureRandom allows.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // ---------------------------------------------------------------- packing

    public static byte[] append(byte[] a, byte[] b) {
        // Always returns a new array, never one of the arguments, so callers may change the
        // result; two nulls give an empty array.
        if (a == null) return b == null ? new byte[0] : b.clone();
        if (b == null) return a.clone();
        // copyOf pads a with zeros up to the full length, and b is then copied over that tail:
        // {1,2} and {3} give {1,2,3}.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] packLE(long v, int n) {
        byte[] r = new byte[n];
        // The low byte goes first and bits beyond n bytes are dropped: packLE(0x1234, 2) gives
        // {0x34, 0x12}, and packLE(0x10000, 2) gives {0, 0}.
        for (int i = 0; i < n; i++) r[i] = (byte) (v >>> (8 * i));
        return r;
    }

    static long unpackLE(byte[] p, int off, int n) {
        long v = 0;
        // Walks from the last byte back so it ends in the high position; masking with 0xFF keeps
        // negative bytes from sign-extending. {0x34, 0x12} reads as 0x1234, and the result is
        // never negative for n below 8.
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (p[off + i] & 0xFF);
        return v;
    }

    public static byte[] packByte(int b) {
        return new byte[]{(byte) b};
    }

    public static byte[] packWord(int w) {
        return packLE(w, 2);
    }

    public static byte[] packDWord(long d) {
        return packLE(d, 4);
    }

    public static byte[] packLong(long l) {
        return packLE(l, 8);
    }

    public static byte[] packFloat(float f) {
        // The raw bits are packed, so NaN and the infinities come back through unpackFloat as they
        // went in.
        return packLE(Float.floatToIntBits(f), 4);
    }

    public static byte[] packDouble(double d) {
        return packLE(Double.doubleToLongBits(d), 8);
    }

    /** A null string packs as an empty one. */
    public static byte[] packString(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        // Lengths of 0xFFFF and above take the long form, so in this output a word of 0xFFFF
        // always means a dword length follows; "abc" gives 03 00 and its three bytes.
        if (b.length >= 0xFFFF) {
            return append(append(packWord(0xFFFF), packDWord(b.length)), b);
        }
        return append(packWord(b.length), b);
    }

    /** Six bytes, most significant first, so toHex shows the number as written. */
    public static byte[] packId6(long id) {
        byte[] r = new byte[6];
        // Byte i takes the bits from 40 - 8i upward, so 0x010203040506 gives 01 02 03 04 05 06;
        // bits above 48 are dropped.
        for (int i = 0; i < 6; i++) r[i] = (byte) (id >>> (8 * (5 - i)));
        return r;
    }

    public static int unpackWord(byte[] p) {
        return unpackWord(p, 0);
    }

    public static int unpackWord(byte[] p, int off) {
        // The mask in unpackLE keeps the result between 0 and 65535.
        return (int) unpackLE(p, off, 2);
    }

    public static long unpackDWord(byte[] p) {
        return unpackDWord(p, 0);
    }

    public static long unpackDWord(byte[] p, int off) {
        return unpackLE(p, off, 4);
    }

    public static long unpackLong(byte[] p, int off) {
        return unpackLE(p, off, 8);
    }

    public static float unpackFloat(byte[] p, int off) {
        return Float.intBitsToFloat((int) unpackLE(p, off, 4));
    }

    public static double unpackDouble(byte[] p) {
        return unpackDouble(p, 0);
    }

    public static double unpackDouble(byte[] p, int off) {
        return Double.longBitsToDouble(unpackLE(p, off, 8));
    }

    public static String unpackString(byte[] p, int off) {
        int len = unpackWord(p, off);
        int head = 2;
        if (len == 0xFFFF) {
            // The dword after the 0xFFFF marker counts only the text's bytes, and the text then
            // starts six bytes in instead of two.
            len = (int) unpackDWord(p, off + 2);
            head = 6;
        }
        // All the bytes must be present: a length past the array's end throws instead of giving
        // part of the text.
        return new String(p, off + head, len, StandardCharsets.UTF_8);
    }

    /** Bytes taken by the packed string at off, its size header included. */
    public static int packedStringSize(byte[] p, int off) {
        int len = unpackWord(p, off);
        if (len == 0xFFFF) {
            // Readers add this to off to reach the field after the string, as unpackObject does.
            return 6 + (int) unpackDWord(p, off + 2);
        }
        return 2 + len;
    }

    /** Six bytes, least significant first, like the other words. */
    public static long unpack6Word(byte[] p, int off) {
        // So 01 02 03 04 05 06 reads as 0x060504030201; output of packId6 must go through
        // unpackId6 instead.
        return unpackLE(p, off, 6);
    }

    /** Reads what packId6 writes. */
    public static long unpackId6(byte[] p, int off) {
        long v = 0;
        for (int i = 0; i < 6; i++) v = (v << 8) | (p[off + i] & 0xFF);
        return v;
    }

    /** The class name as a string, then the object's own packet. */
    public static byte[] packObject(TimeZone tz, Object o) {
        // The cast throws ClassCastException for an object that does not implement IPackable; the
        // zone is passed on to the object's own packing.
        return append(packString(o.getClass().getName()), ((IPackable) o).createPacket(tz));
    }

    public static Object unpackObject(byte[] packet) {
        // The null zone is passed on, so a three-argument constructor receives null.
        return unpackObject(null, packet);
    }

    public static Object unpackObject(TimeZone tz, byte[] packet) {
        String cls = unpackString(packet, 0);
        // Skips the class name and its size header, so the constructor gets the offset of the
        // object's own bytes.
        int off = packedStringSize(packet, 0);
        try {
            // Class.forName here uses the loader of Toolbox, so a class it cannot see fails with
            // the wrapped exception below.
            Class<?> k = Class.forName(cls);
            try {
                // The constructor that takes a zone is preferred; a class without it falls back to
                // the (byte[], int) form.
                return k.getConstructor(byte[].class, int.class, TimeZone.class).newInstance(packet, off, tz);
            } catch (NoSuchMethodException ex) {
                return k.getConstructor(byte[].class, int.class).newInstance(packet, off);
            }
        } catch (ReflectiveOperationException ex) {
            // Also wraps exceptions thrown inside the constructor, which arrive as
            // InvocationTargetException.
            throw new IllegalArgumentException("Cannot unpack " + cls, ex);
        }
    }

    public static byte[] copy(byte[] p, int off, int len) {
        // A range past the end is padded with zeros, while an off beyond the array throws.
        return Arrays.copyOfRange(p, off, off + len);
    }

    public static byte[] reverse(byte[] p) {
        byte[] r = new byte[p.length];
        for (int i = 0; i < p.length; i++) r[i] = p[p.length - 1 - i];
        return r;
    }

    public static String toHex(byte[] p) {
        if (p == null) return "";
        StringBuilder sb = new StringBuilder(p.length * 2);
        // Two upper-case digits per byte; the mask prints byte 0xFF as FF and not as a negative
        // number.
        for (byte b : p) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** Reads hex digits in pairs; spaces and other separators are skipped. */
    public static byte[] toBytes(String hex) {
        // Removing every non-hex character makes "0A 1b" and "0A-1B" both give {0x0A, 0x1B}; an
        // odd last digit is lost to the integer division.
        String h = hex.replaceAll("[^0-9A-Fa-f]", "");
        byte[] r = new byte[h.length() / 2];
        for (int i = 0; i < r.length; i++) r[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return r;
    }

    public static void dump(Logger log, byte[] p) {
        for (int i = 0; i < p.length; i += 16) {
            // Sixteen bytes per debug line after their hex offset: 20 bytes give a "0000: " line
            // of 16 and a "0010: " line of 4.
            log.debug(String.format("%04X: ", i) + toHex(copy(p, i, Math.min(16, p.length - i))));
        }
    }

    // ---------------------------------------------------------------- keys

    /** 32 bytes of 0x01: the key a device has before one is set. */
    public static byte[] defaultKeyCipher() {
        byte[] k = new byte[32];
        // A new array on each call, so a caller may change it without affecting later calls.
        Arrays.fill(k, (byte) 1);
        return k;
    }

    public static byte[] zeroKeyCipher() {
        return new byte[32];
    }

    public static byte[] generateKeyCipher() {
        byte[] k = new byte[32];
        // All 32 bytes come from the shared SecureRandom.
        RANDOM.nextBytes(k);
        return k;
    }

    // ---------------------------------------------------------------- strings

    public static String getWorkingDir() {
        // Trailing separators are cut because the names in Enums begin with "/"; a lone "/" is
        // kept so the root stays a path.
        String d = System.getProperty("user.dir");
        while (d.length() > 1 && (d.endsWith("/") || d.endsWith(File.separator))) d = d.substring(0, d.length() - 1);
        return d;
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String getMD5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // toHex writes upper case, so the digest text is lower-cased here.
            return toHex(d).toLowerCase();
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide MD5, so this is not expected on a standard runtime.
            throw new IllegalStateException(ex);
        }
    }

    /** Digits only, with a leading 8 of an 11-digit number, or a missing country code, made 7. */
    public static String normalizePhoneNumber(String phone) {
        if (phone == null) return "";
        String d = phone.replaceAll("\\D", "");
        // "8 (912) 345-67-89" becomes 89123456789 and then 79123456789; "9123456789" gains a
        // leading 7. Other lengths keep just their digits.
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        else if (d.length() == 10) d = "7" + d;
        return d;
    }

    /** The elements of a collection or array joined with ","; anything else as its text. */
    public static String joinObjects(Object o) {
        if (o == null) return "";
        List<?> c;
        // Joiner takes a List, hence the copy; primitive arrays such as int[] are not Object[] and
        // fall through to toString.
        if (o instanceof Collection) c = new ArrayList<>((Collection<?>) o);
        else if (o instanceof Object[]) c = Arrays.asList((Object[]) o);
        else return o.toString();
        return new Joiner(",").join(c);
    }

    public static double round(double v, int places) {
        // NaN and the infinities have no BigDecimal form, so they are returned unchanged.
        if (Double.isNaN(v) || Double.isInfinite(v)) return v;
        // valueOf works from the double's shortest decimal text, so round(2.675, 2) gives 2.68
        // even though the binary value lies just below 2.675.
        return BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /** "HH:mm[:ss]" as milliseconds after midnight. */
    public static long parseTime(String s) {
        String[] p = s.trim().split(":");
        // "08:30" gives 8 * 3600000 + 30 * 60000 = 30600000. Fields are not range-checked, so
        // "25:00" gives 90000000, and a non-number throws NumberFormatException.
        long ms = Long.parseLong(p[0].trim()) * 3600000L;
        if (p.length > 1) ms += Long.parseLong(p[1].trim()) * 60000L;
        if (p.length > 2) ms += Long.parseLong(p[2].trim()) * 1000L;
        return ms;
    }

    public static void changeDateToStartOfTheDay(Calendar c) {
        // Changes the calendar in place, in the calendar's own time zone.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** The protocol of a "TCP:10000"-style key (the letters before the port). */
    public static Protocol extractProtocol(String key) {
        // Cuts everything from the first non-letter, so "TCP:10000" leaves "TCP"; a key that
        // begins with a digit leaves an empty name and gives Unknown.
        String name = key.replaceAll("[^A-Za-z].*$", "");
        for (Protocol p : Protocol.values()) {
            // Case is ignored, so "tcp:10000" finds the same constant.
            if (p.name().equalsIgnoreCase(name)) return p;
        }
        return Protocol.Unknown;
    }

    /** The port of a "TCP:10000"-style key (its last digits). */
    public static int extractPort(String key) {
        // The lazy prefix before a non-digit tail keeps the last run of digits, so "a1b22" gives
        // 22. With no digit the pattern does not match and the key is left unchanged.
        String d = key.replaceAll("^.*?(\\d+)\\D*$", "$1");
        // Only an all-digit result is parsed, so "TCP" gives -1; a run too long for an int throws
        // NumberFormatException.
        return d.matches("\\d+") ? Integer.parseInt(d) : -1;
    }

    // ---------------------------------------------------------------- intervals

    /** "1-3,5" gives 1, 2, 3, 5. Blank parts are skipped; a null or blank text gives none. */
    public static List<Integer> expandInterval(String s) {
        List<Integer> r = new ArrayList<>();
        if (s == null) return r;
        // Commas, semicolons and white space all separate parts; a leading separator gives an
        // empty first part, which is skipped below.
        for (String part : s.split("[,;\\s]+")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            // Searching from index 1 lets a leading minus be a sign: "-3" is the single value -3,
            // and "-3-2" spans -3 to 2.
            int dash = part.indexOf('-', 1);
            if (dash > 0) {
                int a = Integer.parseInt(part.substring(0, dash).trim());
                int b = Integer.parseInt(part.substring(dash + 1).trim());
                // The ends may come in either order: "5-3" gives 3, 4, 5.
                for (int i = Math.min(a, b); i <= Math.max(a, b); i++) r.add(i);
            } else {
                r.add(Integer.parseInt(part));
            }
        }
        return r;
    }

    /** The inverse of expandInterval: sorted, duplicates dropped, runs of 2 and more as "a-b". */
    public static String collapseInterval(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        Integer start = null, prev = null;
        // The TreeSet sorts and drops duplicates first: [5, 1, 2, 3, 2] is walked as 1, 2, 3, 5
        // and gives "1-3,5".
        for (Integer i : new TreeSet<>(list)) {
            // A value one above the previous one extends the current run; any gap writes out that
            // run and starts a new one.
            if (prev != null && i == prev + 1) {
                prev = i;
                continue;
            }
            appendRun(sb, start, prev);
            start = prev = i;
        }
        // The last run is written only here, after the loop; an empty list leaves start null and
        // gives "".
        appendRun(sb, start, prev);
        return sb.toString();
    }

    private static void appendRun(StringBuilder sb, Integer start, Integer end) {
        if (start == null) return;
        if (sb.length() > 0) sb.append(',');
        sb.append(start);
        // A run of one value has no dash: 5 stays "5", while 1 and 2 become "1-2".
        if (!start.equals(end)) sb.append('-').append(end);
    }

    /** "[1],[2],[7]" with prefix "[" and suffix "]" gives 1, 2, 7; a bracket may hold "a-b". */
    public static List<Long> expandIntervalLong(String prefix, String suffix, String s) {
        List<Long> r = new ArrayList<>();
        if (s == null) return r;
        int pos = 0;
        while (true) {
            int a = s.indexOf(prefix, pos);
            if (a < 0) break;
            // The suffix is searched for after the prefix, so "[1],[2-4]" gives 1, 2, 3, 4. A
            // prefix with no suffix ends the scan, and empty brackets are skipped.
            int b = s.indexOf(suffix, a + prefix.length());
            if (b < 0) break;
            String part = s.substring(a + prefix.length(), b).trim();
            pos = b + suffix.length();
            if (part.isEmpty()) continue;
            // As in expandInterval, starting at index 1 leaves room for a negative first value.
            int dash = part.indexOf('-', 1);
            if (dash > 0) {
                long x = Long.parseLong(part.substring(0, dash).trim());
                long y = Long.parseLong(part.substring(dash + 1).trim());
                for (long i = Math.min(x, y); i <= Math.max(x, y); i++) r.add(i);
            } else {
                r.add(Long.parseLong(part));
            }
        }
        return r;
    }

    /** Each value on its own, wrapped in prefix and suffix, so a text search for "[7]" finds 7. */
    public static String collapseIntervalLong(String prefix, String suffix, List<Long> list) {
        StringBuilder sb = new StringBuilder();
        // Sorted, with duplicates dropped: [7, 2, 7] with "[" and "]" gives "[2],[7]".
        for (Long l : new TreeSet<>(list)) {
            if (sb.length() > 0) sb.append(',');
            sb.append(prefix).append(l).append(suffix);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- JSON

    /** Gson whose dates are written and read as "yyyy-MM-dd HH:mm:ss.SSS" in the given zone. */
    private static Gson gson(String tz) {
        // A null zone means UTC; TimeZone.getTimeZone gives GMT for an id it does not know.
        TimeZone zone = TimeZone.getTimeZone(tz == null ? "UTC" : tz);
        JsonSerializer<Date> ser = (src, type, ctx) -> {
            // A new SimpleDateFormat for each value, since that class keeps its working state in
            // the instance.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            f.setTimeZone(zone);
            return new JsonPrimitive(f.format(src));
        };
        JsonDeserializer<Date> de = (json, type, ctx) -> {
            try {
                long t;
                // A number is taken as milliseconds since the epoch; text with a dot is read with
                // milliseconds, and text without one only to the second.
                if (json.getAsJsonPrimitive().isNumber()) {
                    t = json.getAsLong();
                } else {
                    SimpleDateFormat f = new SimpleDateFormat(json.getAsString().contains(".")
                            ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss");
                    f.setTimeZone(zone);
                    t = f.parse(json.getAsString()).getTime();
                }
                // One deserializer serves the three registered types, so it builds the exact type
                // Gson asks for.
                if (type == Timestamp.class) return new Timestamp(t);
                if (type == java.sql.Date.class) return new java.sql.Date(t);
                return new Date(t);
            } catch (java.text.ParseException ex) {
                throw new JsonParseException(ex);
            }
        };
        // The serializer covers the whole Date hierarchy, so Timestamp and java.sql.Date are
        // written the same way, while the deserializer must be registered for each exact type. NaN
        // and the infinities are allowed, and characters such as < and = are not escaped.
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(Date.class, ser)
                .registerTypeAdapter(Date.class, de)
                .registerTypeAdapter(Timestamp.class, de)
                .registerTypeAdapter(java.sql.Date.class, de)
                .serializeSpecialFloatingPointValues()
                .disableHtmlEscaping()
                .create();
    }

    public static String createJsonPacket(String tz, Object o) {
        // A new Gson on each call keeps the zone to this call alone.
        return gson(tz).toJson(o);
    }

    public static <T> T parseJsonPacket(String tz, String json, Class<T> c) {
        return gson(tz).fromJson(json, c);
    }

    public static <T> T parseJsonPacket(String tz, Reader json, Class<T> c) {
        return gson(tz).fromJson(json, c);
    }

    // ---------------------------------------------------------------- files and processes

    /** Deletes the folder and all it holds; a missing folder is left as it is. */
    public static void removeFolder(File f) {
        // A null or missing folder returns at once; a plain file is simply deleted, since
        // listFiles gives null for it.
        if (f == null || !f.exists()) return;
        File[] list = f.listFiles();
        if (list != null) {
            for (File x : list) {
                // A symbolic link to a folder is deleted as a link and not followed, so nothing
                // outside f is removed through it.
                if (x.isDirectory() && !Files.isSymbolicLink(x.toPath())) removeFolder(x);
                else x.delete();
            }
        }
        // The folder is deleted last, after its contents.
        f.delete();
    }

    /**
     * Zips the files of dir and the given sub-folders (all of dir when include is null) into
     * zipFile, each entry under a top folder named like dir (dir/conf/a.xml): restores drop that
     * first part. Files named in exclude are left out.
     */
    public static void zipFolder(String dir, String zipFile, String[] include, String[] exclude) throws IOException {
        Path root = new File(dir).toPath();
        // The canonical name turns "." into the real folder name, so the zip always has a named
        // top folder.
        String top = new File(dir).getCanonicalFile().getName() + "/";
        List<String> excl = exclude == null ? List.of() : Arrays.asList(exclude);
        List<Path> starts = new ArrayList<>();
        if (include == null) starts.add(root);
        else {
            // the files beside the folders (version.txt, which the backup list reads) go in too
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.list(root)) {
                    files.filter(Files::isRegularFile).forEach(starts::add);
                }
            }
            // Include names are resolved against dir; those that do not exist are skipped when
            // zipping.
            for (String s : include) starts.add(root.resolve(s));
        }
        // Made absolute so it can be compared with the walked paths; a zip written inside dir is
        // then not added to itself.
        Path target = new File(zipFile).getAbsoluteFile().toPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path start : starts) {
                if (!Files.exists(start)) continue;
                try (Stream<Path> walk = Files.walk(start)) {
                    // Files.walk on a regular file yields just that file, so the files beside the
                    // folders are added one by one.
                    for (Path p : (Iterable<Path>) walk::iterator) {
                        if (Files.isDirectory(p) || p.toAbsolutePath().equals(target)
                                || excl.contains(p.getFileName().toString())) continue;
                        // With dir /srv/app and include {"conf"}, the entries are app/version.txt
                        // and app/conf/a.xml; separators become "/" as zip names require.
                        zip.putNextEntry(new ZipEntry(top + root.relativize(p).toString().replace(File.separatorChar, '/')));
                        Files.copy(p, zip);
                        zip.closeEntry();
                    }
                }
            }
        }
    }

    /** Runs the command with this process's console and waits for it to end. */
    public static int launch(String[] cmd) throws IOException, InterruptedException {
        // Blocks until the command ends and returns its exit code.
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    /** Sends a plain-text mail; port 465 uses SMTPS, other ports plain SMTP with STARTTLS if offered. */
    public static void sendEmail(String[] to, String subject, String text, String from, String codepage,
            String login, String password, String host, int port) throws MessagingException {
        Properties p = new Properties();
        // Every property name below uses the chosen protocol name, so for port 465 the smtps
        // settings are the ones set.
        boolean ssl = port == 465;
        String proto = ssl ? "smtps" : "smtp";
        p.put("mail.transport.protocol", proto);
        p.put("mail." + proto + ".host", host);
        p.put("mail." + proto + ".port", String.valueOf(port));
        // Authentication is on only when a login is given; without one, no Authenticator is passed
        // either.
        p.put("mail." + proto + ".auth", String.valueOf(!login.isEmpty()));
        if (!ssl) p.put("mail.smtp.starttls.enable", "true");
        Session session = Session.getInstance(p, login.isEmpty() ? null : new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(login, password);
            }
        });
        MimeMessage m = new MimeMessage(session);
        m.setFrom(new InternetAddress(from));
        for (String t : to) {
            // Each address is trimmed and blank ones are skipped, so an array with an empty slot
            // still sends to the rest.
            if (!t.trim().isEmpty()) m.addRecipient(Message.RecipientType.TO, new InternetAddress(t.trim()));
        }
        // codepage names the charset for both the subject and the body.
        m.setSubject(subject, codepage);
        m.setText(text, codepage);
        Transport.send(m);
    }

    // ---------------------------------------------------------------- delivered code

    /**
     * Defines the class cls from code and returns a new instance of it (public no-argument
     * constructor). code is either the class file itself or a jar holding cls and the classes it
     * needs; classes it does not hold come from the loader of this class.
     */
    public static Object createObject(String cls, byte[] code) throws Exception {
        Map<String, byte[]> classes = new HashMap<>();
        // Jar files are zip files, which start with the bytes "PK"; anything else is taken as one
        // class file.
        if (code.length > 1 && code[0] == 'P' && code[1] == 'K') {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(code))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().endsWith(".class")) {
                        // Entry paths become binary names, so a/b/C.class gives a.b.C; entries
                        // that are not class files are ignored.
                        String n = e.getName().substring(0, e.getName().length() - 6).replace('/', '.');
                        classes.put(n, zip.readAllBytes());
                    }
                }
            }
        } else {
            classes.put(cls, code);
        }
        ClassLoader loader = new ClassLoader(Toolbox.class.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] b = classes.get(name);
                if (b == null) throw new ClassNotFoundException(name);
                return defineClass(name, b, 0, b.length);
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The per-name lock from ClassLoader keeps two threads from defining the same
                // class at once.
                synchronized (getClassLoadingLock(name)) {
                    // findLoadedClass comes first, because defining the same name again in this
                    // loader would throw LinkageError.
                    Class<?> c = findLoadedClass(name);
                    // Classes in the given code are defined here before the parent is asked, so
                    // they take precedence over same-named classes of the application.
                    if (c == null && classes.containsKey(name)) c = findClass(name);
                    if (c == null) return super.loadClass(name, resolve);
                    if (resolve) resolveClass(c);
                    return c;
                }
            }
        };
        // Each call builds its own loader, so classes from two calls are distinct even when their
        // names match.
        return loader.loadClass(cls).getConstructor().newInstance();
    }
}
