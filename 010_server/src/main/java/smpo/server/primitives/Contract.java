/*
 * Server-side contract record that is loaded from and saved to the contracts table, and linked to
 * a watcher (executor), a customer, guard objects and responsibles. construct fills the fields
 * from a result row and looks up related entities through GuardFactory, using blank placeholders
 * when the watcher or customer is missing. rawUpdate saves the customer first and then writes the
 * contract. It uses UPDATE for a non-negative id and INSERT for a negative one, reading the new id
 * back. update stamps the local nest and the current time before doing the same. addObject
 * attaches an object, saves it, links its new responsibles and broadcasts each change.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.toolbox.EPPSBuffer;

import smpo.common.enums.ContractPayment;
import smpo.common.enums.ContractStatus;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.ContractPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

public class Contract extends ContractPrototype implements IConfigurable, IDBObject {

	/**
	 * The eighteenth parameter is the id. Parameters 1–17 must stay in the same order as the
	 * setters in rawUpdate.
	 */
	private static final String UPDATE = "UPDATE contracts SET date_start = ?, date_end = ?, payment = ?, watcher_id = ?, company_id = ?, status = ?, " +
			"updated = ?, nest = ?, contract_number = ?, flags = ?, balance = ?, balance_limit = ?, suspend_till = ?, date_pause = ?, uuid = ?," +
			"payment_date = ?,payment_period = ? " +
			"WHERE id = ?";
	/**
	 * The 17 columns follow the UPDATE order, so rawUpdate binds both statements the same way.
	 * RETURNING id gives the generated key, which is read with executeQuery.
	 */
	private static final String INSERT = "INSERT INTO contracts ( date_start, date_end, payment, watcher_id, company_id, status, updated, nest, " +
			"contract_number, flags, balance, balance_limit, suspend_till, date_pause, uuid, payment_date, payment_period) VALUES " +
			"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" +
			"RETURNING id";
	/**
	 * The resolved Watcher for executorID. getShort reads its name, and construct, apply and
	 * setExecutorID keep it current.
	 */
	private Watcher executor = null;

	public Contract() {
		// A blank customer gives rawUpdate and getCustomer a non-null value before construct runs.
		customer = new Customer();
	}

	public Contract(byte[] packet, int offset) throws SQLException {
		super(packet, offset);
	}

	public Contract construct(ResultSet rs) throws SQLException {
		// A UTC calendar makes timestamp columns read as UTC instead of in the JVM default zone.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		id = rs.getLong("id");
		number = rs.getString("contract_number");
		dateStart = rs.getTimestamp("date_start", cal);
		dateEnd = rs.getTimestamp("date_end", cal);
		suspendTill = rs.getTimestamp("suspend_till", cal);
		datePause = rs.getTimestamp("date_pause", cal);
		cost = rs.getDouble("payment");
		balance = rs.getDouble("balance");
		balanceLimit = rs.getDouble("balance_limit");
		// A null status becomes Unknown. Any other text must match a ContractStatus constant
		// exactly, or valueOf throws IllegalArgumentException.
		status = rs.getString("status") == null ? ContractStatus.Unknown : ContractStatus.valueOf(rs.getString("status"));
		executorID = rs.getLong("watcher_id");
		customerID = rs.getLong("company_id");
		flags = rs.getInt("flags");

		try {
			executor = (Watcher) GuardFactory.getInstance().getWatcher(executorID);
		} catch (WatcherNotFoundException ex) {
			// An unknown watcher becomes an empty placeholder, so getShort can still call getName.
			executor = new Watcher().initParameters();
		}
		try {
			customer = (Customer) GuardFactory.getInstance().getCustomer(customerID);
		} catch (CustomerNotFoundException ex) {
			// The placeholder customer takes this contract's time zone, while customerID keeps the
			// value from the row.
			customer = new Customer().setTimeZone(getTimeZone());
		}
		refreshResponsibles();
		objects = refreshObjectList();

		updated = rs.getTimestamp("updated", cal);
		if (updated == null) {
			updated = AtomTime.currentTime();
		}

		try {
			// A null column makes fromString throw NullPointerException, and malformed text throws
			// IllegalArgumentException. Both fall back to this server's nest.
			nest = UUID.fromString(rs.getString("nest"));
		} catch (IllegalArgumentException | NullPointerException ex) {
			nest = Settings.getInstance().getNest();
		}

		try {
			uuid = UUID.fromString(rs.getString("uuid"));
		} catch (IllegalArgumentException | NullPointerException ex) {
			// Left null here; rawUpdate assigns a fresh uuid on the next save.
			uuid = null;
		}
		// paymentDay is overwritten only by a non-null column, so otherwise it keeps its existing
		// value.
		if (rs.getTimestamp("payment_date", cal) != null)
			paymentDay = rs.getTimestamp("payment_date", cal);
		// A null or empty period leaves paymentPeriod as it was. Any other text must name a
		// ContractPayment constant.
		if (rs.getString("payment_period") != null && !rs.getString("payment_period").isEmpty()) {
			paymentPeriod = ContractPayment.valueOf(rs.getString("payment_period"));

		}

		return this;
	}

	/**
	 * Skips Deleted rows and returns the latest start date first. Every row runs construct, which
	 * performs factory lookups.
	 */
	public static List<Contract> list() throws SQLException {
		List<Contract> ret = new ArrayList<>();
		try (Statement st = DB.connect("data").createStatement()) {
			ResultSet rs = st.executeQuery("SELECT * FROM contracts WHERE status <> 'Deleted' ORDER BY date_start DESC");
			while (rs.next()) ret.add(new Contract().construct(rs));
		}
		return ret;
	}

	/**
	 * Builds a summary in which object numbers are joined with commas. For example, objects
	 * numbered 12 and 15 give "12, 15", and ids the factory cannot find are skipped.
	 */
	public ContractShort getShort() {
		ContractShort s = new ContractShort();
		s.setId(id);
		s.setNumber(number);
		s.setDateStart(dateStart);
		s.setDateEnd(dateEnd);
		s.setCustomerName(customer.getName());
		s.setExecutorName(executor.getName());
		String obs = "";
		for (long id : objects)
			try {
				String n = String.valueOf(GuardFactory.getInstance().getObject(id).getNumber());
				if (!obs.isEmpty()) obs += ", ";
				obs += n;
			} catch (ObjectNotFoundException ex) {
			}
		s.setObjects(obs);
		s.setStatus(getStatus());
		return s;
	}

	@Override
	public ICustomer getCustomer() {
		return customer;
	}

	@Override
	public ConfigDescriptor getConfig() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConfig(ConfigDescriptor config) throws Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Stamps the object with this contract's number, id, nest and updated time, then saves it
	 * through rawUpdate, so these stamps are kept as set.
	 */
	public void addObject(IGuardObject o) throws SQLException {
		o.setnContract(number);
		o.setContractId(id);
		o.setNest(nest);
		o.setUpdated(updated);
		((GuardObject) o).rawUpdate();
		objects = refreshObjectList();
		// A responsible whose id is already in this contract is left alone. Each new one is linked
		// to this contract and its executor, saved and broadcast.
		for (IResponsible r : o.getResponsibles()) {
			boolean found = false;
			for (IResponsible x : responsibles)
				if (x.getId() == r.getId()) {
					found = true;
					break;
				}
			if (!found) {
				r.getContracts().add(id);
				r.setWatcherId(executorID);
				r.setNest(nest);
				r.setUpdated(updated);
				((Responsible) r).rawUpdate();
				BroadcastFactory.getInstance().broadcast(r);
			}
		}
		// Refreshes responsibles so that later calls treat the ones just added as already present.
		refreshResponsibles();
		BroadcastFactory.getInstance().broadcast(o);
	}

	@Override
	public Object update() throws SQLException {
		// Marks the change as made on this node at the current time. Calling rawUpdate directly
		// keeps the existing nest and updated values.
		nest = Settings.getInstance().getNest();
		updated = AtomTime.currentTime();
		return rawUpdate();
	}

	@Override
	public IContract rawUpdate() throws SQLException {
		if (uuid == null) uuid = GuardFactory.getInstance().createUuid();
		// A missing nest also gets a fresh updated time, so the two stay consistent.
		if (nest == null) {
			nest = Settings.getInstance().getNest();
			updated = AtomTime.currentTime();
		}
		// The customer is saved first so customerID holds its database id before the contract row
		// is written. Any failure is swallowed, and the previous customerID is kept.
		if (customer != null) try {
			customer.setNest(nest);
			customer.setUpdated(updated);
			((Customer) customer).rawUpdate();
			GuardFactory.getInstance().addCustomer((Customer) customer);
			customerID = customer.getId();
		} catch (Exception e) {
		}
		// With no customer, a blank one is used and the foreign key is written as NULL.
		if (customer == null) {
			customer = new Customer().setTimeZone(getTimeZone());
			customerID = -1L;
		}
		try (PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0L ? UPDATE : INSERT)) {
			ps.setTimestamp(1, dateStart);
			ps.setTimestamp(2, dateEnd);
			ps.setDouble(3, Toolbox.round(cost, 2));
			// A value of -1 marks no watcher and is stored as SQL NULL. The same rule applies to
			// the customer below.
			if (executorID == -1L) ps.setObject(4, null);
			else ps.setLong(4, executorID);
			if (customerID == -1L) ps.setObject(5, null);
			else ps.setLong(5, customerID);

			// Status is bound as the database enum type named ContractStatus, not as plain text.
			ps.setObject(6, new PGType("ContractStatus").value(status.name()));
			ps.setTimestamp(7, updated);
			ps.setString(8, nest.toString());
			ps.setString(9, number);
			ps.setInt(10, flags);
			ps.setDouble(11, Toolbox.round(balance, 2));
			ps.setDouble(12, Toolbox.round(balanceLimit, 2));
			if (suspendTill == null) ps.setObject(13, null);
			else ps.setTimestamp(13, suspendTill);
			if (datePause == null) ps.setObject(14, null);
			else ps.setTimestamp(14, datePause);
			ps.setString(15, uuid.toString());
			ps.setTimestamp(16,paymentDay);
			// paymentPeriod must be non-null here, because name() is called on it directly.
			ps.setString(17,paymentPeriod.name());
			if (id >= 0L) {
				ps.setLong(18,id);
				ps.executeUpdate();
			} else {
				// Storing the generated id makes later saves take the UPDATE branch.
				ResultSet rs = ps.executeQuery();
				if (rs.next()) id = rs.getLong(1);
			}
		}
		return this;
	}

	@Override
	public Object delete() throws SQLException {
		try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM contracts WHERE id = ?")) {
			ps.setLong(1, id);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM companies WHERE id = ?")) {
			ps.setLong(1, customerID);
			ps.executeUpdate();
		}
		return number;
	}

	@Override
	public boolean apply(UUID remote, long executorID, TimeZone tz, EPPSBuffer packet) {
		boolean ret = super.apply(remote, executorID, tz, packet);
		try {
			// After the prototype applies the packet, the executor is looked up again. If the
			// watcher is unknown, the previous executor stays.
			this.executor = (Watcher) GuardFactory.getInstance().getWatcher(executorID);
		} catch (WatcherNotFoundException e) {
		}
		return ret;
	}

	public void setCustomer(ICustomer customer) {
		// customerID is not changed here; rawUpdate copies it from the customer on the next save.
		this.customer = customer;
	}

	@Override
	public void setExecutorID(long executorID) {
		super.setExecutorID(executorID);
		// A negative id leaves executor unchanged. An unknown id is printed to stderr and also
		// leaves it unchanged.
		if (executorID >= 0L) try {
			executor = (Watcher) GuardFactory.getInstance().getWatcher(executorID);
		} catch (WatcherNotFoundException ex) {
			ex.printStackTrace(System.err);
		}

	}
}
