/*
 * Exercises the kros toolbox pieces one at a time: ByteBuffer writing, splitting into fixed-size
 * parts and reading back; Tariff and TariffOption packed into one buffer and applied in the same
 * order; Key built from files and from fields; ESOP code arithmetic, version comparison and
 * interval text; and HttpHelper against a loopback HttpServer. Each test builds its input in
 * memory or in a temporary folder, so the tests need no order between them.
 */
package kros.common.toolbox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kros.common.exceptions.OutOfBufferException;
import kros.common.tariff.primitives.Tariff;
import kros.common.tariff.primitives.TariffOption;

class KrosToolboxTest {

	@Test
	void bufferSplitsIntoPartsAndReadsTheRest() throws Exception {
		ByteBuffer b = new ByteBuffer().putWord(0x1987).putString("abc").putBytes(new byte[] { 1, 2 });
		// putWord writes two bytes and putString("abc") five, since getRest below starts at byte
		// 7. With the two raw bytes that makes nine, which parts of four split into 4, 4 and 1.
		byte[] all = b.getBuffer();
		// parts as RCUdpRoot sends them: the last one shorter, together the whole buffer
		assertEquals(3, b.getPartsCount(4));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++)
			joined.write(b.getPart(i, 4));
		assertArrayEquals(all, joined.toByteArray());
		// An empty buffer still counts as one part rather than zero.
		assertEquals(1, new ByteBuffer().getPartsCount(4));
		// Taking parts did not move the read position, so reading still starts at byte 0.
		assertEquals(0x1987, b.getWord());
		assertEquals("abc", b.getString());
		// getRest hands back everything after the word and the string, here the bytes 1 and 2, and
		// leaves the buffer at its end.
		assertArrayEquals(Arrays.copyOfRange(all, 7, all.length), b.getRest());
		assertTrue(b.isEod());
		// With no bytes left, a four-byte read throws instead of returning zero.
		assertThrows(OutOfBufferException.class, b::getDWord);
	}

	@Test
	void tariffTravelsWithItsOptions() throws Exception {
		Tariff t = new Tariff().setName("Шлюз").setPeriod(30);
		t.getDrivers().add("RCTcpPK4Jupiter");
		TariffOption o = new TariffOption().setId(7).setName("Сатурн");
		o.setParameter("10");
		o.getDrivers().add("RCUdpPK4Jupiter");
		// the layout Root reads from a licence cache: tariff, option count, options
		ByteBuffer packet = new ByteBuffer(new ByteBuffer().append(t.pack()).putWord(1).append(o.pack()).getBuffer());
		// apply stops right after the tariff, so the next word read is the option count of 1
		// written between tariff and option.
		Tariff t2 = new Tariff().apply(packet);
		assertEquals(1, packet.getWord());
		TariffOption o2 = new TariffOption().apply(packet);
		assertTrue(packet.isEod());
		// Comparing packed bytes checks every packed field at once.
		assertArrayEquals(t.pack().getBuffer(), t2.pack().getBuffer());
		assertArrayEquals(o.pack().getBuffer(), o2.pack().getBuffer());
		assertEquals(Arrays.asList("RCTcpPK4Jupiter"), t2.getDrivers());
		assertEquals("10", o2.getParameter());
		// A tariff rebuilt from a packet does not report itself actualized.
		assertFalse(t2.isActualized());
	}

	@Test
	void keyGrantsNothing(@TempDir Path dir) throws Exception {
		// A file of arbitrary text does not load as a key, and a path with no file throws
		// IOException.
		Path file = Files.write(dir.resolve("a.key"), "any key text".getBytes(StandardCharsets.UTF_8));
		assertThrows(Exception.class, () -> new Key(file.toString()));
		assertThrows(IOException.class, () -> new Key(dir.resolve("none.key").toString()));
		// This constructor takes an address, a name and two times and has no file behind it, so
		// getFileName is null and signing or decrypting throws.
		Key gateway = new Key("127.0.0.1", "Бесплатный шлюз", new Timestamp(0), new Date(0));
		assertFalse(gateway.isExpired());
		assertEquals(null, gateway.getFileName());
		assertThrows(Exception.class, () -> gateway.signPacket(new byte[] { 1 }));
		assertThrows(Exception.class, () -> gateway.decrypt(new byte[] { 1 }));
		// Changing only the last argument from 0 to 1000 ms makes isExpired true.
		assertTrue(new Key("127.0.0.1", "", new Timestamp(0), new Date(1000)).isExpired());
	}

	@Test
	void esopCodesAndVersions() {
		// The assertions fit code = (second + 1) * 10000 + first: 123 with 0 gives 10123, and
		// 20130 splits into 130 and 1.
		assertEquals(10123, ESOP.fromEsop(123, 0));
		assertArrayEquals(new int[] { 130, 1 }, ESOP.toEsop(20130));
		// 999, below 10000, has no valid pair and gives ESOP.NONE in the first slot.
		assertEquals(ESOP.NONE, ESOP.toEsop(999)[0]);
		assertTrue(Interval.compareVersions("2.6.10", "2.6.9", 3) > 0);
		assertEquals(0, Interval.compareVersions("2.6.1", "2.6.1.5", 3));
		assertTrue(Interval.compareVersions("1.2", "1.2.1", 3) < 0);
		// The numbers are sorted and runs are joined: 1, 2, 3 become 1-3 and the lone 5 stays as
		// it is.
		assertEquals("1-3,5", Interval.collapseInterval(new int[] { 5, 3, 1, 2 }));
	}

	@Test
	void httpGetsWithoutMessagePostsWithOneAndThrowsOnError() throws Exception {
		// Port 0 takes a free port. The handler echoes the method and the body and answers 500
		// only on /fail.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = (ex.getRequestMethod() + ":" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// A null message makes the helper send GET; a text is sent as a POST body in the given
			// charset.
			assertEquals("GET:", HttpHelper.httpRequest(url + "/a", null, "UTF-8"));
			assertEquals("POST:тест", HttpHelper.httpRequest(url + "/a", "тест", "UTF-8", 5000, null));
			// A 500 status comes back as IOException rather than as the body.
			assertThrows(IOException.class, () -> HttpHelper.httpRequest(url + "/fail", null, "UTF-8"));
		} finally {
			// In finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
