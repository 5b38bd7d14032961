/*
 * Holds a user record and serializes it in two binary forms: a ByteArray packet, built by
 * createPacket and read back by the byte-array constructor, and an EPPSBuffer, written by pack and
 * read by apply. Both writers call fixIdent first, so serializing can fill in an empty login or
 * password. status is a bit field that the is/set flag methods test and change. The time zone is
 * never stored; getTimeZone derives it from the watcher. Timestamps are kept in UTC. When a
 * TimeZone is given, they are converted to local time on write and back to UTC on read.
 */
package smpo.common.prototypes;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSObject;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSObjectType;

import smpo.common.interfaces.IPackable;
import smpo.common.interfaces.IParameter;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IUserParameter;
import smpo.common.primitives.Tz;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.ByteArray;
import smpo.common.toolbox.PasswordGenerator;
import smpo.common.toolbox.Toolbox;

public class UserPrototype implements IPackable, IUser, IEPPSObject {
	/**
	 * Flag bits inside status. The setters below set or clear exactly one of them and leave the
	 * other bits as they are.
	 */
	private final static int STATUS_API_ACCESS         = 0x20;// доступ по API
	private final static int STATUS_DONT_SHOW_STATISTIC= 0x40;
	private final static int STATUS_KROS_BLOCKED       = 0x4000;// пользователь заблокирован
	private final static int STATUS_DELETED            = 0x8000;// пользователь удален
	/**
	 * One minute in milliseconds, the window isOnline allows since the last ARM activity.
	 */
	private final static long CHECK_ONLINE_STATUS = 1000*60;
	
	protected long userID = -1;
	protected long watcherID = -1;
	protected String login = "";
	protected String md5Password = "";
	protected String name = "";
	protected int status = 0;
	protected long conditionID = -1;
	protected String email = "";
	protected String armVersion = "";
	/**
	 * Starts at epoch 0, so isOnline returns false until an activity time is set.
	 */
	protected Timestamp lastArmActivity = new Timestamp(0);
	protected List<IParameter> params = new CopyOnWriteArrayList<>();
	protected Set<Long> roles = new HashSet<>();
	protected Set<Long> permissions = new HashSet<>();
	/**
	 * Only the byte-array constructor sets this. An object built any other way reports a packed
	 * size of 0.
	 */
	protected transient int packedSize = 0;
	protected Timestamp updated = null; //EPPS Reflection
	protected UUID nest = null; 		//EPPS Reflection
	protected UUID uuid = null;     //EPPS Reflection
	
	public UserPrototype() {
		
	}

	public UserPrototype(byte[] packet, int pos) {
		this(packet, pos, null);
	}
	
	public UserPrototype(byte[] packet, int pos, TimeZone tz) {
		ByteArray ba = new ByteArray(packet, pos);
		// A word of -1 means the real size follows as a double word.
		int size = ba.unpackWord();
		if (size == -1) size = (int)ba.unpackDWord();
		userID = ba.unpackDWord();
		watcherID = ba.unpackDWord();
		login = ba.unpackString();
		md5Password = ba.unpackString();
		name = ba.unpackString();
		status = ba.unpackWord();
		// The time zone is read only to move past it, because getTimeZone derives the zone from
		// the watcher.
		ba.unpackString(); // time zone, ignored
		conditionID = ba.unpackDWord();
		int n = ba.unpackWord();
		for (int i = 0; i < n; i++) {
			// Parameters carry no byte count in this packet. Each one parses from the current
			// position, and its own packed size then advances the cursor to the next one.
			IParameter parameter = new ParameterPrototype(ba.getBytes(),
					ba.getPos(), tz);
			ba.incPos(((IPackable) parameter).getPackedSize());
			params.add(parameter);
		}
		n = ba.unpackWord();
		for (int i = 0; i < n; i++) {
			long role = ba.unpackDWord();
			roles.add(role);
		}
		n = ba.unpackWord();
		for (int i = 0; i < n; i++) {
			long permission = ba.unpackDWord();
			permissions.add(permission);
		}
		// Each trailing section is read only if bytes remain, so a shorter packet still parses and
		// the missing fields keep their defaults.
		if (!ba.isEod()) {
			// responsible ids are skipped
			n = ba.unpackWord();
			for (int i = 0; i < n; i++) {
				ba.unpackDWord();
			}
		}
		if (!ba.isEod()) email = ba.unpackString();
		if (!ba.isEod()) armVersion = ba.unpackString();
		if (!ba.isEod()){
			lastArmActivity = ba.unpackTimestamp(tz);
		}
		if (!ba.isEod()){
			// Written as local-time milliseconds when a zone is given, and converted back to UTC
			// here, mirroring createPacket.
			updated = new Timestamp(ba.unpackLong());
			if (tz != null){
				updated = AtomTime.toUTC(tz, updated);
			}
			// nest sits in the same block as updated, so a packet that carries one always carries
			// the other.
			String sNest = ba.unpackString();
			if (!sNest.trim().isEmpty()){
				nest = UUID.fromString(sNest);
			}
		}
		if (!ba.isEod()){
			String sUUID = ba.unpackString();
			if (!sUUID.trim().isEmpty()){
				uuid = UUID.fromString(sUUID);
			}
		}
		
		// When the declared size differs from the bytes consumed, the declared size wins. For
		// example, a header of 120 with 110 bytes parsed reports 120, so a caller skipping this
		// record moves past any bytes not read.
		packedSize = ba.getPos();
		if (packedSize != size) {
			packedSize = size;
		}
	}

