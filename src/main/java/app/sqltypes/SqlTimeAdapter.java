/*
 * Reads and writes java.sql.Time as 12-hour JSON strings with an AM/PM marker, such as "03:07:09
 * PM", and maps JSON null to null both ways. The static factory and the locking follow the date
 * adapter's pattern: one SimpleDateFormat per adapter, guarded by the adapter's own lock.
 */
package app.sqltypes;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import com.google.gson.JsonSyntaxException;

/**
 * Gson adapter for java.sql.Time
 */
public final class SqlTimeAdapter extends TypeAdapter<java.sql.Time> {

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            return typeToken.getRawType() == java.sql.Time.class ? (TypeAdapter<T>) new SqlTimeAdapter() : null;
        }
    };

    /**
     * The pattern has no date fields, so a parsed value falls on 1 January 1970 in the default
     * time zone, and the marker text follows the default locale.
     */
    public final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

    @Override
    public java.sql.Time read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // consume the null token
            in.nextNull();
            return null;
        }
        String str = in.nextString();
        try {
            synchronized (this) {
                Date date = format.parse(str);
                return new java.sql.Time(date.getTime());
            }
        } catch (ParseException e) {
            // Text that does not match the pattern, such as a 24-hour "15:07:09" with no marker,
            // ends here with that text and its JSON path in the message.
            throw new JsonSyntaxException("Failed parsing '" + str + "' as SQL Time; at path " + in.getPreviousPath(), e);
        }
    }

    @Override
    public void write(JsonWriter out, java.sql.Time value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            String timeFormatAsString;
            synchronized (this) {
                timeFormatAsString = format.format(value);
            }
            out.value(timeFormatAsString);
        }
    }

}
