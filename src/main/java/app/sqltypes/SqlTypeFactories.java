/*
 * Detects at class load whether java.sql is present. If it is, the static fields get the three sql
 * adapter factories and two Gson DateType bridges. Otherwise every field is null, so each reader
 * has to check sqlTypesAvailable, or check for null, first.
 */
package app.sqltypes;

import com.google.gson.TypeAdapterFactory;

import com.google.gson.internal.bind.DefaultDateTypeAdapter;

/**
 * Helper for handling the availability of java.sql
 */
public final class SqlTypeFactories {

    public static final boolean sqlTypesAvailable;

    public static DefaultDateTypeAdapter.DateType<? extends java.util.Date> sqlDateBridge;
    public static DefaultDateTypeAdapter.DateType<? extends java.util.Date> sqlTimestampBridge;
    public static TypeAdapterFactory sqlDateFactory;
    public static TypeAdapterFactory sqlTimeFactory;
    @SuppressWarnings("unused")
    public static TypeAdapterFactory sqlTimestampFactory;

    static {
        boolean available;

        try {
            // Loading java.sql.Date serves as the probe for the whole package; a missing class
            // sets the flag to false instead of failing class initialization.
            Class.forName("java.sql.Date");
            available = true;
        } catch (ClassNotFoundException ignored) {
            available = false;
        }

        sqlTypesAvailable = available;

        if (available) {
            // Each bridge turns a java.util.Date that Gson's date adapter has parsed into the sql
            // type, keeping the millisecond value from getTime.
            sqlDateBridge = new DefaultDateTypeAdapter.DateType<java.sql.Date>(java.sql.Date.class) {
                @Override
                protected java.sql.Date deserialize(java.util.Date utilDate) {
                    return new java.sql.Date(utilDate.getTime());
                }
            };

            sqlTimestampBridge = new DefaultDateTypeAdapter.DateType<java.sql.Timestamp>(java.sql.Timestamp.class) {
                @Override
                protected java.sql.Timestamp deserialize(java.util.Date utilDate) {
                    return new java.sql.Timestamp(utilDate.getTime());
                }
            };

            sqlDateFactory = SqlDateAdapter.factory;
            sqlTimeFactory = SqlTimeAdapter.factory;
            sqlTimestampFactory = SqlTimestampAdapter.factory;

        } else {
            sqlDateBridge = null;
            sqlTimestampBridge = null;
            sqlDateFactory = null;
            sqlTimeFactory = null;
            sqlTimestampFactory = null;
        }
    }

}
