/*
 * Checks EPPSBuffer: values are written in the same byte layout as Toolbox's pack methods and read
 * back unsigned, and a read that runs short throws OutOfBufferException without moving the
 * position. createMarked wraps the content in a size header, which mark uses to enter a block and
 * release uses to skip to its end. The last test assembles an EPPSPacket from frames and looks
 * frames up by type.
 */
package ru.solnovex.epps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.frames.EPPSFrameMessage;
import ru.solnovex.epps.frames.EPPSFrameOrigin;
import ru.solnovex.epps.frames.EPPSFrameResult;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

import smpo.common.toolbox.Toolbox;

class EPPSBufferTest {

	@Test
	void valuesComeBackUnsignedAndInToolboxLayout() throws Exception {
		// 0xFFFF, 0xFFFFFFFFL and 200 are chosen because as signed values they would read back
		// negative.
		EPPSBuffer b = new EPPSBuffer().putWord(0xFFFF).putDWord(0xFFFFFFFFL).putLong(-2).putByte(200).putString("ПК4").putFloat(2.5f);
		// the same bytes the prototypes' binary form uses
		byte[] expected = Toolbox.append(Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF), Toolbox.packDWord(0xFFFFFFFFL)),
				Toolbox.append(Toolbox.packLong(-2), new byte[] { (byte) 200 })), Toolbox.append(Toolbox.packString("ПК4"), Toolbox.packFloat(2.5f)));
		assertArrayEquals(expected, b.getBuffer());
		assertEquals(0xFFFF, b.getWord());
		assertEquals(0xFFFFFFFFL, b.getDWord());
		assertEquals(-2, b.getLong());
		assertEquals(200, b.getByte());
		assertEquals("ПК4", b.getString());
		assertEquals(2.5f, b.getFloat());
		assertTrue(b.isEod());
		assertThrows(OutOfBufferException.class, b::getByte);
	}

	@Test
	void shortBufferThrowsAndLeavesThePosition() throws Exception {
		// The first two bytes form the word 5. getLong needs eight bytes of the four present, and
		// getString would need five text bytes after its length when only two follow.
		EPPSBuffer b = new EPPSBuffer(new byte[] { 5, 0, 'a', 'b' });
		assertThrows(OutOfBufferException.class, b::getLong);
		assertThrows(OutOfBufferException.class, b::getString);
		// Neither failed read advanced the position, so the word is still readable.
		assertEquals(0, b.getPos());
		assertEquals(5, b.getWord());
	}

	@Test
	void blocksNestAndReleaseSkipsWhatIsLeft() throws Exception {
		// inner holds a word and a string as one block. run wraps inner and a second block holding
		// the word 2, and 77 follows outside every block.
		EPPSBuffer inner = new EPPSBuffer().putWord(1).putString("unread").createMarked();
		EPPSBuffer run = new EPPSBuffer().append(inner).append(new EPPSBuffer().putWord(2).createMarked()).createMarked();
		EPPSBuffer b = new EPPSBuffer(run.putWord(77).getBuffer());
		// The first mark enters run, the second enters inner.
		b.mark();
		b.mark();
		assertEquals(1, b.getWord());
		// release skips the unread string and stops at the end of inner, where the sibling block
		// begins.
		b.release();
		b.mark();
		assertEquals(2, b.getWord());
		// reading stops at the end of the block even though bytes follow it
		assertThrows(OutOfBufferException.class, b::getWord);
		b.release();
		// rest counts only what is left inside the current block, here nothing.
		assertEquals(0, b.rest());
		// The last release leaves run, after which the trailing 77 can be read.
		b.release();
		assertEquals(77, b.getWord());
	}

	@Test
	void cutBlockIsSkippedToTheEndOfTheEnclosingOne() throws Exception {
		byte[] block = new EPPSBuffer().putString("x").putLong(1).createMarked().getBuffer();
		// The inner block loses its last three bytes, so its header claims more than the enclosing
		// block holds.
		EPPSBuffer b = new EPPSBuffer(new EPPSBuffer().append(Arrays.copyOf(block, block.length - 3)).createMarked().getBuffer());
		b.mark();
		assertThrows(OutOfBufferException.class, b::mark);
		// Even after the failed mark, release jumps to the end of the outer block and skips the
		// cut bytes.
		b.release();
		assertEquals(0, b.rest());
		b.release();
		assertTrue(b.isEod());
	}

	@Test
	void bigContentGetsTheLongHeader() throws Exception {
		// 0x10000 bytes of content cannot be given in a two-byte size, which forces the long
		// header.
		byte[] data = new byte[0x10000];
		data[0xFFFF] = 9;
		byte[] marked = new EPPSBuffer().putBytes(data).createMarked().getBuffer();
		// 0xFFFF, then the size of everything, header included
		assertEquals(0xFFFF, Toolbox.unpackWord(marked, 0));
		assertEquals(marked.length, Toolbox.unpackDWord(marked, 2));
		EPPSBuffer b = new EPPSBuffer(marked);
		b.mark();
		assertArrayEquals(data, b.getBytes());
		assertTrue(b.isEod());
	}

	@Test
	void packetFindsFramesByTypeAndNestedLists() throws Exception {
		// command is a list holding an origin and a message; the packet holds its own origin
		// directly, plus the list.
		EPPSFrameList command = new EPPSFrameList().append(new EPPSFrameOrigin().setGroupNumber(2)).append(new EPPSFrameMessage().setCode(1));
		EPPSPacket p = new EPPSPacket().setPacketId(4).append(new EPPSFrameOrigin().setOriginId(11)).append(command);
		assertEquals(11, ((EPPSFrameOrigin) p.getFrames(EPPSFrameType.FRAME_TYPE_ORIGIN).get(0)).getOriginId());
		// only lists are walked into
		assertEquals(Arrays.asList(command), p.getFrames());
		assertEquals(2, ((EPPSFrameOrigin) command.getFrames(EPPSFrameType.FRAME_TYPE_ORIGIN).get(0)).getGroupNumber());
		// The message exists only inside command, and the packet's type lookup does not reach it,
		// throwing FrameNotFoundException rather than returning an empty list.
		assertThrows(FrameNotFoundException.class, () -> p.getFrames(EPPSFrameType.FRAME_TYPE_MESSAGE));
		// A frame appended later is found by the next lookup.
		p.append(new EPPSFrameResult());
		assertEquals(1, p.getFrames(EPPSFrameType.FRAME_TYPE_RESULT).size());
	}
}
