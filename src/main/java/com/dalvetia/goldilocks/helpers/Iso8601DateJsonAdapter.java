/*
 * A Gson adapter that writes Date values as ISO 8601 strings and reads them back, using Gson's
 * ISO8601Utils. The raw interface methods only forward to the typed ones: serialize casts its
 * source to Date, and deserialize parses the element's string.
 */
package com.dalvetia.goldilocks.helpers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

public class Iso8601DateJsonAdapter implements JsonDeserializer, JsonSerializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
        return deserializeDate(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // A source that is not a Date fails here with a ClassCastException.
        return serializeDate((Date) src, typeOfSrc, context);
    }

    public JsonElement serializeDate(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // format(Date) writes UTC without milliseconds, so a round trip loses sub-second
        // precision.
        return new JsonPrimitive(ISO8601Utils.format(src));
    }


    public Date deserializeDate(JsonElement json, Type typeOfT,JsonDeserializationContext context)
        throws JsonParseException
    {

        try {
            // A string that cannot be parsed throws a JsonParseException. A
            // non-primitive element fails in getAsString.
            return ISO8601Utils.parse(json.getAsString(), new ParsePosition(0));
        } catch (ParseException e) {
            // Wrapping turns the checked ParseException into Gson's unchecked JsonParseException,
            // which is the exception type deserialize declares.
            throw new JsonParseException(e);
        }

    }
}
