/*
 * Describes a command passed between nodes: the command, an optional parameter, the issuing user,
 * the target and a UUID. It has two wire formats. The byte[] constructor and createPacket use
 * BroadcastType ordinals and numeric ids, resolved through GuardFactoryAbstract. pack and the
 * four-argument apply use EPPS type ordinals and string idents, resolved through
 * ObjectFactoryAbstract. When apply cannot yet resolve an ident, it stores the ident and type as
 * pending and returns false; the three-argument apply retries them later. Queries for identity,
 * update time, nest, host and watcher all delegate to the target.
 */
package smpo.common.primitives;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.enums.BroadcastType;
import smpo.common.enums.Command;
import smpo.common.exceptions.DeviceNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.interfaces.IHosted;
import smpo.common.interfaces.IIdentifiable;
import smpo.common.interfaces.INested;
import smpo.common.interfaces.IPackable;
import smpo.common.prototypes.GuardFactoryAbstract;
import smpo.common.prototypes.ObjectFactoryAbstract;
import smpo.common.toolbox.Toolbox;

/**
 * Описание команды
 * <p/>
 * Пакет будет иметь вид:
 * <p/>
 * [2B]длинна пакета (учитывая ее)
 * [2B] команда
 * [str] параметр
 * [2B] тип пользователя
 * [4B] ID пользователя (если тип известен)
 * [2B] тип цели
 * [4B] ID цели (если тип известен)
 * [str] uuid
 * <p/>
 */

