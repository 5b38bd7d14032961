/*
 * Maps a bank row of the banks table in the "data" database onto a BankPrototype, keyed by its bik
 * string. Rows are read through construct, which both the bik constructor and list use to copy
 * columns into the fields and a fresh Address. update and delete write back by the same bik.
 * update first checks whether that bik already exists and then runs either an UPDATE or an INSERT,
 * so one call saves both new and edited banks.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IDBObject;
import smpo.common.primitives.Address;
import smpo.common.prototypes.BankPrototype;
import smpo.server.toolbox.DB;

public class Bank extends BankPrototype implements IDBObject {

    public Bank() {
        super();
    }

    public Bank(byte[] packet, int startIndex) {
        super(packet, startIndex);
    }

    /**
     * When no row has this bik, construct is never called and no exception is raised, so the
     * object keeps the state left by the implicit no-arg super constructor.
     */
    public Bank(String bik)
            throws IOException, KeyManagementException, NoSuchAlgorithmException, SQLException, Exception {
        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement("SELECT * FROM banks WHERE bik = ?")) {
            ps.setString(1, bik);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) construct(rs);
            }
        }
    }

    @Override
    public String toString() {
        return this.bik + ", " + this.name + ", " + this.address.getCity();
    }

    /**
     * Copies the current row without moving the cursor, so the caller must already have positioned
     * it with rs.next(). A new Address replaces any earlier one, with one setter per address_*
     * column. It returns this so that list can chain it onto a new Bank.
     */
    public Bank construct(ResultSet rs) throws SQLException {
        this.bik  = rs.getString("bik");
        this.name = rs.getString("name");
        this.corr = rs.getString("corr");
        this.phone = rs.getString("phone");
        this.address = new Address();
        this.address.setCountry(rs.getString("address_country"));
        this.address.setCity(rs.getString("address_city"));
        this.address.setStreet(rs.getString("address_street"));
        this.address.setHouse(rs.getString("address_house"));
        this.address.setBuilding(rs.getString("address_building"));
        this.address.setCorpus(rs.getString("address_corpus"));
        this.address.setFloor(rs.getString("address_floor"));
        this.address.setZip(rs.getString("address_zip"));
        this.address.setFlat(rs.getString("address_flat"));
        return this;
    }

    /**
     * Builds one Bank per row, sorted by bik. An empty table gives an empty list.
     */
    public static List<Bank> list() throws SQLException {
        List<Bank> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM banks ORDER BY bik")) {
                while (rs.next()) {
                    list.add((new Bank()).construct(rs));
                }
            }
        }
        return list;
    }

    @Override
    public Object update() throws SQLException {
        // The existence check by bik picks the statement below: a found row leads to UPDATE, and
        // no row leads to INSERT.
        boolean update = false;
        try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT bik FROM banks WHERE bik = ?")) {
            ps.setString(1, this.bik);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) update = true;
            }
        }
        // Both statements take the same 13 parameters in the same order, with bik last. In the
        // UPDATE, bik is the WHERE key, and in the INSERT it is the last listed column, so the
        // bindings below fit either statement.
        try (PreparedStatement ps = DB.connect("data").prepareStatement(update ?
                "UPDATE banks SET name = ?, corr = ?, phone = ?, address_country = ?, address_city = ?, address_street = ?, address_house = ?, address_building = ?, address_corpus = ?, address_floor = ?, address_zip = ?, address_flat = ? WHERE bik = ?" :
                "INSERT INTO banks (name, corr, phone, address_country, address_city, address_street, address_house, address_building, address_corpus, address_floor, address_zip, address_flat, bik) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, this.name);
            ps.setString(2, this.corr);
            ps.setString(3, this.phone);
            ps.setString(4, this.address.getCountry());
            ps.setString(5, this.address.getCity());
            ps.setString(6, this.address.getStreet());
            ps.setString(7, this.address.getHouse());
            ps.setString(8, this.address.getBuilding());
            ps.setString(9, this.address.getCorpus());
            ps.setString(10, this.address.getFloor());
            ps.setString(11, this.address.getZip());
            ps.setString(12, this.address.getFlat());
            ps.setString(13, this.bik);
            ps.executeUpdate();
        }
        // Returns the bik as the record's key, whichever statement ran.
        return this.bik;
    }

    @Override
    public Object delete() throws SQLException {
        // Deletes by bik. A bik with no row simply affects nothing and still returns that bik.
        try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM banks WHERE bik = ?")) {
            ps.setString(1, this.bik);
            ps.executeUpdate();
        }
        return this.bik;
    }
}
