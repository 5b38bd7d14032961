package smpo.server.factory;

import java.lang.reflect.Field;
import java.util.Map;

import smpo.common.enums.Event;
import smpo.server.api.utils.services.ApiFixture;
import smpo.server.data.ObjectCondition;
import smpo.server.data.convert.EventConverter;

/**
 * The reference rows the event tests need (object conditions, event categories and the base
 * conversion table's codes they send), added to the test database where they are missing.
 */
final class ReferenceData {

    private ReferenceData() {
    }

    static synchronized void seed(Object[][] codes) throws Exception {
        ApiFixture.start();
        for (Object[] c : new Object[][]{{-1, "Неизвестно"}, {2, "Тревога"}, {4, "Под охраной"}, {5, "Снят с охраны"},
                {6, "Неисправность"}, {11, "Частично под охраной"}}) {
            ApiFixture.queryString("INSERT INTO conditions_object (id, description) VALUES (?, ?) ON CONFLICT (id) DO NOTHING RETURNING id", c[0], c[1]);
        }
        for (int id : new int[]{2, 4, 6, 8, 10, 11}) {
            ApiFixture.queryString("INSERT INTO event_categories (id, description) VALUES (?, ?) ON CONFLICT (id) DO NOTHING RETURNING id", id, "Категория " + id);
        }
        ApiFixture.queryString("INSERT INTO event_tables (id, name, id_watcher) VALUES (1, 'Базовая', -1) ON CONFLICT (id) DO NOTHING RETURNING id");
        // rows added later with generated ids go past these
        for (String t : new String[]{"conditions_object", "event_categories", "event_tables"}) {
            ApiFixture.queryString("SELECT setval('" + t + "_id_seq', (SELECT max(id) FROM " + t + "))");
        }
        for (Object[] c : codes) {
            Event e = (Event) c[0];
            if (ApiFixture.queryString("SELECT id FROM event_layers WHERE id_table = 1 AND id_code = ?", e.getCode()) == null) {
                ApiFixture.queryString("INSERT INTO event_layers (id_table, id_code, id_category, message) VALUES (1, ?, ?, ?) RETURNING id",
                        e.getCode(), c[1], e.name());
            }
        }
        // the model read its conditions when it started
        Field f = GuardFactory.class.getDeclaredField("objectConditions");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<Long, ObjectCondition> conditions = (Map<Long, ObjectCondition>) f.get(GuardFactory.getInstance());
        for (ObjectCondition c : ObjectCondition.list()) {
            conditions.putIfAbsent(c.getId(), c);
        }
        EventConverter.getInstance().init();
        EventFactory.getInstance();
    }
}
