/*
 * Read-only view of an asset through its code, name and issuer.
 */
package com.synebex.stellarwallet.models;

public interface SessionAsset {
    String getAssetCode();
    String getAssetName();
    String getAssetIssuer();
}
