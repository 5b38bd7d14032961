/*
 * Base for an event converter held as a process-wide singleton. Static concurrent maps of event
 * tables, codes and categories, keyed by id, are shared by all instances.
 */
package smpo.common.prototypes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smpo.common.exceptions.TableNotFoundException;
import smpo.common.interfaces.IEventCategory;
import smpo.common.interfaces.IEventCode;
import smpo.common.interfaces.IEventTable;

public abstract class EventConverterAbstract {

    /**
     * Null until a subclass assigns it; getInstance returns whatever is stored here.
     */
    protected static EventConverterAbstract instance = null;
    protected static final Map<Long, IEventTable> tables = new ConcurrentHashMap<>();
    protected static final Map<Long, IEventCode> codeList = new ConcurrentHashMap<>();
    protected static final Map<Long, IEventCategory> categoryList = new ConcurrentHashMap<>();

    public static EventConverterAbstract getInstance() {
        return EventConverterAbstract.instance;
    }

    /**
     * Looks the id up in the shared table map and throws TableNotFoundException when no entry
     * exists for it.
     */
    public IEventTable getTable(long id) throws TableNotFoundException {
        if (EventConverterAbstract.tables.containsKey(id)) {
            return EventConverterAbstract.tables.get(id);
        } else {
            throw new TableNotFoundException();
        }
    }

}
