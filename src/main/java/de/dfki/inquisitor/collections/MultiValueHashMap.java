package de.dfki.inquisitor.collections;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A map where a key holds several values. Keys keep their insertion order, and so do the values of a key as long as
 * the value collection type keeps it (the default {@link ArrayList} does; {@link HashSet} is replaced by
 * {@link LinkedHashSet}). A key whose last value is removed is removed as well.
 */
public class MultiValueHashMap<K, V> implements Serializable {
	
	private static final long							serialVersionUID	= 1L;
	
	/**
	 * LinkedHashMap keeps keys in insertion order, and values() and entryList() follow that order.
	 */
	private final LinkedHashMap<K, Collection<V>>		m_hsKey2Values		= new LinkedHashMap<>();
	
	@SuppressWarnings("rawtypes")
	private final Class<? extends Collection>			m_clValueCollection;
	
	
	/**
	 * Creates a map storing the values of each key in an {@link ArrayList}
	 */
	public MultiValueHashMap() {
		this(ArrayList.class);
	}
	
	/**
	 * Creates a map storing the values of each key in a new instance of the given collection class (needs a public
	 * no-argument constructor), e.g. HashSet.class to store each value once per key
	 */
	@SuppressWarnings("rawtypes")
	public MultiValueHashMap(Class<? extends Collection> clValueCollection) {
		// HashSet is swapped for LinkedHashSet so a key's values stay in insertion order while
		// each is still held once.
		m_clValueCollection = clValueCollection == HashSet.class ? LinkedHashSet.class : clValueCollection;
	}
	
	@SuppressWarnings("unchecked")
	private Collection<V> newCollection(K key) {
		try {
			// Runs once per new key. A class without an accessible no-argument constructor, or an
			// abstract one, fails here on the first add, not in the constructor.
			return m_clValueCollection.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// The checked reflective exception is wrapped unchecked so this method can serve as
			// the computeIfAbsent mapping function.
			throw new IllegalStateException("Can not create a " + m_clValueCollection.getName(), e);
		}
	}
	
	/**
	 * Adds a value to the key
	 */
	public void add(K key, V value) {
		// A collection is created only for a key not yet present, so after an add a key never maps
		// to a missing collection.
		m_hsKey2Values.computeIfAbsent(key, this::newCollection).add(value);
	}
	
	/**
	 * Adds all values to the key
	 */
	public void addAll(K key, Collection<? extends V> values) {
		for (V value : values)
			add(key, value);
	}
	
	/**
	 * Adds all key/value pairs of the other map
	 */
	public void addAll(MultiValueHashMap<? extends K, ? extends V> other) {
		// Iterates a copy of the other map's pairs, so adding a map to itself does not loop.
		for (Map.Entry<? extends K, ? extends V> entry : other.entryList())
			add(entry.getKey(), entry.getValue());
	}
	
	/**
	 * Adds the values to the key, skipping values the key already holds
	 */
	public void addAllNoDoubles(K key, Collection<? extends V> values) {
		// get is asked per value, so a duplicate within the given values is skipped once its first
		// copy was added.
		for (V value : values)
			if (!get(key).contains(value)) add(key, value);
	}
	
	/**
	 * The live value collection of the key; for an unknown key an empty, unmodifiable collection (never null)
	 */
	public Collection<V> get(Object key) {
		Collection<V> colValues = m_hsKey2Values.get(key);
		// For an unknown key the empty list is unmodifiable, so adding to it throws. For a known
		// key, changes to the returned collection go straight into the map.
		return colValues != null ? colValues : Collections.emptyList();
	}
	
	/**
	 * The first value of the key, null if there is none
	 */
	public V getFirst(Object key) {
		Collection<V> colValues = get(key);
		return colValues.isEmpty() ? null : colValues.iterator().next();
	}
	
	/**
	 * The first value of the key, else the first of the defaults, else null
	 */
	@SafeVarargs
	public final V getFirst(Object key, V... defaults) {
		Collection<V> colValues = get(key);
		if (!colValues.isEmpty()) return colValues.iterator().next();
		// A defaults array passed as an explicit null yields null, just like an empty one.
		return defaults == null || defaults.length == 0 ? null : defaults[0];
	}
	
	/**
	 * Removes the key with all its values, returns the removed values (empty if none)
	 */
	public Collection<V> remove(Object key) {
		Collection<V> colValues = m_hsKey2Values.remove(key);
		return colValues != null ? colValues : Collections.emptyList();
	}
	
	/**
	 * Removes one value from the key, the key itself when it has no values left. Returns whether a value was removed
	 */
	public boolean remove(Object key, Object value) {
		Collection<V> colValues = m_hsKey2Values.get(key);
		if (colValues == null || !colValues.remove(value)) return false;
		// Keeps the rule that every present key has at least one value, which containsKey relies
		// on.
		if (colValues.isEmpty()) m_hsKey2Values.remove(key);
		return true;
	}
	
	/**
	 * Whether the key is in the map (it is, once a value was added, until its last value is removed)
	 */
	public boolean containsKey(Object key) {
		return m_hsKey2Values.containsKey(key);
	}
	
	/**
	 * Whether there are no keys
	 */
	public boolean isEmpty() {
		return m_hsKey2Values.isEmpty();
	}
	
	/**
	 * Removes all keys and values
	 */
	public void clear() {
		m_hsKey2Values.clear();
	}
	
	/**
	 * All values of all keys, in order (a copy)
	 */
	public Collection<V> values() {
		LinkedList<V> llValues = new LinkedList<>();
		for (Collection<V> colValues : m_hsKey2Values.values())
			llValues.addAll(colValues);
		return llValues;
	}
	
	/**
	 * One entry per key/value pair, in order (a copy)
	 */
	public List<Map.Entry<K, V>> entryList() {
		ArrayList<Map.Entry<K, V>> lEntries = new ArrayList<>();
		for (Map.Entry<K, Collection<V>> entry : m_hsKey2Values.entrySet())
			for (V value : entry.getValue())
				lEntries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), value));
		return lEntries;
	}
}
