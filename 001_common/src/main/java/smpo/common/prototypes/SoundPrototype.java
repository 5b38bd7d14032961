/*
 * Holds one sound record (three IDs, name, data text, owner type, a flag word, two UUIDs and an
 * update time) and moves it across two wire forms. The byte constructor reads the same
 * length-prefixed binary layout that createPacket writes, in the same field order, and can shift
 * the update time between UTC and a given zone. pack and the four-argument apply exchange the same
 * record through an EPPSBuffer, but carry the owner as a user ident string instead of ownerID.
 * When apply cannot resolve that ident, it keeps it in ownerIdent so that the three-argument apply
 * can retry the lookup later.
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
import smpo.common.interfaces.ISound;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;

public class SoundPrototype implements ISound, IPackable, IEPPSObject {
   /**
    * The high bit of the flag word marks deletion. setDeleted changes only this bit, so other bits
    * in flags survive; for example, 0x0003 becomes 0x8003 and returns to 0x0003.
    */
   private static final int FLAG_DELETED = 0x8000;
   /**
    * All three IDs use -1 for unset. The byte constructor maps the all-ones 32-bit value back to
    * -1, so an unset ID survives a round trip.
    */
   protected long id = -1;
   protected long ownerID = -1;
   protected long watcherID = -1;
   protected String name = "";
   protected String data = "";
   protected String ownerType;
   protected int flags;
   /**
    * Byte length of the record this object was parsed from, header included. It stays 0 for
    * objects built with the no-argument constructor.
    */
   protected transient int packedSize = 0;
   /**
    * User ident left by a buffer apply whose user lookup failed. It is non-empty only until the
    * three-argument apply resolves it.
    */
   protected transient String ownerIdent = "";
   protected UUID uuid = null;
   protected UUID nest = null;
   protected Timestamp updated = null;

   public SoundPrototype() {
   }

   public SoundPrototype(byte[] packet, int offset) {
      this(packet, offset, null);
   }

   public SoundPrototype(byte[] packet, int offset, TimeZone tz) {
      this();
      // The header is a 2-byte total size, or 0xffff followed by a 4-byte size for large records.
      // packedSize serves as the read cursor relative to offset and starts just past the header.
      int sz = Toolbox.unpackWord(packet, offset);
      packedSize = 2;
      if (sz == 0xffff) {
         sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
      }
      // A declared size no larger than the header means an empty body, and every field keeps its
      // default.
      if (sz > packedSize) {
         id = Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
         if (id == 0xffffffffL)
            id = -1;
         ownerID = Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
         if (ownerID == 0xffffffffL)
            ownerID = -1;
         watcherID = Toolbox.unpackDWord(packet, offset + packedSize);
         packedSize += 4;
         if (watcherID == 0xffffffffL)
            watcherID = -1;
         // Strings take a variable number of bytes, so each advance asks Toolbox how long the
         // packed string at the current position was.
         name = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         data = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         ownerType = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         flags = Toolbox.unpackWord(packet, offset + packedSize);
         packedSize += 2;
         String uuidString = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         // Blank UUID text stands for null, which matches what createPacket writes for a null
         // UUID.
         if (!uuidString.trim().isEmpty())
            uuid = UUID.fromString(uuidString);
         String nestString = Toolbox.unpackString(packet, offset + packedSize);
         packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
         if (!nestString.trim().isEmpty())
            nest = UUID.fromString(nestString);
         updated = new Timestamp(Toolbox.unpackLong(packet, offset + packedSize));
         // With a zone given, the stored time is local to tz; converting it to UTC reverses the
         // toLocal shift made in createPacket.
         if (tz != null)
            updated = AtomTime.toUTC(tz, updated);
         packedSize += 8;
      }
      // The declared size wins over the bytes consumed, so a caller advancing by getPackedSize
      // skips any trailing bytes this layout does not read.
      if (packedSize != sz)
         packedSize = sz;
   }

   @Override
   public byte[] createPacket() {
      return createPacket(null);
   }

   @Override
   public byte[] createPacket(TimeZone tz) {
      // Field order must stay identical to the byte constructor. A null updated is written as 0
      // and reads back as a Timestamp at epoch 0, not as null.
      byte[] packet = Toolbox.packDWord(id);
      packet = Toolbox.append(packet, Toolbox.packDWord(ownerID));
      packet = Toolbox.append(packet, Toolbox.packDWord(watcherID));
      packet = Toolbox.append(packet, Toolbox.packString(name));
      packet = Toolbox.append(packet, Toolbox.packString(data));
      packet = Toolbox.append(packet, Toolbox.packString(ownerType));
      packet = Toolbox.append(packet, Toolbox.packWord(flags));
      packet = Toolbox.append(packet, Toolbox.packString(uuid == null ? "" : uuid.toString()));
      packet = Toolbox.append(packet, Toolbox.packString(nest == null ? "" : nest.toString()));
      packet = Toolbox.append(packet, Toolbox.packLong(updated == null ? 0 : (tz == null ? updated : AtomTime.toLocal(tz, updated)).getTime()));
      // The size counts its own header: a 100-byte body gets size word 102, giving a 102-byte
      // record. A body of 0xfffd bytes or more gets the 0xffff marker instead, then a DWord of
      // body length + 6.
      if (packet.length + 2 >= 0xffff)
         return Toolbox.append(Toolbox.append(Toolbox.packWord(0xffff), Toolbox.packDWord(packet.length + 6)), packet);
      return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
   }

   @Override
   public int getPackedSize() {
      return packedSize;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public ISound setName(String name) {
      this.name = name;
      return this;
   }

   @Override
   public String getData() {
      return data;
   }

   @Override
   public ISound setData(String data) {
      this.data = data;
      return this;
   }

   @Override
   public long getOwnerID() {
      return ownerID;
   }

   @Override
   public ISound setOwnerID(long ownerID) {
      this.ownerID = ownerID;
      return this;
   }

   @Override
   public String getOwnerType() {
      return this.ownerType;
   }

   @Override
   public ISound setOwnerType(String ownerType) {
      this.ownerType = ownerType;
      return this;
   }

   @Override
   public long getId() {
      return id;
   }

   @Override
   public ISound setId(long id) {
      this.id = id;
      return this;
   }

   @Override
   public long getWatcherId() {
      return watcherID;
   }

   @Override
   public ISound setWatcherId(long id) {
      watcherID = id;
      return this;
   }

   @Override
   public boolean isDeleted() {
      return (flags & FLAG_DELETED) != 0;
   }

   @Override
   public ISound setDeleted(boolean on) {
      if (on)
         flags |= FLAG_DELETED;
      else
         flags &= ~FLAG_DELETED;
      return this;
   }

   @Override
   public String toString() {
      return "Sound{" +
              "id=" + id +
              ", watcherID=" + watcherID +
              ", name=" + name +
              ", uuid=" + uuid +
              '}';
   }

   @Override
   public EPPSObjectType type() {
      return EPPSObjectType.SOUND;
   }

   @Override
   public String ident() {
      // uuid must be set before calling; a null uuid throws NullPointerException here.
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
   public ISound setUpdated(Timestamp time) {
      updated = time;
      return this;
   }

   @Override
   public ISound setNest(UUID uuid) {
      nest = uuid;
      return this;
   }

   @Override
   public ISound setUuid(UUID uuid) {
      this.uuid = uuid;
      return this;
   }

   @Override
   public ISound rawUpdate() throws SQLException {
      return (this);
   }

   @Override
   public EPPSBuffer pack(TimeZone tz) {
      // The buffer names the owner by the user's ident rather than ownerID. If the user is not
      // found, the error is logged and an empty ident is sent.
      String userIdent;
      try {
         userIdent = ((IEPPSObject) GuardFactoryAbstract.getInstance().getUser(ownerID)).ident();
      } catch (UserNotFoundException ex) {
         Log.log("objectFactory", String.valueOf(ownerID)).error(ex, ex);
         userIdent = "";
      }

      // This put order is the order the four-argument apply reads back, so both must change
      // together.
      return new EPPSBuffer()
              .putString(userIdent)
              .putString(name)
              .putString(data)
              .putString(ownerType)
              .putWord(flags)
              .putString(uuid == null ? "" : uuid.toString())
              .putString(nest == null ? "" : nest.toString())
              .putLong(updated == null ? 0 : (tz == null ? updated : AtomTime.toLocal(tz, updated)).getTime())
              .createMarked();
   }

   @Override
   public boolean apply(UUID remote, long originID, TimeZone tz, EPPSBuffer packet) {
      boolean complete = true;
      try {
         // mark here and release in the finally block bracket the read, so the buffer is released
         // even when reading stops early.
         packet.mark();
         // The sender's origin ID becomes the watcher of the received record.
         watcherID = originID;
         String ident = packet.getString();
         try {
            // Resolve the ident to a local user ID scoped by originID. On any failure, the ident
            // is kept in ownerIdent and the result is false, so the three-argument apply can
            // retry.
            ownerID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, ident, originID)).getId();
            ownerIdent = "";
         } catch (Exception ex) {
            Log.log("objectFactory", "sound. user: " + ident).error(ex, ex);
            ownerID = -1;
            ownerIdent = ident;
            complete = false;
         }
         name = packet.getString();
         data = packet.getString();
         ownerType = packet.getString();
         flags = packet.getWord();
         String uuidString = packet.getString();
         uuid = uuidString.trim().isEmpty() ? null : UUID.fromString(uuidString);
         String nestString = packet.getString();
         nest = nestString.trim().isEmpty() ? null : UUID.fromString(nestString);
         updated = tz == null ? new Timestamp(packet.getLong()) : AtomTime.toUTC(tz, new Timestamp(packet.getLong()));
      } catch (OutOfBufferException ex) {
         Log.log("objectFactory", String.valueOf(uuid)).error(ex, ex);
      } finally {
         packet.release();
      }
      return complete;
   }

   @Override
   public boolean apply(UUID remote, long originID, TimeZone tz) {
      boolean complete = true;

      // This only retries a user lookup deferred by the buffer apply. With nothing pending it
      // changes nothing and returns true.
      if (!ownerIdent.isEmpty()) {
         try {
            ownerID = ((IIdentifiable) ObjectFactoryAbstract.getInstance().search(EPPSObjectType.USER, ownerIdent, originID)).getId();
            ownerIdent = "";
         } catch (Exception ex) {
            Log.log("objectFactory", "sound " + uuid + " user: " + ownerIdent).error(ex, ex);
            ownerID = -1;
            complete = false;
         }
      }

      return complete;
   }

   @Override
   public Object createInstance(byte[] packet, int offset) {
      // Builds from bytes without a zone, so updated is taken exactly as stored.
      return new SoundPrototype(packet, offset);
   }
}
