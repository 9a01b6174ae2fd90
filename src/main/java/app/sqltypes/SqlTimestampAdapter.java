/*
 * Handles java.sql.Timestamp by delegating to whatever adapter the same Gson instance uses for
 * java.util.Date, so timestamps share that adapter's JSON format.
 */
package app.sqltypes;

import java.io.IOException;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Gson adapter for java.sql.Timestamp
 */
public class SqlTimestampAdapter extends TypeAdapter<java.sql.Timestamp> {

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == java.sql.Timestamp.class) {
                // The adapter is looked up from the Gson passed in, so a custom java.util.Date
                // adapter registered there also shapes timestamps.
                TypeAdapter<java.util.Date> utilDateAdapter = gson.getAdapter(java.util.Date.class);
                return (TypeAdapter<T>) new SqlTimestampAdapter(utilDateAdapter);
            }
            return null;
        }
    };

    public final TypeAdapter<java.util.Date> delegate;

    public SqlTimestampAdapter(TypeAdapter<java.util.Date> delegate) {
        this.delegate = delegate;
    }

    @Override
    public java.sql.Timestamp read(JsonReader in) throws IOException {
        java.util.Date date = delegate.read(in);
        // The result is rebuilt from getTime, so it holds the delegate's milliseconds, and a null
        // from the delegate stays null.
        return date != null ? new java.sql.Timestamp(date.getTime()) : null;
    }

    @Override
    public void write(JsonWriter out, java.sql.Timestamp value) throws IOException {
        // A Timestamp is a java.util.Date, so it is passed on as it is.
        delegate.write(out, value);
    }

}
