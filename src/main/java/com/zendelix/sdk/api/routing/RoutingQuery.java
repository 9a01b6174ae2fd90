package com.zendelix.sdk.api.routing;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.edit.RoutingMode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed query for the routing endpoint; every value is stored as a string parameter keyed by a
 * ParameterName raw value, and the getters parse it back.
 */
public class RoutingQuery extends GetQuery {

	public enum Ignored {
		CLOSED("closed"), LIFT("lift"), FERRY("ferry"), CARRY("carry");

		public final String mRawValue;

		Ignored(String value) {
			mRawValue = value;
		}

		/**
		 * Matches the exact, case-sensitive wire value; returns null for an unknown or null value,
		 * so typed lists read back may hold nulls.
		 */
		public static Ignored from(String value) {
			for (Ignored ignored : values()) {
				if (ignored.mRawValue.equals(value)) {
					return ignored;
				}
			}

			return null;
		}
	}

	public enum Property {
		BRIDGE_TUNNEL_UNDERBRIDGE("btu"), CARRY("carry"), CROSSING("crossing"), ROUTES("routes"), STREET("street"), WAYTYPE("waytype");

		public final String mRawValue;

		Property(String value) {
			mRawValue = value;
		}

		public static Property from(String value) {
			for (Property property : values()) {
				if (property.mRawValue.equals(value)) {
					return property;
				}
			}

			return null;
		}
	}

	public enum ParameterName {
		FROM("from"), TO("to"), MODE("mode"), PROFILE("profile"), SPEED("speed"), PROPERTIES("properties"), IGNORE("ignore");

		public final String mRawValue;

		ParameterName(String value) {
			mRawValue = value;
		}

		public static ParameterName from(String value) {
			for (ParameterName name : values()) {
				if (name.mRawValue.equals(value)) {
					return name;
				}
			}

			return null;
		}
	}

	/**
	 * Builder for {@link RoutingQuery} objects.
	 */
	public static final class Builder extends GetQueryBuilder<Builder, RoutingQuery> {

		public Builder() {
		}

		public Builder(RoutingQuery query) {
			super(query);
		}

		/**
		 * Sets the "from" location (start point).
		 * 
		 * @param from The location coordinates
		 *
		 * @return this builder
		 */
		public Builder from(ApiLocation from) {
			// Encodes the point as "lat,lng" using Double.toString, e.g. 47.5,10.2 becomes
			// "47.5,10.2"; getFrom relies on this order when it splits the value back.
			return set(ParameterName.FROM.mRawValue, Double.toString(from.getLatitude()) + "," + Double.toString(from.getLongitude()));
		}

		/**
		 * Sets the list of ignored objects ("avoid" options). An empty set is sent as an empty parameter value.
		 *
		 * @param ignored list of ignored objects
		 * @return this builder
		 */
		public Builder ignored(Set<Ignored> ignored) {
			// An empty set still writes the key with an empty value, so an explicit "ignore
			// nothing" differs from leaving the parameter unset.
			if (ignored.isEmpty()) {
				// Writes straight into the parameter map to avoid the collection setter, so the
				// empty value is kept.
				getParameters().put(ParameterName.IGNORE.mRawValue, "");
				return self();
			}

			return set(ParameterName.IGNORE.mRawValue, ignored, ignoredValue -> ignoredValue.mRawValue);
		}

		/**
		 * Sets the routing mode used for creating the route.
		 * 
		 * @param mode The routing mode
		 *
		 * @return this builder
		 */
		public Builder mode(RoutingMode mode) {
			return set(ParameterName.MODE.mRawValue, mode.mRawValue);
		}

		/**
		 * Sets the profile used for creating the route.
		 * 
		 * @param profile The profile
		 *
		 * @return this builder
		 */
		public Builder profile(String profile) {
			return set(ParameterName.PROFILE.mRawValue, profile);
		}

