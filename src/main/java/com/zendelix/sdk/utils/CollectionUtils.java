package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shortcut functions for collection operations
 */
public class CollectionUtils {

	/**
	 * Returns the ids of all objects in the collection
	 *
	 * @param collection Collection of {@link Identifiable}s
	 *
	 * @return List of the ids
	 */
	public static <T extends Identifiable> List<String> asIdList(Collection<T> collection) {
		// Items that are null or have a null id are skipped, so the result can be shorter than the
		// input, and duplicate ids are kept in input order.
		List<String> idList = new ArrayList<>();
		for (T item : collection) {
			if (item != null && item.getId() != null) {
				idList.add(item.getId());
			}
		}

		return idList;
	}

	/**
	 * Returns a list of all non-null elements as an {@link IdObject}.
	 *
	 * @param collection Collection with ids
	 *
	 * @return List of {@link IdObject}s
	 */
	public static List<IdObject> asIdObjectList(Collection<String> collection) {
		// Null strings are skipped, so an input of ["a", null, "b"] gives two IdObjects.
		List<IdObject> idObjectList = new ArrayList<>();
		for (String item : collection) {
			if (item == null) {
				continue;
			}
			idObjectList.add(IdObject.builder().id(item).build());
		}

		return idObjectList;
	}

	/**
	 * Returns the ids of all Identifiables in the collection
	 *
	 * @param collection Collection of {@link Identifiable}s
	 *
	 * @return Set of the ids
	 */
	public static <T extends Identifiable> Set<String> asIdSet(Collection<T> collection) {
		// Unlike asIdList, duplicate ids collapse and iteration order is not kept.
		Set<String> idSet = new HashSet<>();
		for (T item : collection) {
			if (item != null && item.getId() != null) {
				idSet.add(item.getId());
			}
		}

		return idSet;
	}

	/**
	 * Finds the first object in a collection of Identifiables with the given id
	 *
	 * @param collection Collection of {@link Identifiable}s
	 * @param idToFind   Id of the object to find
	 *
	 * @return The first object with the given id or null
	 */
	public static <T extends Identifiable> T findFirst(Collection<T> collection, String idToFind) {
		// A null collection, a null item or an item with a null id throws NullPointerException
		// here, because there is no null check.
		for (T item : collection) {
			if (item.getId().equals(idToFind)) {
				return item;
			}
		}

		return null;
	}

	/**
	 * Returns the intersection of the two given collections
	 *
	 * @param collection1 First collection
	 * @param collection2 Second collection
	 * @param preserve    Preserves the order
	 *
	 * @return The intersection
	 */
	public static <T> Set<T> intersection(Collection<T> collection1, Collection<T> collection2, boolean preserve) {
		// Only the order of collection1 is kept when preserve is true; collection2 only filters,
		// so it should be a set when it is large.
		Set<T> collection = null;
		if (preserve) {
			collection = new LinkedHashSet<>(collection1);
		} else {
			collection = new HashSet<>(collection1);
		}

		// retainAll uses equals on the elements; neither input is changed because a copy is
		// filtered.
		collection.retainAll(collection2);
		return collection;
	}

	/**
	 * Returns a {@link List} that contains all elements of the original list
	 * and add a new element at the end.
	 *
	 * @param originalList Original List
	 * @param item         Add this item to the new list
	 *
	 * @return List that contains the given additional <code>item</code>.
	 */
	public static <T> List<T> listPlus(List<T> originalList, T item) {
		// The original list is copied and not changed; callers get a new ArrayList every time.
		ArrayList<T> newList = new ArrayList<>(originalList);
		newList.add(item);
		return newList;
	}

	/**
	 * Removes null keys from the given map.
	 *
	 * @param map Map to remove null keys from
	 */
	public static void removeNullKeys(Map<?, ?> map) {
		// Removing through the key set iterator removes the entry from the map itself and avoids
		// ConcurrentModificationException.
		for (Iterator<?> iterator = map.keySet().iterator(); iterator.hasNext(); ) {
			Object key = iterator.next();
			if (key == null) {
				iterator.remove();
			}
		}
	}

	/**
	 * Removes all null elements
	 *
	 * @param collection Collection to remove null elements from
	 */
	public static void removeNulls(Collection<?> collection) {
		// The collection is changed in place, so an unmodifiable collection throws
		// UnsupportedOperationException here.
		for (Iterator<?> iterator = collection.iterator(); iterator.hasNext(); ) {
			Object value = iterator.next();
			if (value == null) {
				iterator.remove();
			}
		}
	}

