/*
 * Describes configuration forms as a tree of typed nodes and moves values between that tree,
 * parsed JSON maps and plain Java objects. normalize coerces a node's raw value, such as a string
 * or a double, into the Java type its ConfigType implies. Static reflection helpers build nodes
 * from an object's fields (createConfigDescriptor), copy field values into an existing tree
 * (loadValues) and write edited values back (setConfig); each covers the class, its parent and its
 * grandparent. getConfig wraps these around a per-class JSON template and creates the template
 * from the fields when it is absent. Map entries in the tree become descriptors only when a lookup
 * or conversion reaches them.
 */
package smpo.common.primitives;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smpo.common.enums.ConfigType;
import smpo.common.exceptions.KeyNotFoundException;
import smpo.common.interfaces.IConfigurable;
import smpo.common.interfaces.IParameter;
import smpo.common.toolbox.PackageUtil;
import smpo.common.toolbox.Toolbox;

/**
 * Instances form a tree: container types keep their children as a List in value, while data keeps
 * option entries (hidden, readonly, ignored, lazy, class) that steer visibility, value mapping and
 * how collections are rebuilt.
 */
public class ConfigDescriptor implements Serializable, Cloneable {

    private String title = null;
    private String key = null;
    private ConfigType type = null;
    /**
     * Holds a scalar, a List of child descriptors or raw maps for container types, or a single
     * nested descriptor; BYTES and LONG48 values are held in the text form produced by
     * Toolbox.toHex.
     */
    private Object value = null;
    /**
     * Usually a List of option entries, each a ConfigDescriptor or a map with a "key" entry;
     * normalize may also turn a single map held here into one descriptor.
     */
    private Object data = null;

    public ConfigDescriptor() {
    }

    /**
     * Builds a node from a parsed JSON map with the entries title, key, type, value and data, then
     * normalizes it. The type entry must be the exact name of a ConfigType constant: a missing one
     * makes valueOf throw NullPointerException, which is passed on, and an unknown one throws
     * IllegalArgumentException.
     */
    public ConfigDescriptor(Map<String, Object> map) {
        try {
            this.title = (String) map.get("title");
            this.key = (String) map.get("key");
            this.type = ConfigType.valueOf((String) map.get("type"));
            this.value = map.get("value");
            this.data = map.get("data");
            this.normalize();
        } catch (NullPointerException ex) {
            throw ex;
        }
    }

    /**
     * Wraps a parameter: normalize reads title, key, type and value from it, so none of them need
     * to be given here.
     */
    public ConfigDescriptor(IParameter param) {
        this.value = param;
        normalize();
    }

    /**
     * Stores the arguments as given without calling normalize, so a string value stays a string
     * until normalize or loadValues runs.
     */
    public ConfigDescriptor(String title, String key, ConfigType type, Object value) {
        this.title = title;
        this.key = key;
        this.type = type;
        this.value = value;
        this.data = data;
    }

