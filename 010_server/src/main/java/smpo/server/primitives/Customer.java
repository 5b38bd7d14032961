/*
 * Loads and saves one organisation or person from the companies table, keeping its phone list and
 * contract numbers in step with their own tables. Reading goes through construct, which fills the
 * prototype's fields from one row, reloads the phones with CustomerPhone.list, collects contract
 * numbers and resolves the bank from the BIK. Saving goes through update or rawUpdate: the row is
 * written with UPDATE when id is non-negative and with INSERT otherwise, and only then are the
 * phones synced. Every path that changes bik calls updateBankInfo, so bank follows the BIK.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import smpo.common.enums.ConfigType;
import smpo.common.exceptions.CustomerNotFoundException;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.ICustomer;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IPhone;
import smpo.common.primitives.Address;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.primitives.Passport;
import smpo.common.prototypes.CustomerPrototype;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Log;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;

/**
 * Организация или физ.лицо.
 */
public class Customer extends CustomerPrototype implements IConfigurable, IDBObject
{

    /**
     * Parameter order here must match the setter indices in rawUpdate: 43 column values, then id
     * as parameter 44. INSERT takes the same 43 values in the same order, and RETURNING id hands
     * back the generated key.
     */
    private static String UPDATE = "UPDATE companies SET company_name = ?, full_name = ?, chief_name = ?, buch_name = ?, inn = ?, kpp = ?, okpo = ?, ogrn = ?, bik = ?, account = ?, remark = ?, company_type_id = ?, passport_birth = ?, city = ?, street = ?, house = ?, building = ?, corpus = ?, floor = ?, zip = ?, passport_number = ?, passport_date = ?, passport_source = ?, timezone = ?, updated = ?, nest = ?, uuid = ?, post_city = ?, post_street = ?, post_house = ?, post_building = ?, post_corpus = ?, post_floor = ?, post_zip = ?, country = ?, post_country = ?, id_watcher = ?, region = ?, district = ?, post_region = ?, post_district = ?, post_place_type = ?, place_type = ? WHERE id = ?";
    private static String INSERT = "INSERT INTO companies (company_name, full_name, chief_name, buch_name, inn, kpp, okpo, ogrn, bik, account, remark, company_type_id, passport_birth, city, street, house, building, corpus, floor, zip, passport_number, passport_date, passport_source, timezone, updated, nest, uuid, post_city, post_street, post_house, post_building, post_corpus, post_floor, post_zip, country, post_country, id_watcher, region, district, post_region, post_district, post_place_type, place_type) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) RETURNING id";
    
    /**
     * Банк
     */
    private transient Bank bank = null;
    
    /**
     * Договора
     */
    private final Set<String> contracts = new TreeSet<String>();

    /**
     * Конструктор
     */
    public Customer() { super(); typeID = 2L; } 

    /**
     * The superclass decodes the fields from the packet; the bank is then resolved from the
     * decoded BIK.
     */
    public Customer(byte[] packet, int offset) throws SQLException
    {
        super(packet, offset);
        updateBankInfo();
    }
    
    
    /**
     * Название банка нужно получить из БД
     */
    @Override
    public void setBik(String bik)
    {
        this.bik = bik;
        // Setting a null or empty BIK leaves the previous bank in place, because updateBankInfo
        // skips that case.
        updateBankInfo();
    }

