package app.sqltypes;

import com.google.gson.TypeAdapterFactory;

import qb.d_2;

/**
 * Helper for handling the availability of java.sql
 */
public final class SqlTypeFactories {

    /**
     * True only when java.sql.Date can be loaded. When false, every bridge and factory below is
     * null, so callers must check this flag before using them.
     */
    public static final boolean sqlTypesAvailable;

    public static d_2.b_2<? extends java.util.Date> sqlDateBridge;
    public static d_2.b_2<? extends java.util.Date> sqlTimestampBridge;
    public static TypeAdapterFactory sqlDateFactory;
    public static TypeAdapterFactory sqlTimeFactory;
    @SuppressWarnings("unused")
    public static TypeAdapterFactory sqlTimestampFactory;

    static {
        boolean available;

        try {
            // Loading by name turns a missing java.sql package into a ClassNotFoundException,
            // which is caught below instead of failing.
            Class.forName("java.sql.Date");
            available = true;
        } catch (ClassNotFoundException ignored) {
            available = false;
        }

        sqlTypesAvailable = available;

        if (available) {
            // Both bridges copy only the millisecond value of the given java.util.Date.
            sqlDateBridge = new d_2.b_2<java.sql.Date>(java.sql.Date.class) {
                @Override
                public java.sql.Date d(java.util.Date utilDate) {
                    return new java.sql.Date(utilDate.getTime());
                }
            };

            sqlTimestampBridge = new d_2.b_2<java.sql.Timestamp>(java.sql.Timestamp.class) {
                @Override
                public java.sql.Timestamp d(java.util.Date utilDate) {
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
