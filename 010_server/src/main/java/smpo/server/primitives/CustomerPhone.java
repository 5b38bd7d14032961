/*
 * Maps rows of company_phones to phone objects and writes them back. list loads every phone of one
 * company. update and delete find rows by the exact phone text, not by phoneID, so one number maps
 * to one row. update moves an existing row to this object's company or inserts a new row, and
 * delete removes every row with that text.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.ICustomerPhone;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IPhone;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.prototypes.PhonePrototype;
import smpo.server.toolbox.DB;

public class CustomerPhone extends PhonePrototype implements IConfigurable, IDBObject, ICustomerPhone
{

    /**
     * -1 until the phone is read from a row or attached to a company.
     */
    protected long companyID = -1;

    public CustomerPhone() { super(); }
    public CustomerPhone(String num) { super(num); }
    public CustomerPhone(byte[] packet, int offset) { super(packet, offset); }

    public long getCompanyID() { return companyID; }
    public void setCompanyID(long companyID) { this.companyID = companyID; }

    // <editor-fold defaultstate="collapsed" desc="IConfigurable">
    @Override
    public ConfigDescriptor getConfig()
    {
        try
        {
            // The descriptor is built by reflection, then the active, beginTime, endTime and
            // simNumber entries are removed. Any of the caught exceptions makes getConfig return
            // null.
            ConfigDescriptor c = ConfigDescriptor.getConfig(toString(), "phone_record", this.getClass(), this, true);
            c.remove("active");
            c.remove("beginTime");
            c.remove("endTime");
            c.remove("simNumber");
            return c;
        }
        catch (IllegalArgumentException | IOException | IllegalAccessException ex) { return null; }
    }

    /**
     * Values from the descriptor are written back into this object's fields by reflection.
     */
    @Override
    public void setConfig(ConfigDescriptor config) throws Exception { ConfigDescriptor.setConfig(config, this.getClass(), this); }

    // </editor-fold>

    private CustomerPhone construct(ResultSet rs) throws SQLException
    {
        phoneID = rs.getLong("id");
        phone = rs.getString("phone");
        companyID = rs.getLong("company_id");
        typeID = rs.getLong("type_id");
        comment = rs.getString("comment");
        
        return this;
    }
    
    
    /**
     * Список телефонных номеров заданной организации
     * @param companyID идентификатор организации
     * @return список телефонных номеров заданной организации
     * @throws SQLException 
     */
    public static List<IPhone> list(long companyID) throws SQLException
    {
        List<IPhone> ret = new ArrayList<>();
        
        try (Statement st = DB.connect("data").createStatement())
        {
            // Phones of the company come sorted by number.
            ResultSet rs = st.executeQuery("SELECT * FROM company_phones WHERE company_id = " + companyID + " ORDER BY phone");
            while (rs.next()) ret.add(new CustomerPhone().construct(rs));
        }
        
        return ret;
    }
    
    
    @Override
    public Object update() throws SQLException
    {
        // Вычисление ID
        phoneID = -1;
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT id FROM company_phones WHERE phone = ?"))
        {
            ps.setString(1, phone);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) phoneID = rs.getLong("id");
            
            try (PreparedStatement pss = DB.connect("data").prepareStatement(phoneID >= 0 ? "UPDATE company_phones SET company_id = ?, type_id = ?, comment = ?, phone = ? WHERE id = ?" : "INSERT INTO company_phones (company_id, type_id, comment, phone) VALUES (?,?,?,?) RETURNING id"))
            {
                pss.setLong(1, companyID);
                pss.setLong(2, typeID);
                pss.setString(3, comment);
                pss.setString(4, phone);

                if (phoneID >= 0) 
                {
                    pss.setLong(5, phoneID);
                    pss.executeUpdate();
                }
                else
                {
                    // The INSERT ends with RETURNING, so it runs as a query and the new row id is
                    // stored in phoneID.
                    rs = pss.executeQuery();
                    if (rs.next()) phoneID = rs.getLong(1);
                }
            }
            
        }
        
        // Returns the phone text, which serves as this object's key in the table.
        return phone;
    }

    @Override
    public Object delete() throws SQLException
    {
        // Deletes every row with this exact phone text, whatever its company_id.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM company_phones WHERE phone = ?")) { ps.setString(1, phone); ps.executeUpdate(); }
        
        return phone;
    }
   
}
