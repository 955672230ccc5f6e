// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// keeps the GeoJSON last set and answers feature queries from it.
package com.mapbox.mapboxsdk.style.sources;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A source fed with GeoJSON: a feature collection, one feature or a bare geometry. Each set
 * replaces the whole content.
 */
public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    /** An empty source. */
    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        setGeoJson(features);
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        List<Feature> list = featureCollection.features();
        features = list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public void setGeoJson(Feature feature) {
        features = Collections.singletonList(feature);
    }

    /** A bare geometry is held as one feature without properties. */
    public void setGeoJson(Geometry geometry) {
        features = Collections.singletonList(Feature.fromGeometry(geometry));
    }

    /**
     * The features of the source for which the filter is true; all of them for a null filter.
     * Filters use the operators the app builds: literal, get, has, ==, case, match.
     */
    public List<Feature> querySourceFeatures(Expression filter) {
        List<Feature> result = new ArrayList<>();
        for (Feature feature : features) {
            if (filter == null || Boolean.TRUE.equals(evaluate(filter.toArray(), feature))) {
                result.add(feature);
            }
        }
        return result;
    }

    private static Object evaluate(Object node, Feature feature) {
        if (!(node instanceof Object[])) {
            return node;
        }
        Object[] expression = (Object[]) node;
        String operator = (String) expression[0];
        switch (operator) {
            case "literal":
                return expression[1];
            case "get":
                return valueOf(feature.getProperty((String) expression[1]));
            case "has":
                return feature.hasProperty((String) expression[1]);
            case "==":
                return same(evaluate(expression[1], feature), evaluate(expression[2], feature));
            case "case":
                for (int i = 1; i + 1 < expression.length; i += 2) {
                    if (Boolean.TRUE.equals(evaluate(expression[i], feature))) {
                        return evaluate(expression[i + 1], feature);
                    }
                }
                return evaluate(expression[expression.length - 1], feature);
            case "match":
                Object input = evaluate(expression[1], feature);
                for (int i = 2; i + 1 < expression.length; i += 2) {
                    if (same(input, evaluate(expression[i], feature))) {
                        return evaluate(expression[i + 1], feature);
                    }
                }
                return evaluate(expression[expression.length - 1], feature);
            default:
                // Colours and other constant expressions stand for themselves.
                return expression;
        }
    }

    private static Object valueOf(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return element == null || element.isJsonNull() ? null : element;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return primitive.getAsDouble();
        }
        return primitive.getAsString();
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