    private void updateBankInfo()
    {
        if (bik != null && !bik.isEmpty())
        {   
            // If the Bank lookup fails, only a warning is logged and bank keeps whatever it held
            // before.
            try { bank = new Bank(bik); }
            catch (Exception ex)
            {
                Log.log("server", "company").warn(ex, ex);
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="IConfigurable">
    @Override
    public ConfigDescriptor getConfig()
    {
        try
        {
            // The descriptor key carries the id, so each organisation gets its own config. The
            // phones entry is given the config of an empty CustomerPhone as its template and the
            // CustomerPhone class name. Any of the caught exceptions makes getConfig return null.
            ConfigDescriptor c = ConfigDescriptor.getConfig("Реквизиты", "company_" + id, this.getClass(), this, true);
            c.get("phones").setOption("template", ConfigType.PAGE, new CustomerPhone().getConfig().getValue()).setOption("class", ConfigType.STRING, CustomerPhone.class.getName());
            return c;
        }
        catch (IllegalArgumentException | IllegalAccessException | IOException | KeyNotFoundException ex)
        {
            return null;
        }
    }

    @Override
    public void setConfig(ConfigDescriptor config) throws Exception
    {
        // Configuration cannot be written back through this class; every call throws.
        throw new UnsupportedOperationException();
    }

    // </editor-fold>

    private Customer construct(ResultSet rs) throws SQLException
    {
        Calendar cal = Calendar.getInstance();
        // Timestamps are read with a UTC calendar, so stored values are taken as UTC rather than
        // in the server's zone.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        // id is read first because the phone and contract queries below select by it.
        id = rs.getLong("id");
        name = rs.getString("company_name");
        fullName = rs.getString("full_name");
        chiefName = rs.getString("chief_name");
        buchName = rs.getString("buch_name");
        inn = rs.getString("inn");
        kpp = rs.getString("kpp");
        okpo = rs.getString("okpo");
        ogrn = rs.getString("ogrn");
        bik = rs.getString("bik");
        account = rs.getString("account");
        remark = rs.getString("remark");
        // Тип 3 приводится к типу 2
        typeID = rs.getLong("company_type_id"); if (typeID == 3L) typeID = 2L;
        birthday = rs.getTimestamp("passport_birth", cal);
        timezone = rs.getString("timezone");
        
        address = new Address();
        address.setCountry(rs.getString("country"));
        address.setCity(rs.getString("city"));
        address.setStreet(rs.getString("street"));
        address.setHouse(rs.getString("house"));
        address.setBuilding(rs.getString("building"));
        address.setCorpus(rs.getString("corpus"));
        address.setFloor(rs.getString("floor"));
        address.setZip(rs.getString("zip"));
        address.setRegion(rs.getString("region"));
        address.setDistrict(rs.getString("district"));
        address.setPlaceType(rs.getString("place_type"));
        
        postAddress = new Address();
        postAddress.setCountry(rs.getString("post_country"));
        postAddress.setCity(rs.getString("post_city"));
        postAddress.setStreet(rs.getString("post_street"));
        postAddress.setHouse(rs.getString("post_house"));
        postAddress.setBuilding(rs.getString("post_building"));
        postAddress.setCorpus(rs.getString("post_corpus"));
        postAddress.setFloor(rs.getString("post_floor"));
        postAddress.setZip(rs.getString("post_zip"));
        postAddress.setRegion(rs.getString("post_region"));
        postAddress.setDistrict(rs.getString("post_district"));
        postAddress.setPlaceType(rs.getString("post_place_type"));
        
        passport = new Passport();
        passport.setPassportNumber(rs.getString("passport_number"));
        passport.setDate(rs.getTimestamp("passport_date", cal));
        passport.setSource(rs.getString("passport_source"));
        
        // Phones are reloaded from company_phones on every construct, replacing the prototype's
        // list.
        phones = CustomerPhone.list(id);
        
        // Contract numbers are added to the existing set without clearing it; a fresh instance
        // starts empty, and the TreeSet drops duplicates and sorts them.
        try (Statement st = DB.connect("data").createStatement())
        {
            ResultSet rss = st.executeQuery("SELECT contract_number FROM contracts WHERE company_id = " + id);
            while (rss.next()) contracts.add(rss.getString("contract_number"));
        }
        
        updateBankInfo();

        // A missing updated stamp becomes the current time. A null or malformed nest falls back to
        // the server's configured nest. A bad uuid becomes null, and rawUpdate generates one
        // later.
        updated = rs.getTimestamp("updated", cal); if (updated == null) updated = AtomTime.currentTime();
        try { nest = UUID.fromString(rs.getString("nest")); } catch (IllegalArgumentException | NullPointerException ex) { nest = Settings.getInstance().getNest(); }
        
        
        try { uuid = UUID.fromString(rs.getString("uuid")); } catch (IllegalArgumentException | NullPointerException ex) { uuid = null; }
        
        // getLong yields 0 when id_watcher is SQL NULL.
        watcherId = rs.getLong("id_watcher");
        
        return this;
    }
    
    
    /**
     * 
     * @param id организации
     * @throws CustomerNotFoundException
     * @throws SQLException 
     */
    public Customer(long id) throws CustomerNotFoundException, SQLException
    {
        try (Statement st = DB.connect("data").createStatement())
        {
            ResultSet rs = st.executeQuery("SELECT * FROM companies WHERE id = " + id);
            // An unknown id raises CustomerNotFoundException instead of leaving a half-filled
            // object.
            if (!rs.next()) throw new CustomerNotFoundException();
            construct(rs);
        }
    }
    
    /**
     * Список известных компаний
     * @return список известных компаний в БД
     */
    public static List<ICustomer> list() throws SQLException
    {
        List<ICustomer> ret = new ArrayList<>();
        
        try (Statement st = DB.connect("data").createStatement())
        {
            // Rows come sorted by company_name, and each becomes a new Customer whose default
            // typeID is then overwritten from the row.
            ResultSet rs = st.executeQuery("SELECT * FROM companies ORDER BY company_name");
            while (rs.next()) ret.add(new Customer().construct(rs));
        }
        
        return ret;
    }
    
    /**
     * Syncs company_phones with the in-memory list in three steps: drop blank entries, delete
     * stored numbers no longer listed, then save every listed number under this id.
     */
    private void updatePhones() throws SQLException
    {
        
        // Вычищаем пустые записи
        boolean found;
        // After each removal the loop breaks and rescans, so the list is never changed while it is
        // being iterated. Each cached phone must have a non-null number, or trim fails.
        do
        {
            found = false;
            for (IPhone c : phones)
            {
                if (c.getPhone().trim().isEmpty())
                {
                    phones.remove(c);
                    found = true;
                    break;
                }
            }

        } while (found);
        
        // Проверяем на удаление
        for (IPhone dbPhone : CustomerPhone.list(id))
        {
            // Stored and cached numbers are both passed through Toolbox.normalizePhoneNumber, so
            // they match when their normalized forms are equal even if the raw texts differ.
            String normalizedDbPhone = Toolbox.normalizePhoneNumber(dbPhone.getPhone());
            found = false;
            for (IPhone c : phones)
            {
                String normalizedCached = Toolbox.normalizePhoneNumber(c.getPhone());
                if (normalizedDbPhone.equals(normalizedCached))
                {
                    found = true;
                    break;
                }
            }
            // CustomerPhone.delete removes rows by the raw phone text, not by row id.
            if (!found) ((CustomerPhone)dbPhone).delete();
        }
        
        // Обновляем из списка
        for (IPhone c : phones)
        {
            ((CustomerPhone)c).setCompanyID(id);
            ((CustomerPhone)c).update();
        }
        
    }
    
    /**
     * Unlike rawUpdate, this always stamps the current nest and time before writing.
     */
    @Override
    public Object update() throws SQLException
    {
        // Обновляем-таки информацию
        nest = Settings.getInstance().getNest();
        updated = AtomTime.currentTime();
        
        return rawUpdate();
    }

    @Override
    public ICustomer rawUpdate() throws SQLException
    {
        // A uuid is created only once; afterwards the stored one is reused. nest and updated are
        // stamped here only when nest is missing.
        if (uuid == null) uuid = GuardFactory.getInstance().createUuid();
        if (nest == null)
        {
            nest = Settings.getInstance().getNest();
            updated = AtomTime.currentTime();
        }
        // A missing passport date becomes epoch 0, so the getTime call for parameter 22 never
        // meets null.
        if (passport.getDate() == null) passport.setDate(new Timestamp(0));
        
        // A negative id marks a row not yet stored. For example, id -1 selects INSERT, and the
        // returned key replaces it.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(id >= 0 ? UPDATE : INSERT))
        {
            ps.setString(1, name);
            ps.setString(2, fullName);
            ps.setString(3, chiefName);
            ps.setString(4, buchName);
            ps.setString(5, inn);
            ps.setString(6, kpp);
            ps.setString(7, okpo);
            ps.setString(8, ogrn);
            ps.setString(9, bik);
            ps.setString(10, account);
            ps.setString(11, remark);
            ps.setLong(12, typeID);
            // birthday may be null and is then written as SQL NULL.
            ps.setTimestamp(13, birthday == null ? null : new Timestamp(birthday.getTime()));
            ps.setString(14, address.getCity());
            ps.setString(15, address.getStreet());
            ps.setString(16, address.getHouse());
            ps.setString(17, address.getBuilding());
            ps.setString(18, address.getCorpus());
            ps.setString(19, address.getFloor());
            ps.setString(20, address.getZip());
            // Series and number are joined by one space, e.g. "4500" and "123456" become "4500
            // 123456". construct reads that column back through setPassportNumber.
            ps.setString(21, passport.getSeria() + " " + passport.getNumber());
            ps.setTimestamp(22, new Timestamp(passport.getDate().getTime()));
            ps.setString(23, passport.getSource());
            ps.setString(24, timezone);
            ps.setTimestamp(25, updated);
            ps.setString(26, nest.toString());
            ps.setString(27, uuid.toString());
            ps.setString(28, postAddress.getCity());
            ps.setString(29, postAddress.getStreet());
            ps.setString(30, postAddress.getHouse());
            ps.setString(31, postAddress.getBuilding());
            ps.setString(32, postAddress.getCorpus());
            ps.setString(33, postAddress.getFloor());
            ps.setString(34, postAddress.getZip());
            ps.setString(35, address.getCountry());
            ps.setString(36, postAddress.getCountry());
            ps.setLong(37, watcherId);
            ps.setString(38, address.getRegion());
            ps.setString(39, address.getDistrict());
            ps.setString(40, postAddress.getRegion());
            ps.setString(41, postAddress.getDistrict());
            ps.setString(42, postAddress.getPlaceType());
            ps.setString(43, address.getPlaceType());

            if (id >= 0) 
            {
                ps.setLong(44, id);
                ps.executeUpdate();
            }
            else
            {
                // The INSERT ends with RETURNING, so it runs as a query and the new id is read
                // from its single result row.
                ResultSet rs = ps.executeQuery();
                if (rs.next()) id = rs.getLong(1);
            }
        }
        
        // Phones are synced only after the row is written, so a newly inserted customer already
        // has its id for company_id.
        updatePhones();
        
        return this;
    }

    @Override
    public Object delete() throws SQLException
    {
        // Only the companies row is deleted here; the removed id is returned.
        try (Statement st = DB.connect("data").createStatement()) { st.executeUpdate("DELETE FROM companies WHERE id = " + id); }
        
        return id;
    }

    
    /**
     * The company id set here is provisional; updatePhones sets it again from the current id when
     * saving.
     */
    public void addPhone(CustomerPhone p)
    {
        p.setCompanyID(id);
        phones.add(p);
    }
    
    public void removePhone(CustomerPhone p)
    {
        phones.remove(p);
    }
    
    /**
     * The returned set is the live set; actualize changes it while holding its lock.
     */
    public Set<String> getContracts()
    {
        return contracts;
    }
    
    
    /**
     * Актуализирует данные, список договоров и банк.
     * <br>Телефоны на сервере сохраняются на уровне @see CustomerPhone 
     * 
     * @param c организация
     */
    @Override
    public void actualize(ICustomer c)
    {
        // c must be a Customer, because its contracts are read through a cast. The contract set is
        // replaced as a whole under its own lock, and the bank is then re-resolved from the
        // current BIK.
        super.actualize(c);
        // Список договоров
        synchronized(contracts)
        {
            contracts.clear();
            contracts.addAll(((Customer)c).getContracts());
        }
        // Банк
        updateBankInfo();
    }

    /**
     * A bank set here lasts only until the next setBik or actualize resolves a new one from the
     * BIK.
     */
    public void setBank(Bank bank)
    {
        this.bank = bank;
    }

    public Bank getBank()
    {
        return bank;
    }

}