	@Override
	public byte[] createPacket(TimeZone tz) {
		// Runs before packing so that an empty login or password is replaced with a generated one
		// before it is written.
		fixIdent();
		// The field order must match the read order in the byte-array constructor exactly.
		ByteArray ba = new ByteArray()
				.packDWord(userID)
				.packDWord(watcherID)
				.packString(login)
				.packString(md5Password)
				.packString(name)
				.packWord(status)
				.packString(getTimeZone())
				.packDWord(conditionID);		
		
		ba.packWord(params.size());
		for (Object parameter : params) {
			// Every parameter must implement IPackable, or this cast throws.
			ba.append(((IPackable) parameter).createPacket(tz));
		}
		
		ba.packWord(roles.size());
		for (long role : roles) {
			ba.packDWord(role);
		}
		
		ba.packWord(permissions.size());
		for (long permission: permissions) {
			ba.packDWord(permission);
		}
		
		// The responsible list is always written empty; the reader skips any entries it finds.
		ba.packWord(0);// empty responsible list
		ba.packString(email);
		ba.packString(armVersion);
		ba.packTimestamp(tz,lastArmActivity);
		// A null updated is written as 0. Otherwise the value is local-time milliseconds when a
		// zone is given and UTC milliseconds when it is not.
		ba.packLong((updated == null ? 0 : (tz == null? updated : AtomTime.toLocal(tz, updated)).getTime()));
		ba.packString(nest == null ? "" : nest.toString());
		ba.packString(uuid == null ? "" : uuid.toString());
		return ba.createPacket();
	}

	@Override
	public byte[] createPacket() {
        // With a null zone, timestamps are written unconverted.
        return createPacket(null);
	}

	@Override
	public int getPackedSize() {		
		return packedSize;
	}

	@Override
	public long getId() {
		return userID;
	}

	@Override
	public IUser setId(long id) {
		userID = id;
		return this;
	}

	@Override
	public String getLogin() {
		return login;
	}

	@Override
	public IUser setLogin(String login) {
		this.login = login;
		return this;
	}

	@Override
	public String getMd5Password() {
		return md5Password;
	}

