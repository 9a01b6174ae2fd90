/*
 * Reads and writes java.sql.Date as JSON strings such as "Jan 5, 2020", and maps JSON null to null
 * both ways. The static factory gives Gson a new adapter only for that exact type. Each adapter
 * uses its one SimpleDateFormat for both parsing and formatting, under a lock on the adapter.
 */
package app.sqltypes;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import com.google.gson.JsonSyntaxException;

/**
 * Gson adapter for java.sql.Date
 */
public final class SqlDateAdapter extends TypeAdapter<java.sql.Date> {

    /**
     * Returns null for any other raw type, subclasses included, so Gson moves on to its next
     * factory.
     */
    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return typeToken.getRawType() == java.sql.Date.class ? (TypeAdapter<T>) new SqlDateAdapter() : null;
        }
    };

    /**
     * Uses the default locale, so the month names read and written follow that locale.
     */
    public final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

    @Override
    public java.sql.Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // consume the null token
            in.nextNull();
            return null;
        }
        String str = in.nextString();
        try {
            java.util.Date date;
            // SimpleDateFormat holds mutable state while it works, so calls that share this
            // adapter take turns on its lock.
            synchronized (this) {
                date = format.parse(str);
            }
            return new java.sql.Date(date.getTime());
        } catch (ParseException e) {
            throw new JsonSyntaxException("Failed parsing '" + str + "' as SQL Date; at path " + in.getPreviousPath(), e);
        }
    }

    @Override
    public void write(JsonWriter out, java.sql.Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            String dateFormatAsString;
            synchronized (this) {
                dateFormatAsString = format.format(value);
            }
            out.value(dateFormatAsString);
        }
    }

}
