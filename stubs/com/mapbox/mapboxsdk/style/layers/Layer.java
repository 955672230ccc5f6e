// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// a layer keeps its source, its properties and its filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;
import java.util.Map;

/**
 * A style layer drawing the features of one source.
 */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();
    private Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    /** Sets the properties; each replaces an earlier value of the same name. */
    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    /** Only features for which the filter is true are drawn. */
    public void setFilter(Expression filter) {
        this.filter = filter;
    }

    public Expression getFilter() {
        return filter;
    }
}
