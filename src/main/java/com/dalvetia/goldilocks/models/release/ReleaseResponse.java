/*
 * Gson target for a release listing; the data array becomes assets, which stays empty when the key
 * is absent.
 */
package com.dalvetia.goldilocks.models.release;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ReleaseResponse {
	@SerializedName("data")
	private List<ReleaseAsset> assets = new ArrayList<>();

    public List<ReleaseAsset> getAssets() {
        return assets;
    }
}
