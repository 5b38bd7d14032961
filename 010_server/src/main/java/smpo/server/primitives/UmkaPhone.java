/*
 * Maps rows of the umka_phone table onto the phone fields inherited from UmkaPrototypePhone and
 * writes them back. The static finders open a statement on the "data" connection, walk the result
 * set and fill a fresh object per row through construct. update picks insert or update from the
 * current id and, after an insert, stores the key the database returned, so a later update or
 * delete on the same object targets that row. delete removes the row by id but leaves the object's
 * fields as they are.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.interfaces.IDBObject;
import smpo.common.prototypes.UmkaPrototypePhone;
import smpo.server.toolbox.DB;

public class UmkaPhone
        extends UmkaPrototypePhone
        implements IDBObject {

    public UmkaPhone() {
        super();
    }

    /**
     * Sets only the key and the responsible id; every other field keeps what the superclass
     * constructor leaves, and update inserts the object as a new row only if id is negative at
     * that point.
     */
    public UmkaPhone(String umkaKey, long idReresponsibles) {
        super();
        this.idResponsible = idReresponsibles;
        this.umkaKey = umkaKey;
    }

    /**
     * Copies the row under the cursor into this object and returns this so it can chain after new
     * UmkaPhone(); it does not move the cursor. A SQL NULL in id or id_umkaresponsible reads as 0
     * through getLong.
     */
    public UmkaPhone construct(ResultSet rs)
            throws SQLException {
        id = rs.getLong("id");
        umkaKey = rs.getString("umka_key");
        idResponsible = rs.getLong("id_umkaresponsible");
        centerNumber = rs.getString("center_number");
        assistNumber = rs.getString("assist_number");
        sosNumber1 = rs.getString("sos_number1");
        sosNumber2 = rs.getString("sos_number2");
        sosNumber3 = rs.getString("sos_number3");
        sossmsSwitch = rs.getString("sossms_switch");
        smsOn = rs.getString("sms_onof");
        autoCall = rs.getString("automatic_call");
        phbNumber = rs.getString("phb_number");
        phbNumber2 = rs.getString("phb_number2");
        phbNumber3 = rs.getString("phb_number3");
        phbNumber4 = rs.getString("phb_number4");
        return this;
    }

    /**
     * Returns one object per row in ascending id order, or an empty list for an empty table; the
     * result set closes along with the statement.
     */
    public static List<UmkaPhone> list() throws SQLException {

        List<UmkaPhone> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM umka_phone ORDER BY id");
            while (rs.next()) {
                list.add(
                        new UmkaPhone()
                                .construct(rs)
                );
            }
        }
        return (list);
    }

    /**
     * Collects the phones whose id_umkaresponsible equals the given value, in no set order; an
     * unknown value yields an empty list, not null.
     */
    public static List<UmkaPhone> findByResponsibleId(long responsible) throws SQLException {

        List<UmkaPhone> umka = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            ResultSet rs = st.executeQuery(
                    "SELECT * FROM umka_phone WHERE id_umkaresponsible = " + responsible
            );
            while (rs.next()) {
                umka.add(
                        new UmkaPhone()
                                .construct(rs)
                );
            }
        }
        return (umka);
    }

    @Override
    public Object update()
            throws SQLException {
        // A non-negative id selects the UPDATE text, a negative one the INSERT text, whose
        // RETURNING clause hands back the generated key. Both texts list the same fourteen columns
        // in the same order, so the bindings below serve either, and adding a column means
        // changing both texts and the indexes together.
        try (PreparedStatement ps = DB.connect("data")
                .prepareStatement((id >= 0)
                        ? "UPDATE umka_phone SET " +
                        "umka_key = ?, " + //1
                        "id_umkaresponsible = ?, " + //2
                        "center_number = ?, " + //3
                        "assist_number = ?, " + //4
                        "sos_number1 = ?, " + //5
                        "sos_number2 = ?, " + //6
                        "sos_number3 = ?, " + //7
                        "sossms_switch = ?, " + //8
                        "sms_onof = ?, " + //9
                        "automatic_call = ?, " + //10
                        "phb_number = ?, " + //11
                        "phb_number2 = ?, " + //12
                        "phb_number3 = ?, " + //13
                        "phb_number4 = ? " + //14
                        "WHERE id = ?" //15

                        : "INSERT INTO umka_phone ("

                        + "umka_key, "
                        + "id_umkaresponsible, "
                        + "center_number, "
                        + "assist_number, "
                        + "sos_number1, "
                        + "sos_number2, "
                        + "sos_number3, "
                        + "sossms_switch, "
                        + "sms_onof, "
                        + "automatic_call, "
                        + "phb_number, "
                        + "phb_number2, "
                        + "phb_number3, " +
                        "phb_number4) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?) "
                        +
                        "RETURNING id"
                )
        ) {
            {
                ps.setString(1, umkaKey);
                ps.setLong(2, idResponsible);
                ps.setString(3, centerNumber);
                ps.setString(4, assistNumber);
                ps.setString(5, sosNumber1);
                ps.setString(6, sosNumber2);
                ps.setString(7, sosNumber3);
                ps.setString(8, sossmsSwitch);
                ps.setString(9, smsOn);
                ps.setString(10, autoCall);
                ps.setString(11, phbNumber);
                ps.setString(12, phbNumber2);
                ps.setString(13, phbNumber3);
                ps.setString(14, phbNumber4);

                // Only the update form has a fifteenth placeholder, for the WHERE id. The insert
                // runs as a query because RETURNING yields a row; if no row comes back, id keeps
                // its negative value and the next call inserts again.
                if (id >= 0) {
                    ps.setLong(15, id);
                    ps.executeUpdate();
                } else {
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        id = rs.getLong(1);
                    }
                }
            }
        }
        return id;
    }

    @Override
    public Object delete()
            throws SQLException {
        // Deletes by the current id; with a negative id no row matches and nothing is removed.
        try (Statement st = DB.connect("data").createStatement()) {
            st.executeUpdate(
                    "DELETE FROM umka_phone WHERE id = " + id);
        }
        return id;
    }

}
