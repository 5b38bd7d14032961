/*
 * Collects a company's requisites for one watcher and packs them into a marked ByteBuffer block.
 * Text fields start as empty text and the watcher id as -1; setters replace them, while the
 * address and the phone list are final objects that callers fill through their getters. pack
 * writes every field in one fixed order, so the reading side depends on that order staying as it
 * is.
 */
package kros.common.tariff.primitives;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import kros.common.toolbox.ByteBuffer;

import smpo.common.primitives.Address;
import smpo.common.toolbox.AtomTime;

/**
 * Requisites of a watcher's company, as they go to the licence side.
 */
public class CompanyInfo {
	private long watcherID = -1;
	private String name = "";
	private String fullName = "";
	private String chiefName = "";
	private String buchName = "";
	/**
	 * Final and never replaced, so whatever is filled in through getAddress before pack is what
	 * gets packed.
	 */
	private final Address address = new Address();
	private String inn = "";
	private String kpp = "";
	private String okpo = "";
	private String ogrn = "";
	private String remark = "";
	private String account = "";
	private String bik = "";
	private String timezone = "";
	private String email = "";
	/**
	 * Null until set; pack then writes 0.
	 */
	private Timestamp updated = null;
	private UUID uuid = null;
	/**
	 * Phones are packed in the order of this list.
	 */
	private final List<CompanyPhone> phones = new ArrayList<>();

	public void setWatcherID(long watcherID) {
		this.watcherID = watcherID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setChiefName(String chiefName) {
		this.chiefName = chiefName;
	}

	public void setBuchName(String buchName) {
		this.buchName = buchName;
	}

	/**
	 * The live address; callers fill it.
	 */
	public Address getAddress() {
		return address;
	}

	public void setInn(String inn) {
		this.inn = inn;
	}

	public void setKpp(String kpp) {
		this.kpp = kpp;
	}

	public void setOkpo(String okpo) {
		this.okpo = okpo;
	}

	public void setOgrn(String ogrn) {
		this.ogrn = ogrn;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setBik(String bik) {
		this.bik = bik;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * The live list; callers fill it.
	 */
	public List<CompanyPhone> getPhones() {
		return phones;
	}

	/**
	 * One marked block: watcher id dword, the texts, the address block, updated in ms (in tz when
	 * given, 0 when unset), uuid (empty when unset), phones count word and each number and comment.
	 */
	public ByteBuffer pack(TimeZone tz) {
		// The address is packed with the same tz and its bytes are appended without a length
		// prefix. Updated goes out in ms: with a tz it is first shifted by AtomTime.toLocal,
		// without one it goes as stored, and null gives 0.
		ByteBuffer packet = new ByteBuffer()
				.putDWord(watcherID)
				.putString(name)
				.putString(fullName)
				.putString(chiefName)
				.putString(buchName)
				.append(address.pack(tz).getBuffer())
				.putString(inn)
				.putString(kpp)
				.putString(okpo)
				.putString(ogrn)
				.putString(remark)
				.putString(account)
				.putString(bik)
				.putString(timezone)
				.putString(email)
				.putLong(updated == null ? 0 : (tz != null ? AtomTime.toLocal(tz, updated) : updated).getTime())
				.putString(uuid == null ? "" : uuid.toString())
				.putWord(phones.size());
		// Each phone adds its number and then its comment, so a reader takes the count word and
		// then that many pairs of texts; an empty list writes only a count of 0.
		for (CompanyPhone p : phones)
			packet.putString(p.getNumber()).putString(p.getComment());
		return packet.createMarked();
	}
}
