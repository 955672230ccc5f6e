// Stand-in for the Mapbox Maps SDK (not served: a native renderer). Written from the app's calls:
// holds the sources, layers and images of a loaded style by id.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A loaded map style. Layers keep the order they were added in, later ones drawn on top. Ids are
 * unique per kind: adding a second source or layer under a taken id fails, as on a device.
 */
public class Style {
    private final String uri;
    private final Map<String, Source> sources = new HashMap<>();
    private final LinkedHashMap<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();

    /** Receives the style once it is loaded. */
    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    Style(String uri) {
        this.uri = uri;
    }

    /** The URI the style was loaded from. */
    public String getUri() {
        return uri;
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new IllegalStateException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    /** Adds the layer on top of all layers added before. */
    public void addLayer(Layer layer) {
        if (layers.containsKey(layer.getId())) {
            throw new IllegalStateException("Layer " + layer.getId() + " already exists");
        }
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    /** Returns whether a layer with that id was there. */
    public boolean removeLayer(String id) {
        return layers.remove(id) != null;
    }

    /** Adds or replaces the image under the name. */
    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    /** Adds or replaces the image under the name, drawn from the drawable at its own size. */
    public void addImage(String name, Drawable drawable) {
        addImage(name, toBitmap(drawable));
    }

    public Bitmap getImage(String name) {
        return images.get(name);
    }

    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
