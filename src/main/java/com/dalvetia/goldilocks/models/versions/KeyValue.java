/*
 * Immutable pair of a string key and a string value, both fixed at construction.
 */
package com.dalvetia.goldilocks.models.versions;

public class KeyValue {

    private final String key;
    private final String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