    /**
     * Coerces the current value to the Java type of this node and converts map entries in data,
     * returning this for chaining. The branches after the parameter step form a single else-if
     * chain, so at most one of those conversions applies per call.
     */
    public ConfigDescriptor normalize() {
        if (this.value instanceof IParameter) {
            // The description becomes the title, and the name is used instead when the description
            // is empty.
            this.title = ((IParameter) this.value).getDescription();
            this.key = ((IParameter) this.value).getName();
            if (this.title.isEmpty()) {
                this.title = this.key;
            }
            // Maps the one-letter type code to a ConfigType; a code not listed leaves type as it
            // was, which is null for a node built from an IParameter alone.
            switch (((IParameter) this.value).getType()) {
                case "L":
                    this.type = ConfigType.LONG;
                    break;
                case "I":
                    this.type = ConfigType.INTEGER;
                    break;
                case "D":
                    this.type = ConfigType.DOUBLE;
                    break;
                case "F":
                    this.type = ConfigType.FLOAT;
                    break;
                case "B":
                    this.type = ConfigType.BOOLEAN;
                    break;
                case "X":
                    this.type = ConfigType.BYTES;
                    break;
                case "S":
                    this.type = ConfigType.STRING;
                    break;
            }
            // Replaces the parameter with its raw value, so the branches below coerce it like any
            // other value.
            this.value = ((IParameter) this.value).get();
        }
        // String values come from forms or JSON. Any parse failure, and a null type that makes the
        // switch throw, is swallowed and leaves the original string in place.
        if (this.value instanceof String) {
            try {
                switch (this.type) {
                    case INTEGER:
                        this.value = Integer.parseInt((String) this.value);
                        break;
                    case LONG:
                    // LIST and RADIO hold the id of the chosen option, so they parse as Long just
                    // like LONG.
                    case LIST:
                    case RADIO:
                        this.value = Long.parseLong((String) this.value);
                        break;
                    case FLOAT:
                        this.value = Float.parseFloat((String) this.value);
                        break;
                    case DOUBLE:
                        this.value = Double.parseDouble((String) this.value);
                        break;
                    case BOOLEAN:
                        this.value = Boolean.parseBoolean((String) this.value);
                        break;
                    case DATETIME:
                        // A fresh SimpleDateFormat is built on each call; text that does not match
                        // the pattern keeps the value a string.
                        this.value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) this.value);
                        break;
                    case DATE:
                        this.value = new SimpleDateFormat("yyyy-MM-dd").parse((String) this.value);
                        break;
                    case TIME:
                        this.value = LocalTime.parse((String) this.value);
                        break;
                    // Splits on commas and drops blank items, so "3, ,7" becomes [3, 7] as Longs;
                    // one item that is not a number aborts the whole conversion and keeps the
                    // string.
                    case MULTISELECT:
                        List<Long> val = new ArrayList();
                        for (String s : ((String) value).split(",")) {
                            if (!s.trim().isEmpty()) {
                                val.add(Long.parseLong(s.trim()));
                            }
                        }
                        this.value = val;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
            }
        } else if (this.value instanceof Double) {
            switch (this.type) {
                case LONG:
                case LIST:
                case RADIO:
                    // Truncates toward zero, so 42.0 becomes 42L and 2.9 becomes 2L.
                    this.value = new Double((double) this.value).longValue();
                    break;
                case INTEGER:
                    this.value = new Double((double) this.value).intValue();
                    break;
                case FLOAT:
                    this.value = ((Double) this.value).floatValue();
                    break;
            }
        } else if (this.value instanceof byte[] && this.type == ConfigType.BYTES) {
            this.value = Toolbox.toHex((byte[]) this.value);
        } else if (this.value instanceof Long && this.type == ConfigType.LONG48) {
            this.value = Toolbox.toHex(Toolbox.packId6((long) this.value));
        } else if (this.value == null && (this.type == ConfigType.DATE || this.type == ConfigType.DATETIME)) {
            this.value = new Date();
        } else if (this.value == null && this.type == ConfigType.TIME) {
            this.value = LocalTime.now();
        } else if (this.data instanceof List) {
            List<Object> converted = new ArrayList<>();
            boolean replaced = false;
            // Null entries are skipped while copying; the copy is kept only if at least one map
            // was converted, otherwise the original list, nulls included, stays.
            for (Object o : (List) this.data) {
                if (o != null) {
                    if (o instanceof Map) {
                        converted.add(new ConfigDescriptor((Map<String, Object>) o));
                        replaced = true;
                    } else {
                        converted.add(o);
                    }
                }
            }
            if (replaced) {
                this.data = converted;
            }
        } else if (this.data instanceof Map) {
            // A single map in data becomes one nested descriptor.
            this.data = new ConfigDescriptor((Map<String, Object>) this.data);
        }
        return this;
    }

    /**
     * Copies title, key and type, shares data with the original, and deep-copies the value only
     * for APPENDABLE and PAGE lists, cloning each nested descriptor so editing the copy's children
     * leaves the original's untouched. Any other value, including a list under a different type,
     * is shared.
     */
    @Override
    public ConfigDescriptor clone() {
        ConfigDescriptor clone = new ConfigDescriptor();
        clone.title = this.title;
        clone.key = this.key;
        clone.type = this.type;
        clone.data = this.data;
        // The loop casts the value to ArrayList, so these container lists are expected to be
        // ArrayList instances.
        if ((this.type == ConfigType.APPENDABLE || this.type == ConfigType.PAGE) && (this.value instanceof List)) {
            List copy = new ArrayList();
            for (Object o : (ArrayList) this.value) {
                if (o instanceof ConfigDescriptor) {
                    o = ((ConfigDescriptor) o).clone();
                }
                copy.add(o);
            }
            clone.value = copy;
        } else {
            clone.value = this.value;
        }
        return clone;
    }

    /**
     * Depth-first lookup of a node by key, starting with this node itself. A null key, or a key
     * found nowhere, ends in KeyNotFoundException, which callers such as loadValues use to skip
     * unknown keys.
     */
    public ConfigDescriptor get(String key) throws KeyNotFoundException {
        // 1. Pre-checks
        if (key != null) {
            // 2. Direct search
            if (this.key != null && this.key.equals(key)) {
                return this;
            }
            // 3. General search mode, from top page to bottom
            if (this.value != null) {
                // Only PAGE, ADDRESS, PASSPORT and WATCH lists are searched, and among their
                // children only PAGE nodes are descended into, so keys inside a nested APPENDABLE
                // list are not found from here.
                if ((this.value instanceof List) && (this.type == ConfigType.PAGE || this.type == ConfigType.ADDRESS || this.type == ConfigType.PASSPORT || this.type == ConfigType.WATCH)) {
                    List<Object> list = (List<Object>) this.value;
                    for (Object x : list) {
                        if (x != null) {
                            ConfigDescriptor f;
                            if (x instanceof Map) {
                                // A map child is replaced in the list by its descriptor, so later
                                // lookups and edits act on the same object; List.set is not a
                                // structural change, so the running for-each loop is not
                                // disturbed.
                                final int pos = list.indexOf(x);
                                f = new ConfigDescriptor((Map<String, Object>) x);
                                list.set(pos, f);
                            } else if (x instanceof IParameter) {
                                // A parameter child is wrapped in a new descriptor on every visit
                                // and is not stored back, so a node returned for it is detached
                                // from the list.
                                f = new ConfigDescriptor((IParameter) x);
                            } else {
                                f = (ConfigDescriptor) x;
                            }
                            if (key.equals(f.key)) {
                                return f;
                            }
                            // A miss inside a nested page throws; catching it lets the search move
                            // on to the next sibling.
                            if (f.type == ConfigType.PAGE) {
                                try {
                                    return f.get(key);
                                } catch (KeyNotFoundException e) {
                                }
                            }
                        }
                    }
                } else if (this.value instanceof ConfigDescriptor && ((ConfigDescriptor) this.value).key != null && ((ConfigDescriptor) this.value).key.equals(key)) {
                    // A single nested descriptor held as value is matched on its own key only,
                    // without searching below it.
                    return (ConfigDescriptor) this.value;
                }
            }
        }
        // 4. Failure - item not found
        throw new KeyNotFoundException(key);
    }

    /**
     * Removes the first node with this key from the PAGE tree, searching depth-first, and reports
     * whether one was found. Children must already be ConfigDescriptor objects, since the loop
     * casts each one; returning right after the removal stops the for-each before it moves on over
     * the changed list.
     */
    public boolean remove(String key) {
        if (this.type == ConfigType.PAGE && this.value != null) {
            for (ConfigDescriptor f : (List<ConfigDescriptor>) this.value) {
                if (key.equals(f.key)) {
                    ((List<ConfigDescriptor>) this.value).remove(f);
                    return true;
                }
                if (f.type == ConfigType.PAGE) {
                    if (f.remove(key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up an option value by key in the data list, returning null when data is null or no
     * entry matches.
     */
    public Object getOption(String key) {
        if (this.data != null) {
            for (Object f : (List<Object>) this.data) {
                ConfigDescriptor c;
                if (f instanceof Map) {
                    // Map entries are turned into temporary descriptors on each call and not
                    // stored; the constructor normalizes them, so an option saved as text under a
                    // typed ConfigType is read back typed.
                    c = new ConfigDescriptor((Map<String, Object>) f);
                } else {
                    c = (ConfigDescriptor) f;
                }
                if (key.equals(c.key)) {
                    return c.value;
                }
            }
        }
        return null;
    }

    /**
     * Removes the first option descriptor with this key and returns true, or returns false.
     * Returning at once after the removal stops iteration over the changed list; entries must be
     * ConfigDescriptor objects for the cast in the loop.
     */
    public boolean removeOption(String key) {
        if (this.data != null) {
            for (ConfigDescriptor f : (List<ConfigDescriptor>) this.data) {
                if (key.equals(f.key)) {
                    ((List<ConfigDescriptor>) this.data).remove(f);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates or updates an option and returns this node, not the option, for chaining.
     */
    public ConfigDescriptor setOption(String key, ConfigType type, Object value) {
        Object op = null;
        if (this.data == null) {
            this.data = new ArrayList();
        }
        for (Object f : (List<Object>) this.data) {
            // An existing entry may still be a raw map from JSON or a descriptor; the first one
            // with a matching key is updated in place, so later duplicates are left alone.
            if (f instanceof Map && key.equals(((Map<String, Object>) f).get("key"))) {
                op = f;
                break;
            }
            if (f instanceof ConfigDescriptor && key.equals(((ConfigDescriptor) f).key)) {
                op = f;
                break;
            }
        }
        // With no match, a new descriptor is appended to the data list, which was created above if
        // it was null.
        if (op == null) {
            op = new ConfigDescriptor();
            ((List<Object>) this.data).add((ConfigDescriptor) op);
        }
        // A raw map receives the ConfigType enum itself under "type", and its title entry is not
        // touched.
        if (op instanceof Map) {
            ((Map<String, Object>) op).put("key", key);
            ((Map<String, Object>) op).put("type", type);
            ((Map<String, Object>) op).put("value", value);
        } else {
            ((ConfigDescriptor) op).key = key;
            ((ConfigDescriptor) op).type = type;
            ((ConfigDescriptor) op).value = value;

        }
        return this;
    }

    /**
     * A node is visible unless its hidden option is true; a missing or false option counts as
     * visible.
     */
    public boolean isVisible() {
        Boolean v = (Boolean) this.getOption("hidden");
        return !(v != null && v);
    }

    /**
     * Removes the option rather than storing false, so the data list does not gain an entry.
     */
    public ConfigDescriptor show() {
        this.removeOption("hidden");
        return this;
    }

    public ConfigDescriptor hide() {
        this.setOption("hidden", ConfigType.BOOLEAN, true);
        return this;
    }

    public boolean isReadonly() {
        Boolean v = (Boolean) this.getOption("readonly");
        return v != null && v;
    }

    /**
     * Turning readonly off removes the option; turning it on stores true.
     */
    public ConfigDescriptor setReadonly(boolean on) {
        if (on) {
            setOption("readonly", ConfigType.BOOLEAN, true);
        } else {
            removeOption("readonly");
        }
        return this;
    }

    /**
     * Same scheme as setReadonly, for the ignored option read by isIgnored.
     */
    public ConfigDescriptor setIgnored(boolean on) {
        if (on) {
            setOption("ignored", ConfigType.BOOLEAN, true);
        } else {
            removeOption("ignored");
        }
        return this;
    }

    /**
     * Returns the new child page, not this, so callers can add nodes into it at once.
     */
    public ConfigDescriptor addPage(String title, String key) {
        return this.addValue(title, key, ConfigType.PAGE, null);
    }

    public ConfigDescriptor addValue(String title, String key, ConfigType type, Object value) {
        ConfigDescriptor page = new ConfigDescriptor(title, key, type, value);
        return addValue(page);
    }

    /**
     * Appends a child to the value list, creating an ArrayList when value is null, and returns the
     * child. The current value must be null or a List for the cast to succeed.
     */
    public ConfigDescriptor addValue(ConfigDescriptor page) {
        if (this.value == null) {
            this.value = new ArrayList<ConfigDescriptor>();
        }
        ((List<ConfigDescriptor>) this.value).add(page);
        return page;
    }

    /**
     * Same as addValue but appends to the data list, which holds options.
     */
    public ConfigDescriptor addData(ConfigDescriptor page) {
        if (this.data == null) {
            this.data = new ArrayList<ConfigDescriptor>();
        }
        ((List<ConfigDescriptor>) this.data).add(page);
        return page;
    }

    public ConfigDescriptor addData(String title, String key, ConfigType type, Object value) {
        ConfigDescriptor page = new ConfigDescriptor(title, key, type, value);
        return addData(page);
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     * @return this descriptor
     */
    public ConfigDescriptor setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     * @return this descriptor
     */
    public ConfigDescriptor setKey(String key) {
        this.key = key;
        return this;
    }

    /**
     * @return the type
     */
    public ConfigType getType() {
        return type;
    }

    /**
     * @param type the type to set
     * @return this descriptor
     */
    public ConfigDescriptor setType(ConfigType type) {
        this.type = type;
        return this;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        // Decodes the stored text of BYTES and LONG48 nodes with the inverse Toolbox calls; every
        // other value is returned as stored.
        if (this.type == ConfigType.BYTES && this.value instanceof String) {
            return Toolbox.toBytes((String) this.value);
        } else if (this.type == ConfigType.LONG48 && this.value instanceof String) {
            return Toolbox.unpackId6(Toolbox.toBytes((String) this.value), 0);
        }
        return this.value;
    }

    /**
     * @param o the value to set
     * @return this descriptor
     */
    public ConfigDescriptor setValue(Object o) {
        // Encodes byte arrays and LONG48 longs to text for storage, mirroring normalize; other
        // values, including a string already in text form, are stored unchanged.
        if (this.type == ConfigType.BYTES && o instanceof byte[]) {
            this.value = Toolbox.toHex((byte[]) o);
        } else if (this.type == ConfigType.LONG48 && o instanceof Long) {
            this.value = Toolbox.toHex(Toolbox.packId6((long) o));
        } else {
            this.value = o;
        }
        return this;
    }

    /**
     * @return the data
     */
    public Object getData() {
        return data;
    }

    /**
     * @param data the data to set
     * @return this descriptor
     */
    public ConfigDescriptor setData(Object data) {
        this.data = data;
        return this;
    }

    /**
     * Applies submitted values by key to matching nodes anywhere in the tree, then normalizes each
     * touched node and finally this one; keys with no matching node are ignored.
     */
    public ConfigDescriptor loadValues(Map<String, Object> map) {
        for (Map.Entry<String, Object> o : map.entrySet()) {
            try {
                // get converts map children along its search path, so the nodes found here are the
                // same objects held in the tree.
                ConfigDescriptor cd = this.get(o.getKey());
                cd.setValue(o.getValue());
                // Turns string form input into the node's type, e.g. "8080" on a LONG node becomes
                // 8080L.
                cd.normalize();
            } catch (KeyNotFoundException e) {
            }
        }
        this.normalize();
        return this;
    }

    /**
     * Flattens the tree into key to value pairs for saving. A readonly or hidden node contributes
     * nothing, and neither do its children.
     */
    public Map<String, Object> mapValues() {
        final Map<String, Object> map = new HashMap<>();
        if (!isReadonly() && isVisible()) {
            // Children of a page are merged into one map, so nested pages yield a flat result and
            // a later child overwrites an earlier one with the same key. Example: a page with a=1
            // and a subpage holding c=2 yields {a=1, c=2}.
            if (this.type == ConfigType.PAGE) {
                for (Object o : (List<Object>) this.value) {
                    ConfigDescriptor cd;
                    if (o instanceof ConfigDescriptor) {
                        cd = (ConfigDescriptor) o;
                    } else {
                        cd = new ConfigDescriptor((Map<String, Object>) o);
                    }
                    map.putAll(cd.mapValues());
                }
            } else if (this.type == ConfigType.APPENDABLE) {
                // An APPENDABLE node nests instead: each child's own flattened map goes under the
                // child's key, and that map goes under this node's key.
                final Map<String, Object> list = new HashMap<>();
                for (Object o : (List<Object>) this.value) {
                    ConfigDescriptor cd;
                    if (o instanceof ConfigDescriptor) {
                        cd = (ConfigDescriptor) o;
                    } else {
                        cd = new ConfigDescriptor((Map<String, Object>) o);
                    }
                    list.put(cd.key, cd.mapValues());
                }
                map.put(key, list);
            } else {
                map.put(this.key, this.value);
            }
        }

        return map;
    }

    /**
     * Copies field values of object o into matching nodes, processing the fields declared by the
     * grandparent, then the parent, then c itself, so at most two ancestor levels are covered and
     * c's own fields are written last.
     */
    public ConfigDescriptor loadValues(Class c, Object o) throws IllegalArgumentException, IllegalAccessException {
        if (c.getSuperclass() != null) {
            if (c.getSuperclass().getSuperclass() != null) {
                loadValuesOneLevel(c.getSuperclass().getSuperclass(), o);
            }
            loadValuesOneLevel(c.getSuperclass(), o);
        }
        return loadValuesOneLevel(c, o);
    }

    /**
     * Handles the fields declared directly on c. Fields without a node of the same name are
     * skipped through KeyNotFoundException; other failures are printed and the loop moves to the
     * next field.
     */
    public ConfigDescriptor loadValuesOneLevel(Class c, Object o) throws IllegalArgumentException, IllegalAccessException {
        if (c.getDeclaredFields().length > 0 && o != null) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                // A transient field is recognised by its modifier text in Field.toString and is
                // not copied.
                if (!f.toString().contains("transient")) {
                    try {
                        // A field whose type directly implements IConfigurable is loaded into its
                        // own subtree, using the field's declared class for the reflection.
                        if (isConfigurable(f.getType())) {
                            this.get(f.getName()).loadValues(f.getType(), f.get(o));
                        } else if (this.get(f.getName()).type == ConfigType.STRING && f.get(o) instanceof List) {
                            // A list bound to a text node is stored as one joined string via
                            // Toolbox.joinObjects.
                            this.get(f.getName()).setValue(Toolbox.joinObjects(f.get(o)));
                        } else if (this.get(f.getName()).type == ConfigType.STRING && f.get(o) instanceof int[]) {
                            // An int array bound to a text node is boxed into a list and passed to
                            // Toolbox.collapseInterval, and its text result is stored.
                            this.get(f.getName()).setValue(Toolbox.collapseInterval(
                                    new ArrayList<Integer>() {
                                {
                                    for (int i : (int[]) f.get(o)) {
                                        add(i);
                                    }
                                }
                            }
                            ));
                        } else if (this.get(f.getName()).type == ConfigType.TIME && f.get(o) instanceof LocalTime) {
                            // A time bound to a TIME node is stored as hours and minutes text, so
                            // seconds are dropped, e.g. a quarter past nine becomes 09:15.
                            this.get(f.getName()).setValue(((LocalTime) f.get(o)).format(DateTimeFormatter.ofPattern("HH:mm")));
                        } else if (f.get(o) instanceof Collection) {
                            // For collection fields, each element is either written into an
                            // existing child node with the same key or collected into a new list
                            // that replaces the node's value.
                            Object val = f.get(o);
                            if (val != null) {
                                if (val instanceof Map) {
                                    val = ((Map) val).values();
                                }
                                List<Object> list = new ArrayList<>();
                                for (Object x : (Collection) val) {
                                    // A configurable element is replaced by its own descriptor via
                                    // getConfig.
                                    if (isConfigurable(x.getClass())) {
                                        x = ((IConfigurable) x).getConfig();
                                        String lazy = (String) this.get(f.getName()).getOption("lazy");
                                        if (x != null && lazy != null) {
                                            // A lazy option names an id key in square brackets,
                                            // e.g. "item[id]" gives id; the element's value is
                                            // then cut down to a list holding only that id node.
                                            Matcher m = Pattern.compile("^.*\\[(.*)\\].*$").matcher(lazy);
                                            if (m.find()) {
                                                try {
                                                    ConfigDescriptor id = ((ConfigDescriptor) x).get(m.group(1));
                                                    List<ConfigDescriptor> l = new ArrayList<>();
                                                    l.add(id);
                                                    ((ConfigDescriptor) x).setValue(l);
                                                } catch (KeyNotFoundException e) {
                                                }
                                            }
                                        }
                                    }
                                    try {
                                        // If the field's node already has a child keyed like the
                                        // element, only that child's value is updated; a missing
                                        // key, or an element that is not a descriptor, puts the
                                        // element into the new list instead.
                                        this.get(f.getName()).get(((ConfigDescriptor) x).getKey()).setValue(((ConfigDescriptor) x).getValue());
                                    } catch (KeyNotFoundException | ClassCastException ex) {
                                        list.add(x);
                                    }
                                }
                                // The node's value is replaced only when at least one element had
                                // no matching child.
                                if (!list.isEmpty()) {
                                    this.get(f.getName()).setValue(list);
                                }
                            } else {
                                this.get(f.getName()).setValue(null);
                            }
                        } else {
                            this.get(f.getName()).setValue(f.get(o));
                        }
                    } catch (KeyNotFoundException e) {
                    } catch (Exception ex) {
                        ex.printStackTrace(System.err);
                    }
                }
            }
        }

        return this;
    }

    @Override
    public String toString() {
        // Renders as (TYPE) key: value, title, e.g. (LONG) port: 8080, Port.
        return "(" + this.type.name() + ") " + this.key + ": " + this.value + ", " + this.title;
    }

    public boolean isIgnored() {
        Boolean v = (Boolean) this.getOption("ignored");
        return v != null && v;
    }

    /**
     * Maps a Java field class to the ConfigType used for a generated node, comparing by class
     * name; primitives and their wrapper classes share a type.
     */
    public static ConfigType getType(Class type) {
        // Enums are handled as text holding the constant name, which setConfigOneLevel resolves
        // with Enum.valueOf.
        if (type.isEnum()) {
            return ConfigType.STRING;
        }
        switch (type.getName()) {
            case "long":
            case "java.lang.Long":
                return ConfigType.LONG;
            case "int":
            case "java.lang.Integer":
                return ConfigType.INTEGER;
            case "float":
            case "java.lang.Float":
                return ConfigType.FLOAT;
            case "double":
            case "java.lang.Double":
                return ConfigType.DOUBLE;
            case "boolean":
            case "java.lang.Boolean":
                return ConfigType.BOOLEAN;
            // Class.getName returns "[B" for byte[].
            case "[B":
                return ConfigType.BYTES;
            case "java.util.Date":
            case "java.sql.Date":
            case "java.sql.Timestamp":
                return ConfigType.DATETIME;
            case "java.time.LocalTime":
                return ConfigType.TIME;
            case "java.lang.String":
                return ConfigType.STRING;
            case "smpo.common.primitives.Location":
                return ConfigType.LOCATION;
            case "smpo.common.primitives.Address":
                return ConfigType.ADDRESS;
            case "smpo.common.primitives.Passport":
                return ConfigType.PASSPORT;
            case "smpo.common.primitives.Watch":
                return ConfigType.WATCH;
        }
        // Any class not listed, including collections, maps, arrays other than byte[] and
        // IConfigurable types, becomes APPENDABLE.
        return ConfigType.APPENDABLE;
    }

    /**
     * Builds a flat list of nodes for the declared fields of the grandparent, the parent and c, in
     * that order. With o null only the structure is built and scalar values are null; a level
     * whose class declares no fields adds nothing.
     */
    public static List<ConfigDescriptor> createConfigDescriptor(Class c, Object o) throws IllegalArgumentException, IllegalAccessException {
        List<ConfigDescriptor> list = new ArrayList();
        if (c.getSuperclass() != null) {
            if (c.getSuperclass().getSuperclass() != null) {
                List<ConfigDescriptor> l = createConfigDescriptorOneLevel(c.getSuperclass().getSuperclass(), o);
                if (l != null) {
                    list.addAll(l);
                }
            }
            List<ConfigDescriptor> l = createConfigDescriptorOneLevel(c.getSuperclass(), o);
            if (l != null) {
                list.addAll(l);
            }
        }
        List<ConfigDescriptor> l = createConfigDescriptorOneLevel(c, o);
        if (l != null) {
            list.addAll(l);
        }
        return list;
    }

    /**
     * Creates one node per non-transient declared field, with the field name as both title and key
     * and the type from getType. Returns null when the class declares no fields at all, and an
     * empty list when every field is transient.
     */
    private static List<ConfigDescriptor> createConfigDescriptorOneLevel(Class c, Object o) throws IllegalArgumentException, IllegalAccessException {
        long cc = 0;
        List<ConfigDescriptor> list = new ArrayList();
        if (c.getDeclaredFields().length > 0) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (!f.toString().contains("transient")) {
                    ConfigDescriptor cd = new ConfigDescriptor();
                    cd.setTitle(f.getName());
                    cd.setKey(f.getName());
                    cd.setType(getType(f.getType()));
                    // A field whose type implements IConfigurable gets a nested list of nodes for
                    // its own fields, built from the field's current value.
                    if (isConfigurable(f.getType())) {
                        cd.setValue(createConfigDescriptor(f.getType(), o == null ? null : f.get(o)));
                    } else {
                        // For APPENDABLE fields of a live object, map values or collection
                        // elements are copied into a new list, configurable elements as their own
                        // descriptors via getConfig.
                        if (!f.getType().isEnum() && cd.getType() == ConfigType.APPENDABLE && o != null) {
                            Object val = f.get(o);
                            List<Object> v = new ArrayList<>();
                            if (val instanceof Map) {
                                val = ((Map) val).values();
                            }
                            if (val instanceof Collection) {
                                try {
                                    for (Object x : (Collection) val) {
                                        if (isConfigurable(x.getClass())) {
                                            v.add(((IConfigurable) x).getConfig());
                                        } else {
                                            v.add(x);
                                        }
                                    }
                                    cd.setValue(v);
                                } catch (NullPointerException ex) {
                                    ex.printStackTrace(System.err);
                                }
                            } else {
                                // An APPENDABLE field that holds neither a collection nor a map,
                                // for example an int array or null, only logs a warning and keeps
                                // a null value.
                                System.err.println("APPENDABLE WARNING: Expected Collection at " + cd.key + ", but found " + f.getName() + "=" + val + " (" + c.getName() + ", " + o.toString() + ")");
                            }
                        } else {
                            // Every other field stores its raw current value, which setValue
                            // encodes for BYTES and LONG48 nodes.
                            cd.setValue(o == null ? null : f.get(o));
                        }
                    }
                    list.add(cd);
                }
            }
        } else {
            // Returning null rather than an empty list marks a class without declared fields, and
            // both callers skip it.
            return null;
        }
        return list;
    }

    /**
     * Lists the classes of a package by reading the package resource's content as a sequence of
     * modified-UTF strings until end of stream. pack uses slashes as separators for the resource
     * lookup, and dots replace them in the loaded names.
     */
    public static List<Class> getClasses(ClassLoader cl, String pack)
            throws Exception {

        String dottedPackage = pack.replaceAll("[/]", ".");
        List<Class> classes = new ArrayList<Class>();
        URL upackage = cl.getResource(pack);

        // getContent is called on the resource directly, so the resource must exist;
        // try-with-resources closes the stream on end of data or when loading a class fails.
        try (DataInputStream dis = new DataInputStream((InputStream) upackage.getContent())) {
            String line = null;
            while (true) {
                try {
                    line = dis.readUTF();
                } catch (EOFException e) {
                    break;
                }
                if (line.endsWith(".class")) {
                    // Strips the extension, so Foo.class is loaded as the package name plus
                    // ".Foo".
                    classes.add(Class.forName(dottedPackage + "." + line.substring(0, line.lastIndexOf('.'))));
                }
            }
        }
        return classes;
    }

    /**
     * Returns the first class, in the order PackageUtil lists them, of smpo.server.primitives that
     * names ir among the interfaces it declares itself, so an implementation inherited from a
     * superclass is not matched; throws a plain Exception when none does.
     */
    public static Class getImplementation(Class ir) throws Exception {
        for (Class c : PackageUtil.getClasses("smpo.server.primitives")) {
            if (Arrays.asList(c.getInterfaces()).contains(ir)) {
                return c;
            }
        }
        throw new Exception();
    }

    /**
     * Writes a node tree back into object o, the inverse of loadValues. A parameter gets title,
     * key and decoded value directly; any other object has the fields of its grandparent, parent
     * and c set, in that order.
     */
    public static void setConfig(ConfigDescriptor config, Class c, Object o) {
        if (o instanceof IParameter) {
            ((IParameter) o).setDescription(config.getTitle());
            ((IParameter) o).setName(config.getKey());
            ((IParameter) o).set(config.getValue());
        } else {
            if (c.getSuperclass() != null) {
                if (c.getSuperclass().getSuperclass() != null) {
                    setConfigOneLevel(config, c.getSuperclass().getSuperclass(), o);
                }
                setConfigOneLevel(config, c.getSuperclass(), o);
            }
            setConfigOneLevel(config, c, o);
        }
    }

    /**
     * Finds a field by name anywhere up the class chain, making fields accessible as it scans. The
     * recursion reaches the top ancestor first, so a name declared on several levels resolves to
     * the most distant declaring ancestor; null means no class in the chain declares it.
     */
    private static Field getDeclaredField(Class<?> c, String name) {
        Field f = null;
        if (c.getSuperclass() != null) {
            if (c.getSuperclass().getSuperclass() != null) {
                f = getDeclaredField(c.getSuperclass().getSuperclass(), name);
            }
            if (f == null) {
                f = getDeclaredField(c.getSuperclass(), name);
            }
        }
        if (f == null) {
            for (Field ff : c.getDeclaredFields()) {
                ff.setAccessible(true);
                if (ff.getName().equals(name)) {
                    f = ff;
                }
            }
        }
        return f;
    }

    /**
     * Rebuilds the elements of the given collection from the entries of cd's value and returns the
     * same collection object, so the field keeps its instance. Elements are created as cls
     * instances when cls directly implements IConfigurable, and taken as plain values otherwise.
     */
    private static Collection<Object> collect(Collection<Object> list, Class<?> cls, ConfigDescriptor cd) {
        // Current elements are kept aside so that configurable elements with a matching id can be
        // reused instead of recreated.
        final List<Object> saved = new ArrayList();
        saved.addAll(list);
        list.clear();
        String idName = "";
        // The id key comes from the lazy option's bracket text; without it every configurable
        // element is built fresh.
        String lazy = (String) cd.getOption("lazy");
        if (lazy != null) {
            Matcher m = Pattern.compile("^.*\\[(.*)\\].*$").matcher(lazy);
            if (m.find()) {
                idName = m.group(1);
            }
        }
        for (Object x : (Collection<Object>) cd.getValue()) {
            if (x instanceof Map) {
                x = new ConfigDescriptor((Map<String, Object>) x);
            }
            // BUTTON and SNAP entries produce no element.
            if (!(x instanceof ConfigDescriptor && ((ConfigDescriptor) x).getType() == ConfigType.BUTTON)
                    && !(x instanceof ConfigDescriptor && ((ConfigDescriptor) x).getType() == ConfigType.SNAP)) {
                if (isConfigurable(cls)) {
                    try {
                        // Requires a public no-argument constructor; any failure here or in the id
                        // lookup lands in the outer catch and the entry is dropped.
                        Object obj = (Object) cls.getConstructor().newInstance();
                        // Reuse an existing element whose id matches the configured one
                        if (!idName.isEmpty()) {
                            // The id node's value must be a Long, and -1 marks a new element.
                            // Example: id 7 reuses the saved element whose id field equals 7,
                            // keeping state the node does not set, while -1 keeps the fresh
                            // instance.
                            Object val = ((ConfigDescriptor) x).get(idName).getValue();
                            if ((long) val != -1) {
                                for (Object z : saved) {
                                    if ((long) val == (long) getDeclaredField(cls, idName).get(z)) {
                                        obj = z;
                                        break;
                                    }
                                }
                            }
                        }
                        // Errors while applying the configuration are ignored, so a partly
                        // configured element is still added.
                        try {
                            ((IConfigurable) obj).setConfig((ConfigDescriptor) x);
                        } catch (Exception e) {
                        }
                        list.add(obj);
                    } catch (Exception e) {
                    }
                } else if (x instanceof ConfigDescriptor) {
                    // Nested pages are collected into a fresh list and flattened into this
                    // collection.
                    if (((ConfigDescriptor) x).getType() == ConfigType.PAGE) {
                        list.addAll(collect(new ArrayList<>(), cls, (ConfigDescriptor) x));
                    } else {
                        list.add(((ConfigDescriptor) x).getValue());
                    }
                } else {
                    // Raw JSON numbers arrive as Double and are narrowed when the element class is
                    // Long or Integer, e.g. 3.0 becomes 3L.
                    if (x instanceof Double) {
                        switch (cls.getName()) {
                            case "java.lang.Long":
                                x = ((Double) x).longValue();
                                break;
                            case "java.lang.Integer":
                                x = ((Double) x).intValue();
                                break;
                        }
                    }
                    list.add(x);
                }
            }
        }
        return list;
    }

    /**
     * Sets each non-transient declared field of c from the node with the same name. The branches
     * are tested in order, so a MULTISELECT node wins over a collection field; any exception,
     * including a missing node, leaves that field unchanged and moves on.
     */
    private static void setConfigOneLevel(ConfigDescriptor config, Class c, Object o) {
        if (c.getDeclaredFields().length > 0) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                if (!f.toString().contains("transient")) {
                    try {
                        ConfigDescriptor cd = config.get(f.getName());
                        // MULTISELECT fields receive a new List or Set of Longs, matching a
                        // declared type of java.util.List or java.util.Set; items may be Double,
                        // String or Long, e.g. 4.0 and "4" both become 4L.
                        if (cd.getType() == ConfigType.MULTISELECT) {
                            Collection<Long> list = null;
                            if ("java.util.List".equals(f.getType().getTypeName())) {
                                list = new ArrayList<>();
                            } else if ("java.util.Set".equals(f.getType().getTypeName())) {
                                list = new HashSet<>();
                            }
                            for (Object x : (List<Object>) cd.getValue()) {
                                if (x instanceof Double) {
                                    list.add(((Double) x).longValue());
                                } else if (x instanceof String) {
                                    list.add(Long.parseLong((String) x));
                                } else {
                                    list.add((Long) x);
                                }
                            }
                            f.set(o, list);
                        } else if (f.get(o) instanceof Collection) {
                            // A collection field whose node has a class option is rebuilt in place
                            // by collect; without the option, the field takes the node's value
                            // object as is.
                            String cn = (String) cd.getOption("class");
                            {
                                if (cn != null) {
                                    Collection<Object> list;
                                    Class<?> cls = null;
                                    cls = Class.forName(cn);
                                    list = (Collection<Object>) f.get(o);
                                    f.set(o, collect(list, cls, cd)
                                    );
                                } else {
                                    f.set(o, cd.getValue());
                                }
                            }
                        } else if (cd.getType() == ConfigType.LOCATION) {
                            // Copies lat and lng from the node's map value into the Location
                            // object the field already holds.
                            try {
                                Field ff = f.getType().getDeclaredField("lat");
                                ff.setAccessible(true);
                                Object vv = ((Map) cd.getValue()).get("lat");
                                ff.set(f.get(o), vv);
                                ff = Location.class.getDeclaredField("lng");
                                ff.setAccessible(true);
                                vv = ((Map) cd.getValue()).get("lng");
                                ff.set(f.get(o), vv);
                            } catch (Exception ex) {
                                ex.printStackTrace(System.err);
                            }
                        } else if (isConfigurable(f.getType())) {
                            ((IConfigurable) f.get(o)).setConfig(cd);
                        } else if ("java.util.Map".equals(f.getType().getName())) {
                            // Map fields are rebuilt from the node's list of children, keyed by
                            // child key; entries still in map form are converted first.
                            Map<String, Object> map = new HashMap<>();
                            for (Object x : (List<Object>) cd.getValue()) {
                                if (x instanceof Map) {
                                    x = new ConfigDescriptor((Map<String, Object>) x);
                                }
                                map.put(((ConfigDescriptor) x).getKey(), ((ConfigDescriptor) x).getValue());
                            }
                            f.set(o, map);
                        } else if (f.getType().isEnum()) {
                            // Enum fields are set from the constant name stored as text.
                            Class cls = Class.forName(f.getType().getCanonicalName());
                            Object obj = Enum.valueOf(cls, (String) cd.getValue());
                            f.set(o, obj);
                        } else if ("int".equals(f.getType().getName()) && cd.getType() == ConfigType.LIST) {
                            // LIST nodes hold the chosen id as a Long after normalize, narrowed
                            // here for int fields.
                            f.set(o, (int) ((long) cd.getValue()));
                        } else if (cd.getValue() instanceof Date && "java.sql.Timestamp".equals(f.getType().getTypeName())) {
                            // A Date value assigned to a Timestamp field is converted keeping its
                            // milliseconds.
                            f.set(o, new Timestamp(((Date) cd.getValue()).getTime()));
                        } else {
                            // Remaining fields get the node's value after a final coercion of JSON
                            // doubles and date text.
                            if (cd.getValue() instanceof Double) {
                                switch (cd.getType()) {
                                    case INTEGER:
                                        cd.setValue(((Double) cd.getValue()).intValue());
                                        break;
                                    case LONG:
                                        cd.setValue(((Double) cd.getValue()).longValue());
                                        break;
                                    case STRING:
                                        // A number bound to a text field becomes its integer
                                        // digits, e.g. 12.0 becomes "12".
                                        cd.setValue("" + ((Double) cd.getValue()).longValue());
                                        break;
                                }
                            } else if (cd.getValue() instanceof String) {
                                switch (cd.getType()) {
                                    case DATETIME:
                                    case DATE:
                                        // Date text must follow the ISO form with a literal T and
                                        // Z; a mismatch throws and the field keeps its old value.
                                        // DATE falls through to the TIME label, which only breaks.
                                        cd.setValue(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse((String) cd.getValue()));
                                    case TIME:
                                        break;
                                }
                            }
                            // The value is assigned as is, so its type must fit the field or the
                            // generic catch skips the field.
                            f.set(o, cd.getValue());
                        }
                    } catch (KeyNotFoundException | IllegalAccessException | SecurityException | IllegalArgumentException | ClassNotFoundException e) {
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Converts raw map children of a parsed template into descriptors, replacing the contents of
     * the existing collection rather than the collection object. Each converted child is processed
     * the same way, so nested lists of maps become nodes too.
     */
    public static void recurseDescriptor(ConfigDescriptor config) {
        if (config.value instanceof Iterable) {
            List list = new ArrayList();
            for (Object o : ((Iterable) config.value)) {
                if (o instanceof Map) {
                    ConfigDescriptor c = new ConfigDescriptor((Map<String, Object>) o);
                    recurseDescriptor(c);
                    list.add(c);
                } else {
                    list.add(o);
                }
            }
            ((Collection) config.value).clear();
            ((Collection) config.value).addAll(list);
        } else if (config.value instanceof Map) {
            // A single map value becomes one nested node, except for types whose value is itself a
            // map of data, such as LOCATION with lat and lng, which keep it.
            if (config.type != ConfigType.LOCATION && config.type != ConfigType.MAP
                    && config.type != ConfigType.ZONE && config.type != ConfigType.PLAN
                    && config.type != ConfigType.LISTHOLDER && config.type != ConfigType.DATEPICKER) {
                config.value = new ConfigDescriptor((Map<String, Object>) config.value);
            }
        }
    }

    /**
     * Returns the configuration tree for class c under the given title and key, read from a JSON
     * template named after the class's canonical name in the templates folder of the working
     * directory. When loadValues is true and o is not null, field values of o are copied into the
     * parsed tree.
     */
    public static ConfigDescriptor getConfig(String title, String key, Class c, Object o, boolean loadValues) throws IllegalArgumentException, IllegalAccessException, IOException {
        ConfigDescriptor config = null;
        String cfn = Toolbox.getWorkingDir() + File.separatorChar + "templates" + File.separatorChar + c.getCanonicalName() + ".json";
        try (FileReader fr = new FileReader(cfn)) {
            config
                    = Toolbox.parseJsonPacket(Tz.getDefaultID(), fr, ConfigDescriptor.class);
            // The parser leaves children as maps; converting them lets later get and setConfig
            // calls work on descriptors.
            recurseDescriptor(config);
            if (loadValues && o != null) {
                // loadValues(c) already covers c's parent and grandparent, and the two calls below
                // run them again, so ancestor fields are read more than once and the grandparent's
                // own fields are written last.
                config.loadValues(c, o);
                if (c.getSuperclass() != null) {
                    config.loadValues(c.getSuperclass(), o);
                    if (c.getSuperclass().getSuperclass() != null) {
                        config.loadValues(c.getSuperclass().getSuperclass(), o);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // No template yet: build one from the class fields and save it
            config = new ConfigDescriptor();
            // With no template yet, a PAGE of generated nodes, holding o's current values when o
            // is given, is saved as the new template regardless of loadValues.
            config.setType(ConfigType.PAGE);
            config.setValue(createConfigDescriptor(c, o));

            String json = Toolbox.createJsonPacket(Tz.getDefaultID(), config
            );
            // The templates folder must already exist; otherwise FileWriter throws and the
            // IOException reaches the caller.
            try (FileWriter w = new FileWriter(cfn)) {
                w.write(json);
            }
        }
        // Title and key always come from the arguments and override whatever the template holds.
        config.setTitle(title);
        config.setKey(key);
        return config;
    }

    /**
     * Checks only the interfaces c declares itself, so a class that inherits IConfigurable from a
     * superclass or through a sub-interface is not counted.
     */
    public static boolean isConfigurable(Class c) {
        return Arrays.asList(c.getInterfaces()).contains(IConfigurable.class);
    }
}
