package com.zendelix.sdk.utils.parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for writing lists and enum sets to parcels. Null stays null both ways.
 */
public class ParcelableUtils {

	/**
	 * The wrapped values of the array, in the same order.
	 */
	public static <T> List<T> asList(BaseParcelableWrapper<T>[] wrappers) {
		if (wrappers == null) {
			return null;
		}
		List<T> result = new ArrayList<>(wrappers.length);
		for (BaseParcelableWrapper<T> wrapper : wrappers) {
			result.add(wrapper != null ? wrapper.value() : null);
		}
		return result;
	}

	/**
	 * The ordinals of the enum constants; read back with {@link #setFromIntArray(int[], Class)}.
	 */
	public static int[] asIntArray(Collection<? extends Enum<?>> values) {
		if (values == null) {
			return null;
		}
		int[] result = new int[values.size()];
		int i = 0;
		for (Enum<?> value : values) {
			result[i++] = value.ordinal();
		}
		return result;
	}

	public static <E extends Enum<E>> Set<E> setFromIntArray(int[] ordinals, Class<E> type) {
		if (ordinals == null) {
			return null;
		}
		E[] constants = type.getEnumConstants();
		Set<E> result = EnumSet.noneOf(type);
		for (int ordinal : ordinals) {
			result.add(constants[ordinal]);
		}
		return result;
	}
}
