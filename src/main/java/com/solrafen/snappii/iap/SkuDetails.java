package com.solrafen.snappii.iap;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product offered on Play, read from its details JSON: its id and its price as Play formats it.
 */
public class SkuDetails implements Parcelable {

    private final String itemType;
    private final String json;
    private final String sku;
    private final String price;

    /** Throws when the JSON can't be read. */
    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        // The raw JSON is kept so the object can be written to a parcel and rebuilt from it.
        this.json = json;
        JSONObject object = new JSONObject(json);
        // A missing productId throws; a missing price becomes an empty string.
        sku = object.getString("productId");
        price = object.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the item type and the JSON are written; sku and price are parsed again when the
        // parcel is read.
        dest.writeString(itemType);
        dest.writeString(json);
    }

    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel source) {
            try {
                // Reads in writeToParcel's order: item type first, then the JSON.
                return new SkuDetails(source.readString(), source.readString());
            } catch (JSONException e) {
                // Only JSON that was read once is written to a parcel.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
