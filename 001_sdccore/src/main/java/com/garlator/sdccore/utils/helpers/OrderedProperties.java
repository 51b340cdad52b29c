package com.garlator.sdccore.utils.helpers;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that keep their keys in insertion order (load order for a loaded file), so keys(),
 * keySet(), entrySet() and store() list them in that order.
 */
public class OrderedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	private final LinkedHashSet<Object> keyOrder = new LinkedHashSet<>();

	@Override
	public synchronized Object put(Object key, Object value) {
		keyOrder.add(key);
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		keyOrder.remove(key);
		return super.remove(key);
	}

	@Override
	public synchronized void clear() {
		keyOrder.clear();
		super.clear();
	}

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(new ArrayList<>(keyOrder));
	}

	@Override
	public synchronized Set<Object> keySet() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(keyOrder));
	}

	// Properties.store writes the entries in the order of this set.
	@Override
	public synchronized Set<Map.Entry<Object, Object>> entrySet() {
		Set<Map.Entry<Object, Object>> entries = new LinkedHashSet<>();
		for (Object key : keyOrder) {
			entries.add(new AbstractMap.SimpleImmutableEntry<>(key, super.get(key)));
		}
		return Collections.unmodifiableSet(entries);
	}
}