public class CommandDescriptor
        implements IPackable, INested<CommandDescriptor>, IHosted<CommandDescriptor>,
        IIdentifiable<CommandDescriptor>, IEPPSObject {
    /**
     * Kept as the fallback when a received command ordinal is out of range.
     */
    private Command command = Command.Check;
    /**
     * Sent as its toString() text, so after decoding it is always a String or null, whatever type
     * it had before sending.
     */
    private Object parameter = null;
    private BroadcastType userType = BroadcastType.Unknown;
    private Object user = null;
    private BroadcastType targetType = BroadcastType.Unknown;
    private Object target = null;

    private UUID uuid = null;

    /**
     * Сколько байт запаковано (нужно для контейнеров)
     */
    private transient int packedSize = 0;
    /**
     * A non-empty value is a user ident that apply could not resolve, and it means a retry is due.
     * userTypePending keeps the user's type while userType reads Unknown.
     */
    private transient String userTypeIdent = "";
    /**
     * Same role as userTypeIdent, for the target, paired with targetTypePending.
     */
    private transient String targetTypeIdent = "";
    private transient BroadcastType userTypePending = BroadcastType.Unknown;
    private transient BroadcastType targetTypePending = BroadcastType.Unknown;

    /**
     * Each instance built this way gets a fresh UUID from GuardFactoryAbstract, so the factory
     * instance must already exist.
     */
    public CommandDescriptor() {
        uuid = GuardFactoryAbstract.getInstance().createUuid();
    }

    public CommandDescriptor(final Command command) {
        this();
        this.command = command;
        this.parameter = null;
    }

    public CommandDescriptor(final Command command, final Object parameter) {
        this();
        this.command = command;
        this.parameter = parameter;
    }

    public CommandDescriptor(final Command command, final Object parameter, final Object user) {
        this();
        this.command = command;
        this.parameter = parameter;
        setUser(user);
    }

    public Command getCommand() {
        return command;
    }

    public CommandDescriptor setCommand(final Command command) {
        this.command = command;
        return this;
    }

    public Object getParameter() {
        return parameter;
    }

    public CommandDescriptor setParameter(final Object parameter) {
        this.parameter = parameter;
        return this;
    }

    /**
     * The type is derived from the object itself, so setting a user also fixes the type written to
     * the wire.
     */
    public CommandDescriptor setUser(final Object user) {
        this.userType = BroadcastType.getBroadcastType(user);
        this.user = user;
        return this;
    }

    public Object getTarget() {
        return target;
    }

    /**
     * As with setUser, the target's type follows from the object passed.
     */
    public CommandDescriptor setTarget(final Object target) {
        this.targetType = BroadcastType.getBroadcastType(target);
        this.target = target;
        return this;
    }

    public Object getUser() {
        return user;
    }

    @Override
    public String toString() {
        return ((command == null) ? "null" : (command.name() + ((parameter == null) ? "" : " (" + parameter.toString() + ")")));
    }

    @Override
    public EPPSBuffer pack(final TimeZone tz) {
        // A null user or target is forced to Unknown, so no ident is requested from a missing
        // object.
        if (user == null) {
            userType = BroadcastType.Unknown;
        }
        if (target == null) {
            targetType = BroadcastType.Unknown;
        }

        final EPPSBuffer packet = new EPPSBuffer().putWord(command.ordinal())
                .putString((parameter == null) ? "" : parameter.toString());
        // Types go out as EPPS ordinals through toEpps(), and the user or target must implement
        // IEPPSObject to supply its ident. The time zone is not used.
        packet.putWord(userType.toEpps().ordinal());
        if (userType != BroadcastType.Unknown)
            packet.putString(((IEPPSObject) user).ident());

        packet.putWord(targetType.toEpps().ordinal());
        if (targetType != BroadcastType.Unknown)
            packet.putString(((IEPPSObject) target).ident());

        packet.putString(uuid.toString());


        return packet.createMarked();
    }

    @Override
    public boolean apply(final UUID remote, final long originID, final TimeZone tz, final EPPSBuffer packet) {
        boolean complete = true;
        try {
            packet.mark();
            command = commandOf(packet.getWord(), command);
            parameter = packet.getString();
            // An empty string is how both writers encode a null parameter.
            if (parameter.toString().isEmpty())
                parameter = null;
            userType = eppsBroadcastTypeOf(packet.getWord());
            if (userType != BroadcastType.Unknown) {
                String ident = packet.getString();
                if (!ident.isEmpty()) {
                    user = ObjectFactoryAbstract.getInstance().search(userType.toEpps(), ident, originID);
                    if (user == null) {
                        userTypePending = userType;
                        userType = BroadcastType.Unknown;
                        userTypeIdent = ident;
                        complete = false;
                    }
                } else
                    userType = BroadcastType.Unknown;
            }

            targetType = eppsBroadcastTypeOf(packet.getWord());
            if (targetType != BroadcastType.Unknown) {
                String ident = packet.getString();
                if (!ident.isEmpty()) {
                    target = ObjectFactoryAbstract.getInstance().search(targetType.toEpps(), ident, originID);
                    if (target == null) {
                        targetTypePending = targetType;
                        targetType = BroadcastType.Unknown;
                        targetTypeIdent = ident;
                        complete = false;
                    }
                } else
                    targetType = BroadcastType.Unknown;
            }

            uuid = UUID.fromString(packet.getString());
        } catch (OutOfBufferException e) {
            return false;
        } finally {
            packet.release();
        }

        return complete;
    }

    /**
     * Retries the idents left pending by the four-argument apply. On a hit, the type is restored
     * and the ident cleared. On another miss, the ident is kept so a later call can try again.
     * Returns false only if some lookup still misses.
     */
    @Override
    public boolean apply(final UUID uuid, final long originID, final TimeZone tz) {
        boolean complete = true;
        if (!userTypeIdent.isEmpty()) {
            user = ObjectFactoryAbstract.getInstance().search(userTypePending.toEpps(), userTypeIdent, originID);
            if (user == null) {
                userType = BroadcastType.Unknown;
                complete = false;
            } else {
                userType = userTypePending;
                userTypeIdent = "";
            }
        }
        if (!targetTypeIdent.isEmpty()) {
            target = ObjectFactoryAbstract.getInstance().search(targetTypePending.toEpps(), targetTypeIdent, originID);
            if (target == null) {
                targetType = BroadcastType.Unknown;
                complete = false;
            } else {
                targetType = targetTypePending;
                targetTypeIdent = "";
            }
        }

        return complete;
    }

    @Override
    public EPPSObjectType type() {
        return EPPSObjectType.COMMAND;
    }

    /**
     * The ident is the command name followed by the parameter text in parentheses, for example
     * "Check (5)".
     */
    @Override
    public String ident() {
        return toString();
    }

    public CommandDescriptor(final byte[] packet, final int offset) {
        this(packet, offset, null);
    }

    /**
     * Reads the legacy format written by createPacket. This constructor does not call the
     * no-argument one, so uuid stays null unless the packet has a body. A length word of 0xFFFF
     * means the real length follows as a dword.
     */
    public CommandDescriptor(final byte[] packet, final int offset, final TimeZone tz) {
        String tmp;
        int sz = Toolbox.unpackWord(packet, offset);
        packedSize = 2;
        if (sz == 0xFFFF) {
            sz = (int) Toolbox.unpackDWord(packet, offset + packedSize);
            packedSize += 4;
        }

        if (sz > packedSize) {
            command = commandOf(Toolbox.unpackWord(packet, offset + packedSize), command);
            packedSize += 2;
            parameter = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            if (parameter.toString().isEmpty())
                parameter = null;

            // Here types are BroadcastType ordinals, unlike the EPPS ordinals that apply reads.
            userType = broadcastTypeOf(Toolbox.unpackWord(packet, offset + packedSize));
            packedSize += 2;
            if (userType != BroadcastType.Unknown) {
                final long id = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                // Only User and Responsible users are resolved. Any other known type still
                // consumes its 4-byte id but leaves user null. A user or responsible that is not
                // found also gives null, and a null user turns the type back into Unknown.
                switch (userType) {
                    case User:
                        try {
                            user = GuardFactoryAbstract.getInstance().getUser(id);
                        } catch (UserNotFoundException e) {
                            user = null;
                        }
                        break;
                    case Responsible:
                        try {
                            user = GuardFactoryAbstract.getInstance().getResponsible(id);
                        } catch (ResponsibleNotFoundException e) {
                            user = null;
                        }
                        break;
                }
                if (user == null)
                    userType = BroadcastType.Unknown;
            }

            targetType = broadcastTypeOf(Toolbox.unpackWord(packet, offset + packedSize));
            packedSize += 2;
            // Only Device targets are resolved. Other types, or a device that is not found, fall
            // back to Unknown the same way as the user does.
            if (targetType != BroadcastType.Unknown) {
                final long id = Toolbox.unpackDWord(packet, offset + packedSize);
                packedSize += 4;
                //noinspection SwitchStatementWithTooFewBranches
                switch (targetType) {
                    case Device:
                        try {
                            target = GuardFactoryAbstract.getInstance().getDevice(id);
                        } catch (DeviceNotFoundException e) {
                            target = null;
                        }
                        break;
                }
                if (target == null)
                    targetType = BroadcastType.Unknown;
            }

            tmp = Toolbox.unpackString(packet, offset + packedSize);
            packedSize += Toolbox.packedStringSize(packet, offset + packedSize);
            uuid = UUID.fromString(tmp);
        }

        // Forced to the declared length so a container skips exactly the announced bytes.
        if (packedSize != sz)
            packedSize = sz;
    }

    @Override
    public int getPackedSize() {
        return packedSize;
    }

    @Override
    public byte[] createPacket(final TimeZone tz) {
        return createPacket();
    }

    @Override
    public byte[] createPacket() {
        // Writes the legacy format, with the same null-to-Unknown rule as pack. The user and
        // target must implement IIdentifiable to supply their ids.
        if (user == null) {
            userType = BroadcastType.Unknown;
        }
        if (target == null) {
            targetType = BroadcastType.Unknown;
        }

        byte[] packet = Toolbox.packWord(command.ordinal());
        packet = Toolbox.append(packet, Toolbox.packString((parameter == null) ? "" : parameter.toString()));
        packet = Toolbox.append(packet, Toolbox.packWord(userType.ordinal()));
        if (userType != BroadcastType.Unknown) {
            packet = Toolbox.append(packet, Toolbox.packDWord(((IIdentifiable) user).getId()));
        }

        packet = Toolbox.append(packet, Toolbox.packWord(targetType.ordinal()));
        if (targetType != BroadcastType.Unknown) {
            packet = Toolbox.append(packet, Toolbox.packDWord(((IIdentifiable) target).getId()));
        }

        packet = Toolbox.append(packet, Toolbox.packString(uuid.toString()));


        // The length counts its own header. Once content plus 2 reaches 0xFFFF, the marker 0xFFFF
        // is written and the real length follows as a dword that counts 6 header bytes. For
        // example, 70000 content bytes give 0xFFFF then 70006, while 65532 bytes give the single
        // word 65534.
        if ((packet.length + 2) >= 0xFFFF)
            return Toolbox.append(Toolbox.append(Toolbox.packWord(0xFFFF),
                            Toolbox.packDWord(packet.length + 2 + 4)),
                    packet);
        else {
            return Toolbox.append(Toolbox.packWord(packet.length + 2), packet);
        }
    }


    @Override
    public Object createInstance(byte[] packet, int offset) {
        return new CommandDescriptor(packet, offset);
    }

    /**
     * Update time, nest, host, foreign flag, id and watcher id all come from the target, which
     * must implement the matching interface. Without a target they give null, false or -1, and
     * their setters ignore the argument.
     */
    @Override
    public Timestamp getUpdated() {
        if (target != null)
            return ((INested) target).getUpdated();
        else
            return null;
    }

    @Override
    public UUID getNest() {
        if (target != null)
            return ((INested) target).getNest();
        else
            return null;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public CommandDescriptor setUpdated(Timestamp time) {
        return this;
    }

    @Override
    public CommandDescriptor setNest(UUID uuid) {
        return this;
    }

    @Override
    public CommandDescriptor setUuid(UUID uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public CommandDescriptor rawUpdate() throws SQLException {
        return this;
    }

    @Override
    public UUID getHost() {
        if (target != null)
            return ((IHosted) target).getHost();
        else
            return null;
    }

    @Override
    public CommandDescriptor setHost(UUID host) {
        return this;
    }

    @Override
    public boolean isForeign() {
        if (target != null)
            return ((IHosted) target).isForeign();
        else
            return false;
    }

    @Override
    public long getId() {
        if (target != null)
            return ((IIdentifiable) target).getId();
        else
            return -1;
    }

    @Override
    public CommandDescriptor setId(long id) {
        return this;
    }

    @Override
    public long getWatcherId() {
        if (target != null)
            return ((IIdentifiable) target).getWatcherId();
        else
            return -1;
    }

    @Override
    public CommandDescriptor setWatcherId(long id) {
        return this;
    }

    public BroadcastType getUserType() {
        return userType;
    }

    public BroadcastType getTargetType() {
        return targetType;
    }

    /**
     * Maps a wire ordinal back to a Command and returns fallback for values outside the enum.
     */
    private static Command commandOf(final int ordinal, final Command fallback) {
        final Command[] values = Command.values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : fallback;
    }

    /**
     * Decodes a legacy BroadcastType ordinal; out-of-range values give Unknown.
     */
    private static BroadcastType broadcastTypeOf(final int ordinal) {
        final BroadcastType[] values = BroadcastType.values();
        return (ordinal >= 0 && ordinal < values.length) ? values[ordinal] : BroadcastType.Unknown;
    }

    /**
     * Decodes an EPPS type ordinal and converts it to the matching BroadcastType; out-of-range
     * values give Unknown.
     */
    private static BroadcastType eppsBroadcastTypeOf(final int ordinal) {
        final EPPSObjectType[] values = EPPSObjectType.values();
        return (ordinal >= 0 && ordinal < values.length) ? BroadcastType.fromEpps(values[ordinal]) : BroadcastType.Unknown;
    }
}
