/*
 * Holds one token record (three IDs, a time in milliseconds, a value string, a status word, two
 * UUIDs and an update time) and converts it to and from two wire forms. The byte constructor reads
 * the length-prefixed layout that createPacket writes, field for field in the same order, shifting
 * the update time between UTC and an optional zone. pack and the four-argument apply exchange the
 * record through an EPPSBuffer with the user given as an ident string. An ident that cannot be
 * resolved is kept in userIdent for the three-argument apply to try again.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.exceptions.UserNotFoundException;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IToken;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class TokenPrototype implements IToken, IPackable, IEPPSObject {
   /**
    * Bit 0 of status marks the token as rotten. setRotten touches only this bit; for example,
    * status 6 becomes 7 and returns to 6.
    */
   private static final int FLAG_ROTTEN = 1;

   protected long id = -1L;
   /**
    * Every ID uses -1 for unset, and the byte reader maps the all-ones 32-bit value back to -1.
    */
   protected long userID = -1L;
   protected long watcherID = -1L;
   protected String value = "";
   /**
    * Defaults to the construction time in milliseconds. The byte constructor and the buffer apply
    * overwrite it with the received value.
    */
   protected long time = System.currentTimeMillis();
   protected int status = 0;
   /**
    * Total bytes of the record this object was parsed from, header included. It is 0 when the
    * object is built empty.
    */
   protected transient int packedSize = 0;
   /**
    * Ident whose user lookup failed in the buffer apply, waiting for the three-argument apply to
    * retry it.
    */
   protected transient String userIdent = "";
   protected UUID uuid = null;
   protected UUID nest = null;
   protected Timestamp updated = null;

   public TokenPrototype() {
   }

   public TokenPrototype(byte[] packet, int offset) {
      this(packet, offset, null);
   }

   public TokenPrototype(byte[] packet, int offset, TimeZone tz) {
      this();
      // The header is a 2-byte size, or 0xffff followed by a 4-byte size. packedSize is the read
      // cursor relative to offset.
      int sz = Toolbox.unpackWord(packet, offset);
      packedSize = 2;
      if (sz == 0xffff) {
         sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
      }
      // The body is read only if the size exceeds the header; otherwise all defaults remain.
      if (sz > packedSize) {
         id = Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
         if (id == 0xffffffffL)
            id = -1;
         userID = Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
         if (userID == 0xffffffffL)
            userID = -1;
         watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
         if (watcherID == 0xffffffffL)
            watcherID = -1;
         // In this layout the 8-byte time comes right after the three IDs and before value, and
         // createPacket must write the same order.
         time = Toolbox.unpackLong(packet, offset + packedSize);
         packedSize += 8;
         value = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         status = Toolbox.unpackWord(packet, offset + packedSize);
         packedSize += 2;
         String uuidString = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         if (!uuidString.trim().isEmpty())
            uuid = UUID.fromString(uuidString);
         String nestString = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         if (!nestString.trim().isEmpty())
            nest = UUID.fromString(nestString);
         // With a zone given, the timestamp arrives in tz local time and is converted to UTC,
         // reversing createPacket.
         updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
         if (tz != null)
            updated = AtomTime.toUTC(tz, updated);
         packedSize += 8;
      }
      // Resync to the declared size so that callers advancing by getPackedSize skip any trailing
      // unread bytes.
      if (packedSize != sz)
         packedSize = sz;
   }

   @Override
   public byte[] createPacket() {
      return createPacket(null);
   }

   @Override
   public byte[] createPacket(TimeZone tz) {
      // A null updated goes out as 0 and comes back as a Timestamp at epoch 0.
      byte[] packet = Toolbox.packDWord(id);
      packet = Toolbox.append(packet, Toolbox.packDWord(userID));
      packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
      packet = Toolbox.append(packet, Toolbox.packLong(time));
      packet = Toolbox.append(packet, Toolbox.packString(value));
      packet = Toolbox.append(packet, Toolbox.packWord(status));
      packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
      packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
      packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz == null ? updated : AtomTime.toLocal(tz, updated)).getTime()));
      // The size word counts itself, so a 40-byte body gets header 42. Bodies of 0xfffd bytes or
      // more use 0xffff followed by a 4-byte size of body + 6.
      if (packet.length + 2 >= 0xffff)
         return Toolbox.append(Toolbox.append(Toolbox.packWord(0xffff), Toolbox.packDWord(packet.length + 6)), packet);
      return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
   }

   @Override
   public int getPackedSize() {
      return packedSize;
   }



   @Override
   public long getUserId() {
      return userID;
   }

   @Override
   public IToken setId(long id) {
      this.id = id;
      return this;
   }

   @Override
   public long getId() {
      return id;
   }

   @Override
   public IToken setUserId(long ownerID) {
      this.userID = ownerID;
      return this;
   }

   @Override
   public long getTime() {
      return time;
   }

   @Override
   public IToken setTime(long time) {
      this.time = time;
      return this;
   }

   @Override
   public String getValue() {
      return value;
   }

   @Override
   public IToken setValue(String value) {
      this.value = value;
      return this;
   }

   @Override
   public long getWatcherId() {
      return watcherID;
   }

   @Override
   public IToken setWatcherId(long id) {
      this.watcherID = id;
      return this;
   }

   @Override
   public boolean isRotten() {
      return (status & FLAG_ROTTEN) != 0;
   }

   @Override
   public IToken setRotten(boolean on) {
      if (on)
         status |= FLAG_ROTTEN;
      else
         status &= ~FLAG_ROTTEN;
      return this;
   }

   @Override
   public String toString() {
      return "Token{" +
              "id=" + id +
              ", ownerID=" + userID +
              ", value=" + value +
              ", time=" + time +
              ", uuid=" + uuid +
              '}';
   }

   @Override
   public EPPSObjectType type() {
      return EPPSObjectType.TOKEN;
   }

   @Override
   public String ident() {
      // uuid must be set before calling; a null uuid throws NullPointerException.
      return uuid.toString();
   }

   @Override
   public Timestamp getUpdated() {
      return updated;
   }

   @Override
   public UUID getNest() {
      return nest;
   }

   @Override
   public UUID getUuid() {
      return uuid;
   }

   @Override
   public IToken setUpdated(Timestamp updated) {
      this.updated = updated;
      return this;
   }

   @Override
   public IToken setNest(UUID uuid) {
      nest = uuid;
      return this;
   }

   @Override
   public IToken setUuid(UUID uuid) {
      this.uuid = uuid;
      return this;
   }

   @Override
   public IToken rawUpdate() throws SQLException {
      return (this);
   }

   @Override
   public EPPSBuffer pack(TimeZone tz) {
      // The user travels as its ident, looked up from userID. An unknown user is logged and sent
      // as an empty string.
      String numOwner;
      try {
         numOwner = ((IEPPSObject) GuardFactoryAbstract.getInstance().getUser(userID)).ident();
      } catch (UserNotFoundException ex) {
         Log.log("objectFactory", String.valueOf(userID)).error(ex, ex);
         numOwner = "";
      }
      // This order must match the reads in the four-argument apply.
      return new EPPSBuffer()
              .putString(numOwner)
              .putLong(time)
              .putString(value)
              .putWord(status)
              .putString(uuid == null ? "" : uuid.toString())
              .putString(nest == null ? "" : nest.toString())
              .putLong(updated == null ? 0 : (tz == null ? updated : AtomTime.toLocal(tz, updated)).getTime())
              .createMarked();
   }

   @Override
   public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
      boolean complete = true;
      try {
         // The finally block releases what mark set up, whether or not every field was read.
         packet.mark();
         watcherID = originID;
         String ident = packet.getString();
         try {
            // Map the ident to a local user ID for this origin. On failure, the ident is parked in
            // userIdent and the remaining fields are still read, but false is returned.
            userID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, ident, originID)).getId();
         } catch (Exception ex) {
            Log.log("objectFactory", ident).error(ex, ex);
            userID = -1;
            userIdent = ident;
            complete = false;
         }
         time = packet.getLong();
         value = packet.getString();
         status = packet.getWord();
         String uuidString = packet.getString();
         uuid = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
         String nestString = packet.getString();
         nest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
         updated = tz == null ? new Timestamp(packet.getLong()) : AtomTime.toUTC(tz, new Timestamp(packet.getLong()));
      } catch (OutOfBufferException ex) {
         Log.log("objectFactory", String.valueOf(uuid)).error(ex, ex);
         // Running out of buffer mid-record also reports the apply as incomplete. Fields read
         // before the shortfall keep their new values.
         complete = false;
      } finally {
         packet.release();
      }
      return complete;
   }

   @Override
   public boolean apply(UUID remote, long originID, TimeZone tz) {
      boolean complete = true;

      // Retries only a lookup that the buffer apply deferred, and clears userIdent once it
      // succeeds.
      if (!userIdent.isEmpty()) {
         try {
            userID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, userIdent, originID)).getId();
            userIdent = "";
         } catch (Exception ex) {
            Log.log("objectFactory", userIdent).error(ex, ex);
            userID = -1;
            complete = false;
         }
      }

      return complete;
   }

   @Override
   public Object createInstance(byte[] packet, int offset) {
      return new TokenPrototype(packet, offset, null);
   }
}
