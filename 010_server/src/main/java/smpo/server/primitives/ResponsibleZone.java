/*
 * Wraps a responsible's geozone list so it can be edited through ConfigDescriptor and then saved.
 * The constructor takes the list from the responsible. setConfig applies a configuration, rebuilds
 * the list with Map entries turned into Geozone objects, and hands the list back to the
 * responsible. update writes the responsible's geozone code to its row in responsibles, so the
 * responsible must be a Responsible.
 */
package smpo.server.primitives;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IGeozone;
import smpo.common.interfaces.IResponsible;
import smpo.common.primitives.ConfigDescriptor;
import smpo.server.toolbox.DB;

/**
 * Список зон ответственного лица
 */
public class ResponsibleZone implements IConfigurable {
    
    private List<IGeozone> geozone = new ArrayList<>();
    private transient IResponsible resp = null;
    
    /**
     * Список зон ответственного лица
     */
    public ResponsibleZone(IResponsible responsible) {
        resp = responsible;
        // Shares the list returned by the responsible until setConfig replaces it with a new one.
        geozone = resp.getGeozone();
    }
    
    public void setConfig(ConfigDescriptor config) {
        ConfigDescriptor.setConfig(config, this.getClass(), this);
        List<IGeozone> gz = new ArrayList<>();
        if (geozone != null) {
            // после применения конфигурации элементы могут прийти в виде Map
            for (Object o: geozone) {
                if (o instanceof Map) {
                    gz.add(new Geozone((Map) o));
                } else {
                    gz.add((Geozone) o);
                }
            }
        }
        geozone = gz;
        // The rebuilt list is pushed back so the responsible sees the edited zones before update
        // is called.
        resp.setGeozone(geozone);
    }
    
    public ConfigDescriptor getConfig() {
        try {
            return ConfigDescriptor.getConfig("Геозона", "geozones_page", this.getClass(), this, true);
        } catch (IllegalArgumentException | IllegalAccessException | IOException ex) {
            return null;
        }
    }
    
    /**
     * Сохранение кода геозон ответственного лица
     * 
     * @return ID ответственного лица
     * @throws SQLException - ошибка, возникающая при работе с БД
     */
    public Object update() throws SQLException {
        try (PreparedStatement ps = DB.connect("data").prepareStatement("UPDATE responsibles SET geozone = ? WHERE id = ?")) {
            // The code comes from Responsible.getGeozoneCode, so this cast fails for any other
            // IResponsible implementation.
            ps.setString(1, ((Responsible) resp).getGeozoneCode());
            ps.setLong(2, resp.getId());
            ps.executeUpdate();
        }
        return resp.getId();
    }
}
