/*
 * Both the key enumeration and the entry set come out sorted by key, each as a fresh copy made on
 * every call.
 */
package smpo.common.toolbox;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties that are stored with their keys in order.
 */
public class SortedProperties extends Properties {

    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(new TreeSet<>(super.keySet()));
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        // Entries are ordered by the text of their keys, and copying them into a LinkedHashSet
        // keeps that order.
        Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(Comparator.comparing(e -> e.getKey().toString()));
        sorted.addAll(super.entrySet());
        return Collections.synchronizedSet(new LinkedHashSet<>(sorted));
    }
}