	@Override
	public IUser setMd5Password(String md5Password) {
		this.md5Password = md5Password;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IUser setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getTimeZone() {
		try {
			// Any exception, including a missing watcher, falls back to the default zone ID.
			return GuardFactoryAbstract.getInstance().getWatcher(watcherID).getTimeZone();
		} catch (Exception e) {
			return Tz.getDefaultID();
		}
	}

	@Override
	public IUser setTimeZone(String timezone) {
		// The argument is not stored, because the zone always comes from the watcher.
		return this;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public IUser setStatus(int status) {
		this.status = status;
		return this;
	}
	
	@Override
	public long getConditionID() {
		return conditionID;
	}

	@Override
	public IUser setConditionID(long conditionID) {
		this.conditionID = conditionID;
		return this;
	}
	
	@Override
	public List<IParameter> getParams() {
		// Returns the stored list itself, so changes made by the caller appear in later packing.
		return params;
	}

	@Override
	public IUser setParams(List<IParameter> params) {
		// Stores the reference as given, replacing the default list.
		this.params = params;
		return this;
	}

	@Override
	public Set<Long> getRoles() {
		return roles;
	}

	@Override
	public IUser setRoles(Set<Long> roles) {
		this.roles = roles;
		return this;
	}
	
	@Override
	public Set<Long> getPermissions() {
		return permissions;
	}

	@Override
	public IUser setPermissions(Set<Long> permissions) {
		this.permissions = permissions;
		return this;
	}

	@Override
	public boolean isPermitted(long resourceId){
		// API access grants every resource, whatever the permission set holds.
		return isApiAccess() || permissions.contains(resourceId);
	}
	
	@Override
	public String toString(){
		return login + ": " + name;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public IUser setEmail(String email) {
		this.email = email;
		return this;
	}
	
	/**
	 * метод возвращает признак удаления пользователя
	 * @return признак удаления пользователя (true - удален, false - не удален)
	 */
	@Override
	public boolean isDeleted(){
		return (status & STATUS_DELETED) != 0;
	}
	
	/**
	 * метод устанавливает признак удаления пользователя
	 * @param on признак удаления пользователя (true - удалить, false - восстановить)
	 */
	@Override
	public void setDeleted(boolean on){
		// For example, status 0x20 becomes 0x8020 with on and returns to 0x20 with off.
		if (on) status |= STATUS_DELETED;
		else status &= ~STATUS_DELETED;
	}
	
	/**
	 * метод возвращает признак разрешения прямого доступа к API
	 * @return признак разрешения прямого доступа к API (true - разрешен, false - запрещен)
	 */
	@Override
	public boolean isApiAccess(){
		return (status & STATUS_API_ACCESS) != 0;
	}
	
	/**
	 * метод устанавливает признак разрешения прямого доступа к API
	 * @param on признак разрешения прямого доступа к API (true - разрешить, false - запретить)
	 */
	@Override
	public void setApiAccess(boolean on){
		if (on) status |= STATUS_API_ACCESS;
		else status &= ~STATUS_API_ACCESS;
	}
	
	/**
	 * метод возвращает признак блокировки KROS
	 * @return признак блокировки KROS (true - заблокирован, false - разблокирован)
	 */
	@Override
	public boolean isKrosBlocked(){
		return (status & STATUS_KROS_BLOCKED) != 0;
	}
	
	/**
	 * метод устанавливает признак блокировки KROS
	 * @param on признак блокировки KROS (true - заблокировать, false - разблокировать)
	 */
	@Override
	public IUser setKrosBlocked(boolean on){
		if (on) status |= STATUS_KROS_BLOCKED;
		else status &= ~STATUS_KROS_BLOCKED;
		return this;
	}

	@Override
	public Object createInstance(byte[] data, int offset) {
		// Uses the constructor without a zone, so timestamps are read without conversion.
		return new UserPrototype(data, offset);
	}

	@Override
	public String getArmVersion() {
		return armVersion;
	}

	@Override
	public IUser setArmVersion(String armVersion) {
		this.armVersion = armVersion;
		return this;
	}

	@Override
	public Timestamp getLastArmActivity() {
		return lastArmActivity;
	}

	@Override
	public IUser setLastArmActivity(Timestamp lastActivity) {
		this.lastArmActivity = lastActivity;
		return this;
	}
	
	@Override
	public boolean isOnline(){
		// Compares milliseconds. Activity 59 s ago gives 59,000 ≤ 60,000 and so true; 61 s ago
		// gives false. A future timestamp yields a negative difference and so true.
		return (AtomTime.currentTime().getTime() - lastArmActivity.getTime()) <= CHECK_ONLINE_STATUS;
	}

	//**********EPPS Reflection Start**********
	@Override
	public EPPSBuffer pack(TimeZone tz) {
        fixIdent();
		// Unlike createPacket, this omits userID and watcherID; apply takes the watcher from its
		// id argument instead.
		EPPSBuffer p = new EPPSBuffer()
			.putString(login)
			.putString(md5Password)
			.putString(name)
			.putWord(status)
			.putString(this.getTimeZone())
			.putDWord(conditionID)
		 	.putString(email)
		 	.putString(armVersion)
		 	.putDWord((tz == null? lastArmActivity : AtomTime.toLocal(tz, lastArmActivity)).getTime()/1000)
		;
		p.putWord(params.size());		
	    for(Object o: params){
	        // Every parameter must implement IEPPSObject, or this cast throws.
	        p.append(((IEPPSObject)o).pack(tz));
	    }
	    p.putWord(roles.size());
	    for(long role : roles){
    	    p.putDWord(role);
	    }
	    p.putWord(permissions.size());
	    for(long permission : permissions) {
	        p.putDWord(permission);
	    }
	    p.putWord(0); //Empty Responsible
	    try {// updated, nest or uuid may be null
	    	// If writing these trailing fields throws, the buffer keeps whatever was put before
	    	// the failure.
	    	p.putLong(updated == null ? 0 : (tz == null? updated : AtomTime.toLocal(tz, updated)).getTime());
		    p.putString(nest == null ? "" : nest.toString())
		    .putString(uuid == null ? "" : uuid.toString());
	    } catch(Exception e) {}
	    return p.createMarked();
	}

	@Override
	public boolean apply(UUID flow, long id, TimeZone tz, EPPSBuffer data) {
		// result is never changed, so apply returns true even when the data ends early.
		boolean result = true;
		try {
			// Paired with release in the finally block, so the buffer is released on every path.
			data.mark();
			// The watcher comes from the id argument, not from the buffer; userID is left
			// untouched.
			watcherID = id;
			login = data.getString();
			md5Password = data.getString();
			name = data.getString();
			status = data.getWord();
			data.getString(); // time zone, ignored
			conditionID = data.getDWord();
			email = data.getString();
			armVersion = data.getString();
			// Seconds are scaled back to milliseconds, undoing the division in pack.
			lastArmActivity = (tz == null? new Timestamp(data.getDWord() * 1000) : AtomTime.toUTC(tz, new Timestamp(data.getDWord() * 1000 )));
		    int n = data.getWord();
			// Clearing first makes apply replace the parameter list rather than add to it. If the
			// data runs out partway through, the list holds only the entries read so far.
			params.clear();
			for (int i = 0; i < n; i++) {
			    
			    // Each parameter is created from the shared buffer with the same flow, id and
			    // zone, and consumes its own bytes before the next read.
			    params.add((IParameter) ObjectFactoryAbstract.getInstance().
                        create(flow, IUserParameter.class, id, tz, data));
			    
			}
			
		    n = data.getWord();
		    roles.clear();
		    for(int i = 0; i < n; i++){
		        roles.add(data.getDWord());
		    }
		    n = data.getWord();
		    permissions.clear();
		    for (int i = 0; i < n; i++) {
		        permissions.add(data.getDWord());
		    }
		    // The count is read and discarded to stay aligned with pack, which always writes 0.
		    data.getWord(); //Empty Responsible
		    updated = tz == null? new Timestamp(data.getLong()) : AtomTime.toUTC(tz, new Timestamp(data.getLong()));
		    String sNest = data.getString();
		    // A blank string maps to null, the same form pack writes for a null value.
		    nest = sNest.trim().isEmpty() ? null : UUID.fromString(sNest);
		    String sUUID = data.getString();
		    uuid = sUUID.trim().isEmpty() ? null : UUID.fromString(sUUID);
		} catch (OutOfBufferException e) {
			// incomplete data is accepted as is
		} finally {
			data.release();
		}
		return result;
	}

	@Override
	public boolean apply(UUID flow, long id, TimeZone tz) {
		return true;
	}

	@Override
	public EPPSObjectType type() {
		return EPPSObjectType.USER;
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
	public String ident(){
		// uuid must be set before this is called.
		return uuid.toString();
	}

	@Override
	public IUser setUpdated(Timestamp updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public IUser setNest(UUID nest) {
		this.nest = nest;
		return this;
	}

	@Override
	public long getWatcherId() {
		return watcherID;
	}

	@Override
	public IUser setWatcherId(long id) {
		watcherID = id;
		return this;
	}

	/**
	 * Both strings come from a 12-character generator of lowercase letters and digits. The login
	 * is drawn separately from genPwd, and only the MD5 of genPwd is kept. Returns login and hash
	 * joined by a colon.
	 */
	public String fixIdent() {
		PasswordGenerator pwd = new PasswordGenerator.PasswordGeneratorBuilder().useLower(true).useDigits(true).build();
		String genPwd = pwd.generate(12);
		if (this.login.isEmpty()) this.login = pwd.generate(12);
		if (this.md5Password.isEmpty()) this.md5Password = Toolbox.getMD5(genPwd);
		return this.login + ":" + this.md5Password;
		
	}
	
	@Override
	public UUID getUuid() {
		return uuid;
	}

	@Override
	public IUser setUuid(UUID uuid) {
		this.uuid = uuid;
		return this;
	}

	@Override
	public IUser rawUpdate() throws SQLException {
		return this;
	}
	
	/**
	 * метод возвращает признак скрытия статистики
	 * @return признак скрытия статистики (true - скрыто, false - нет)
	 */
	@Override
	public boolean isStatisticShowAgain(){
		// True when the STATUS_DONT_SHOW_STATISTIC bit of status is set.
		return (status & STATUS_DONT_SHOW_STATISTIC) != 0;
	}
	
	/**
	 * метод устанавливает признак скрытия статистики
	 * @param on признак скрытия статистики (true - скрыть, false - не скрывать)
	 */
	@Override
	public void setStatisticDontShowAgain(boolean on){
		if (on) status |= STATUS_DONT_SHOW_STATISTIC;
		else status &= ~STATUS_DONT_SHOW_STATISTIC;
	}

    /**
     * Метод определения признака принадлежности пользователя к роли администраторов
     * 
     * @return True Пользователь принадлежит к роли администраторов, иначе - False
     */
    @Override
    public boolean isAdmin() {
        // Role id 1 is treated as the administrator role.
        return roles.contains(1L);
    }
}
//**********EPPS Reflection End**********
