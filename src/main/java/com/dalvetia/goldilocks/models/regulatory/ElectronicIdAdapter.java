/*
 * Gson adapter for the electronic-id flag: it reads a JSON boolean and writes nothing.
 */
package com.dalvetia.goldilocks.models.regulatory;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class ElectronicIdAdapter extends TypeAdapter<Boolean> {
    @Override
    public Boolean read(JsonReader in) throws IOException {
        // nextBoolean throws IllegalStateException when the next token is not true or false, for
        // example a quoted "true".
        return in.nextBoolean();
    }

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        // The value is never written.
    }
}
