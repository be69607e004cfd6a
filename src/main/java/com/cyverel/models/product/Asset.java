/*
 * Abstract base for image, video or layout assets; each subclass must report its asset type and a
 * path.
 */
package com.cyverel.models.product;

import com.cyverel.models.BaseModel;

public abstract class Asset extends BaseModel {
    public enum AssetType {
        IMAGE, VIDEO, LAYOUT
    }

    protected Asset.AssetType assetType;

    public abstract Asset.AssetType getAssetType();

    public abstract String getPath();
}