		/**
		 * Sets the property grouping options.
		 * 
		 * @param properties property values
		 *
		 * @return this builder
		 */
		public Builder properties(Property... properties) {
			// A null varargs array is passed on as a null set; duplicates collapse in the HashSet,
			// so each property is sent at most once, in no fixed order.
			return properties(properties != null ? new HashSet<>(Arrays.asList(properties)) : null);
		}

		/**
		 * Sets the property grouping options.
		 * 
		 * @param properties property values
		 *
		 * @return this builder
		 */
		public Builder properties(Set<Property> properties) {
			return set(ParameterName.PROPERTIES.mRawValue, properties, property -> property.mRawValue);
		}

		/**
		 * Sets the average speed.
		 * 
		 * @param kphValue Speed
		 *
		 * @return this builder
		 */
		public Builder speed(double kphValue) {
			// The speed is in kilometres per hour; getSpeed reads it back with NaN as the default
			// when unset.
			return set(ParameterName.SPEED.mRawValue, Double.valueOf(kphValue));
		}

		/**
		 * Sets the "to" location (end point).
		 * 
		 * @param to The location coordinates
		 *
		 * @return this builder
		 */
		public Builder to(ApiLocation to) {
			// Same "lat,lng" encoding as from(); getTo reads latitude first, then longitude.
			return set(ParameterName.TO.mRawValue, Double.toString(to.getLatitude()) + "," + Double.toString(to.getLongitude()));
		}

		@Override
		public RoutingQuery build() {
			return new RoutingQuery(this);
		}

		@Override
		public Builder self() {
			return this;
		}
	}

	/**
	 * @return A builder for {@link RoutingQuery} objects.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * @return The "from" location (start point).
	 */
	public ApiLocation getFrom() {
		List<Double> values = getDoubleValues(ParameterName.FROM.mRawValue);
		// Needs at least two numbers; a missing or malformed value gives null instead of a partial
		// location, and any extra numbers are ignored.
		if (values != null && values.size() >= 2) {
			return ApiLocation.builder().latitude(values.get(0)).longitude(values.get(1)).build();
		}

		return null;
	}

	/**
	 * Returns the list of ignored objects ("avoid" options).
	 *
	 * @return the ignored options list
	 */
	public List<Ignored> getIgnored() {
		return getTypedValues(ParameterName.IGNORE.mRawValue, Ignored::from);
	}

	/**
	 * Returns the routing mode.
	 * 
	 * @return the routing mode
	 */
	public RoutingMode getMode() {
		// The mode is stored as its raw string and mapped back through RoutingMode.from when read.
		return RoutingMode.from(getStringValue(ParameterName.MODE.mRawValue));
	}

	/**
	 * Returns the profile.
	 * 
	 * @return the profile option
	 */
	public String getProfile() {
		return getStringValue(ParameterName.PROFILE.mRawValue);
	}

	/**
	 * Returns the grouped properties parameter.
	 * 
	 * @return the grouped properties
	 */
	public List<Property> getProperties() {
		return getTypedValues(ParameterName.PROPERTIES.mRawValue, Property::from);
	}

	/**
	 * Returns the average speed.
	 * 
	 * @return Speed or {@link Double#NaN} if not set
	 */
	public double getSpeed() {
		// NaN stands for "not set", so check it with Double.isNaN, not ==.
		return getDoubleValue(ParameterName.SPEED.mRawValue, Double.NaN);
	}

	/**
	 * @return The "to" location (end point).
	 */
	public ApiLocation getTo() {
		List<Double> values = getDoubleValues(ParameterName.TO.mRawValue);
		if (values != null && values.size() >= 2) {
			return ApiLocation.builder().latitude(values.get(0)).longitude(values.get(1)).build();
		}

		return null;
	}

	private RoutingQuery(Builder builder) {
		super(builder);
	}

	@Override
	public Builder newBuilder() {
		return new Builder(this);
	}

}
