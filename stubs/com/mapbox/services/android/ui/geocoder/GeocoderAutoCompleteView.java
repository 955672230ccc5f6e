// Stand-in for mapbox-android-ui's GeocoderAutoCompleteView (not served). Written from the app's
// calls: a text field that asks Mapbox geocoding (the served mapbox-java-services) for places as
// the user types, lists them, and reports the one picked.
package com.mapbox.services.android.ui.geocoder;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.mapbox.services.api.geocoding.v5.MapboxGeocoding;
import com.mapbox.services.api.geocoding.v5.models.CarmenFeature;
import com.mapbox.services.api.geocoding.v5.models.GeocodingResponse;
import com.mapbox.services.commons.models.Position;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Autocompleting place search field.
 */
public class GeocoderAutoCompleteView extends AppCompatAutoCompleteTextView {

    /** Receives the place the user picked from the suggestions. */
    public interface OnFeatureListener {
        void onFeatureClick(CarmenFeature feature);
    }

    private final List<CarmenFeature> suggestions = new ArrayList<>();
    private String accessToken;
    private String baseUrl;
    private String language;
    private Position proximity;
    private OnFeatureListener featureListener;
    private MapboxGeocoding pendingCall;
    // Set while the text is replaced by a picked suggestion, so that does not start a new search.
    private boolean settingPickedText;

    public GeocoderAutoCompleteView(Context context) {
        super(context);
        init();
    }

    public GeocoderAutoCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Where the geocoding requests go; the Mapbox API when never set. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /** Suggestions are biased toward this position. */
    public void setProximity(Position proximity) {
        this.proximity = proximity;
    }

    public void setOnFeatureListener(OnFeatureListener listener) {
        this.featureListener = listener;
    }

    /** Cancels the suggestion request in flight, if any. */
    public void cancelApiCall() {
        if (pendingCall != null) {
            pendingCall.cancelCall();
            pendingCall = null;
        }
    }

    private void init() {
        setThreshold(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingPickedText) {
                    requestSuggestions(s.toString());
                }
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            // The list shown may be filtered, so the pick is matched by its place name.
            Object name = parent.getItemAtPosition(position);
            CarmenFeature feature = null;
            for (CarmenFeature candidate : suggestions) {
                if (candidate.getPlaceName().equals(name)) {
                    feature = candidate;
                    break;
                }
            }
            if (feature == null) {
                return;
            }
            settingPickedText = true;
            setText(feature.getPlaceName());
            settingPickedText = false;
            if (featureListener != null) {
                featureListener.onFeatureClick(feature);
            }
        });
    }

    private void requestSuggestions(String query) {
        cancelApiCall();
        // Semicolons separate batch queries in the geocoding API, so they are not sent.
        String text = query.replace(";", "").trim();
        if (text.isEmpty() || accessToken == null) {
            return;
        }
        MapboxGeocoding.Builder<?> builder = new MapboxGeocoding.Builder<>()
                .setAccessToken(accessToken)
                .setLocation(text)
                .setAutocomplete(true);
        if (proximity != null) {
            builder.setProximity(proximity);
        }
        if (language != null) {
            builder.setLanguage(language);
        }
        if (baseUrl != null) {
            builder.setBaseUrl(baseUrl);
        }
        MapboxGeocoding call = builder.build();
        pendingCall = call;
        call.enqueueCall(new Callback<GeocodingResponse>() {
            @Override
            public void onResponse(Call<GeocodingResponse> c, Response<GeocodingResponse> response) {
                if (call != pendingCall || !response.isSuccessful() || response.body() == null) {
                    return;
                }
                // Retrofit may answer on its own thread (it does off Android); the list is a view's.
                List<CarmenFeature> features = response.body().getFeatures();
                post(() -> showSuggestions(features));
            }

            @Override
            public void onFailure(Call<GeocodingResponse> c, Throwable t) {
            }
        });
    }

    private void showSuggestions(List<CarmenFeature> features) {
        suggestions.clear();
        List<String> names = new ArrayList<>();
        for (CarmenFeature feature : features) {
            suggestions.add(feature);
            names.add(feature.getPlaceName());
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, names));
        if (!names.isEmpty() && hasFocus()) {
            showDropDown();
        }
    }
}