	/**
	 * Removes all null elements from the given list in place and returns it,
	 * or a new empty list if the given list is {@code null}.
	 *
	 * @param collection Collection to wrap
	 *
	 * @return The given list or a new empty list, never null
	 */
	public static <T> List<T> safe(List<T> collection) {
		// A non-null list is returned as the same instance after its nulls are removed, so callers
		// that pass a shared list change it too.
		if (collection != null) {
			removeNulls(collection);
			return collection;
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Returns a copy of the given list (or an empty list if the given list is {@code null}),
	 * without any null elements.
	 *
	 * @param collection Collection to wrap
	 *
	 * @return List but never null
	 */
	public static <T> List<T> safeCopy(List<T> collection) {
		// The input is never changed; only the copy loses its null elements.
		List<T> result = new ArrayList<>();
		if (collection != null) {
			result.addAll(collection);
			removeNulls(result);
		}
		return result;
	}

	/**
	 * Wraps the given object in a list.
	 *
	 * @param item Element to wrap
	 *
	 * @return Wrapped element<List>
	 */
	public static <T> List<T> wrap(T item) {
		// A null item is added as is, so wrap(null) gives a list of size one.
		List<T> list = new ArrayList<>();
		list.add(item);
		return list;
	}

	/**
	 * Like wrap, a null item is stored; the set is a HashSet and can be changed.
	 */
	public static <T> Set<T> wrapInSet(T item) {
		Set<T> set = new HashSet<>();
		set.add(item);
		return set;
	}

	/**
	 * Returns the first element or null
	 *
	 * @param collection Collection to unwrap
	 *
	 * @return The first element or null
	 */
	public static <T> T unwrap(List<T> collection) {
		// A null list or an empty list both give null, so a null result cannot tell "empty" apart
		// from "first element is null".
		return (collection == null || collection.isEmpty()) ? null : collection.get(0);
	}

	/**
	 * Returns the first element or null
	 *
	 * @param collection Collection to unwrap
	 *
	 * @return The first element or null
	 */
	public static <T> T unwrap(Set<T> collection) {
		// For a HashSet the "first" element is whichever one the iterator gives first, not the
		// first inserted.
		return (collection == null || collection.isEmpty()) ? null : collection.iterator().next();
	}

	/**
	 * Returns the intersection of the two given collections
	 *
	 * @param collection1 First collection
	 * @param collection2 Second collection
	 *
	 * @return The intersection
	 */
	public static <T> Set<T> intersection(Collection<T> collection1, Collection<T> collection2) {
		return intersection(collection1, collection2, false);
	}

	/**
	 * Removes all null elements from the given set in place and returns it,
	 * or a new empty set if the given set is {@code null}.
	 *
	 * @param collection Collection to wrap
	 *
	 * @return The given set or a new empty set, never null
	 */
	public static <T> Set<T> safe(Set<T> collection) {
		if (collection != null) {
			removeNulls(collection);
			return collection;
		} else {
			return new HashSet<>();
		}
	}

	/**
	 * Returns the subtraction of the two given collections
	 *
	 * @param collection1 First collection
	 * @param collection2 Second collection
	 * @param preserve    Preserves the order
	 *
	 * @return The subtraction
	 */
	public static <T> Set<T> subtraction(Collection<T> collection1, Collection<T> collection2, boolean preserve) {
		// Elements of collection1 that are also in collection2 are removed; duplicates in
		// collection1 collapse into one.
		Set<T> collection = null;
		if (preserve) {
			collection = new LinkedHashSet<>(collection1);
		} else {
			collection = new HashSet<>(collection1);
		}
		collection.removeAll(collection2);
		return collection;
	}

	/**
	 * Returns the subtraction of the two given collections
	 *
	 * @param collection1 First collection
	 * @param collection2 Second collection
	 *
	 * @return The subtraction
	 */
	public static <T> Set<T> subtraction(Collection<T> collection1, Collection<T> collection2) {
		return subtraction(collection1, collection2, false);
	}

	/**
	 * Returns the union of the two given collections
	 *
	 * @param collection1 First collection
	 * @param collection2 Second collection
	 * @param preserve    Preserves the order
	 *
	 * @return The union
	 */
	public static <T> Set<T> union(Collection<T> collection1, Collection<T> collection2, boolean preserve) {
		// With preserve, elements of collection1 come first in their order, then new elements of
		// collection2 in theirs.
		Set<T> collection = null;
		if (preserve) {
			collection = new LinkedHashSet<>(collection1);
		} else {
			collection = new HashSet<>(collection1);
		}
		collection.addAll(collection2);
		return collection;
	}

	/**
	 * Returns the union of the two given collections
	 *
	 * @param collection1 First collection
	 * @param collection2 Second collection
	 *
	 * @return The union
	 */
	public static <T> Set<T> union(Collection<T> collection1, Collection<T> collection2) {
		return union(collection1, collection2, false);
	}

	/**
	 * Returns a copy of the given set (or an empty set if the given set is {@code null}),
	 * without any null elements.
	 *
	 * @param collection Collection to wrap
	 *
	 * @return Set but never null
	 */
	public static <T> Set<T> safeCopy(Set<T> collection) {
		// The copy is always a HashSet, so any order of a LinkedHashSet or TreeSet input is lost.
		Set<T> result = new HashSet<>();
		if (collection != null) {
			result.addAll(collection);
			removeNulls(result);
		}
		return result;
	}

	/**
	 * Creates a set from the given iterator
	 *
	 * @param iterator Iterator
	 *
	 * @return A new set
	 */
	public static <T> Set<T> setFromIterator(Iterator<T> iterator, boolean preserve) {
		Set<T> result;
		if (preserve) {
			result = new LinkedHashSet<>();
		} else {
			result = new HashSet<>();
		}
		// The iterator is used up by this loop; null elements are kept.
		while (iterator.hasNext()) {
			result.add(iterator.next());
		}
		return result;
	}

	/**
	 * Creates a set from the given iterator
	 *
	 * @param iterator Iterator
	 *
	 * @return A new set
	 */
	public static <T> Set<T> setFromIterator(Iterator<T> iterator) {
		return setFromIterator(iterator, false);
	}

	/**
	 * Removes all null keys from the given map in place and returns it,
	 * or a new empty map if the given map is {@code null}.
	 *
	 * @param map Map to wrap
	 *
	 * @return The given map or a new empty map, never null
	 */
	public static <T, V> Map<T, V> safe(Map<T, V> map) {
		if (map != null) {
			removeNullKeys(map);
			return map;
		} else {
			// A LinkedHashMap is returned so that later puts keep insertion order.
			return new LinkedHashMap<>();
		}
	}

	/**
	 * Returns a copy of the given map (or an empty map if the given map is {@code null}),
	 * without any null keys.
	 *
	 * @param map map to copy
	 *
	 * @return Map but never null
	 */
	public static <T, V> Map<T, V> safeCopy(Map<T, V> map) {
		// The copy keeps the iteration order of the source map; null values stay and only null
		// keys are dropped.
		Map<T, V> result = new LinkedHashMap<>();
		if (map != null) {
			result.putAll(map);
			removeNullKeys(result);
		}
		return result;
	}

	/**
	 * Splits a list to multiple lists with size <= size. <br>
	 * 
	 * @param list parent list
	 * @param size target size for the lists. Last one might be smaller
	 * @return a list of sub lists 
	 */
	public static <T> List<List<T>> splitBy(Collection<T> list, int size) {

		// The null check comes before removeNulls because removeNulls would throw
		// NullPointerException on null.
		if (list == null) {
			throw new IllegalArgumentException("list must not be null");
		}

		// Nulls are removed from the caller's collection in place before the size check, so this
		// runs even when size is invalid.
		removeNulls(list);

		if (size <= 0) {
			throw new IllegalArgumentException("size must be greater than 0");
		}

		ArrayList<List<T>> lists = new ArrayList<>();

		int c = 0;

		for (T item : list) {

			// For example, with size 3 the items at c = 0..2 go to sub list 0, and c = 3..5 go to
			// sub list 1; seven items give sizes 3, 3 and 1.
			int divIdx = c / size;

			List<T> subList;

			// Sub lists are only created in order, so divIdx is never more than lists.size().
			if (lists.size() <= divIdx) {
				subList = new ArrayList<>();

				lists.add(subList);
			} else {
				subList = lists.get(divIdx);
			}

			subList.add(item);

			c++;
		}

		return lists;
	}
}
