package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import smpo.common.exceptions.PermissionNotFoundException;
import smpo.server.toolbox.DB;

/**
 * Разрешение на действие.
 * Описание одного конкретного разрешения на одно конкретное действие в пределах одного раздела.
 * 
 */
public class Permission implements Comparable {
    private long permissionID = -1;
    private String name = "";
    private String remark = "";
    /**
     * Being transient, the section id is left out of serialization.
     */
    private transient long sectionID = -1;

    public Permission() {        
    }
    
    public Permission construct(ResultSet rs) throws SQLException {
        permissionID = rs.getLong("id");
        sectionID = rs.getLong("id_section");
        name = rs.getString("name");
        remark = rs.getString("remark");
        return this;
    }
    /**
     * Loads one permission by id and throws PermissionNotFoundException when no row matches.
     */
    public Permission(long id) throws SQLException, PermissionNotFoundException {
       try (PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM roles_permission WHERE id=?")) {
           ps.setLong(1, id);
           ResultSet rs = ps.executeQuery();
           if (rs.next()) {
               this.construct(rs);
           } else {
               throw new PermissionNotFoundException();
           }
       }
    }
    
    /**
     * Получить код разрешения.
     * @return {@code long} код-идентификатор разрешения
     */
    public long getPermissionID() {
        return permissionID;
    }
    
    /**
     * Поместить код разрешения
     * @param permissionID {@code long} код-идентификатор разрешения
     */
    public void setPermissionID(long permissionID) {
        this.permissionID = permissionID;
    }

    /**
     * Получить название разрешения.
     * @return {@code String}
     */
    public String getName() {
        return name;
    }

    /**
     * Поместить название разрешения.
     * @param name {@code String}
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Получить описание разрешения.
     * @return {@code String}
     */
    public String getRemark() {
        return remark;
    }

    /**
     * Поместить описание разрешения-
     * @param remark {@code String}
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }    
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by permission id. Null or any object that is not a Permission compares as -1, so
        // this permission sorts before it.
        return ((o == null) || !(o instanceof Permission)) ? -1 : (int)(permissionID - ((Permission)o).permissionID);
    }

    /**
     * Получить код раздела, к которому относится это разрешение.
     * @return {@code long}
     */
    public long getSectionID() {
        return sectionID;
    }

    /**
     * Поместить код раздела
     * @param sectionID {@code long}
     */
    public void setSectionID(long sectionID) {
        this.sectionID = sectionID;
    }
    
    /**
     * Получить название раздела, к которому относится разрешение
     * @return {@code String}
     * @throws java.sql.SQLException
     */
    public String getSectionName() throws SQLException {
        // Returns "-" when looking up the section throws PermissionNotFoundException.
        try {
            RoleSection role = new RoleSection(sectionID);
            return role.name;
        } catch (PermissionNotFoundException ex) {
            return "-";
        }
    }
    
    /**
     * Составить список всех созданных разрешений по всем разделам.
     * @return {@code List<Permissions>}
     * @throws SQLException
     */
    public static List<Permission> list() throws SQLException {
        List<Permission> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            // Sorted by section and then id, so each section's permissions are grouped together.
            ResultSet rs = st.executeQuery("SELECT * FROM roles_permission ORDER BY id_section, id");
            while (rs.next()) {                
                Permission Permission = new Permission().construct(rs);
                list.add(Permission);
            }            
        }
        return list;
    }
    
    /**
     * Составить список всех созданных разрешений по конкретной роли.
     * @param roleID {@code long} код-индекс роли
     * @return {@code List<Permissions>}
     * @throws SQLException
     */
    public static List<Permission> list(long roleID) throws SQLException {
        List<Permission> list = new ArrayList<>();
        try (Statement st = DB.connect("data").createStatement()) {
            // Only permissions linked to the role through roles_link are returned, sorted by
            // section and then id. A role with no links gives an empty list.
            ResultSet rs = st.executeQuery("SELECT roles_permission.* FROM roles_permission, roles_link "
                    + "WHERE roles_link.id_permission = roles_permission.id AND roles_link.id_role = " + roleID + " ORDER BY id_section, id");
            while (rs.next()) {                
                Permission Permission = new Permission().construct(rs);
                list.add(Permission);
            }            
        }
        return list;
    }    
}
