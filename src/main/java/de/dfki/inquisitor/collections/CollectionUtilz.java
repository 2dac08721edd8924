package de.dfki.inquisitor.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Small helpers for collections
 */
public class CollectionUtilz {
	
	/**
	 * Whether the collection is null or empty
	 */
	public static boolean nullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
	
	/**
	 * Whether the collection is null or empty, or every value is null or only white space (as text)
	 */
	public static boolean nullOrEmptyOrEntireWhiteSpace(Collection<?> collection) {
		// A null collection counts as empty. Any value whose text is not blank ends the check with
		// false, so an empty collection, or one holding only nulls, gives true.
		if (collection != null)
			for (Object value : collection)
				if (value != null && !value.toString().isBlank()) return false;
		return true;
	}
	
	/**
	 * A new {@link LinkedList} with the values
	 */
	@SafeVarargs
	public static <T> LinkedList<T> createLinkedList(T... values) {
		// Arrays.asList only wraps the varargs array. Copying into the new list means later
		// changes to the array do not show in it.
		return new LinkedList<>(Arrays.asList(values));
	}
	
	/**
	 * A new {@link HashSet} with the values
	 */
	@SafeVarargs
	public static <T> HashSet<T> createHashSet(T... values) {
		return new HashSet<>(Arrays.asList(values));
	}
	
	/**
	 * A new {@link ArrayList} with the values
	 */
	@SafeVarargs
	public static <T> ArrayList<T> createArrayList(T... values) {
		return new ArrayList<>(Arrays.asList(values));
	}
	
	/**
	 * The numbers (trimmed texts) as long array, in iteration order; throws NumberFormatException for non-numbers
	 */
	public static long[] toSimpleLong(Collection<String> numbers) {
		// Each text is trimmed before parsing, so " 42 " gives 42. A null entry or an empty text
		// throws.
		return numbers.stream().mapToLong(strNumber -> Long.parseLong(strNumber.trim())).toArray();
	}
}
