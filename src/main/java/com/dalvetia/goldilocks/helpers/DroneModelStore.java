package com.dalvetia.goldilocks.helpers;

import android.content.SharedPreferences;

import com.dalvetia.goldilocks.models.session.PartCatalog;
import com.dalvetia.goldilocks.models.session.PartNumber;
import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.saf.SafRepository;

import java.util.List;

public final class DroneModelStore {
    private final SharedPreferences preferences;
    private final SafRepository partStore;

    public DroneModelStore(SharedPreferences preferences, SafRepository partStore) {
        this.preferences = preferences;
        this.partStore = partStore;
    }

    /**
     * Return the most recently selected drone model. Without a saved one, the model
     * shared by all stored documents is returned, or the default one if they differ or none exist.
     */
    public PartCatalog getLastDroneModel() {
        // "unknown" marks that no model was ever saved.
        String key = preferences.getString("pref_key_last_drone_model_selected", "unknown");
        if (key.equals("unknown")) {
            List<SafDocument> saf = partStore.loadAll();
            if (saf.isEmpty())
                return PartCatalog.getDefaultPart();

            String part = null;
            // Infers a model only when every stored document has the same part number. The first
            // mismatch falls back to the default.
            for (SafDocument e : saf) {
                if (part == null || part.equals(e.getPartNumber()))
                    part = e.getPartNumber();
                else
                    return PartCatalog.getDefaultPart();
            }

            return PartCatalog.findPartByNumber(PartNumber.fromPartNumber(part));
        }

        return PartCatalog.findPartByNumber(PartNumber.fromPartNumber(key));
    }

    /**
     * Store the part number of the most recently used drone model, restored by getLastDroneModel.
     * @param model The drone model.
     */
    public void saveLastDroneModel(PartCatalog model) {
        // apply() writes asynchronously, but the new value is readable from these preferences at
        // once.
        preferences.edit()
                .putString("pref_key_last_drone_model_selected", model.getPartNumber().getPartNumber())
                .apply();
    }
}
