/*
 * Holds one store product, immutable once built, and derives the capability rows of its purchase
 * card from the id suffix. The price is only set through the four-argument constructor.
 */
package org.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.zaldeno.ebookpal.activity.SkuCapability;

/**
 * A product of the store: its id, title, description and, for the annual subscriptions, the price
 * in Toman. The capability rows shown on its purchase card follow from the id.
 */
public class Sku implements Serializable {
    private final String sku;
    private final String skuTitle;
    private final String skuDescription;
    private final Integer priceToman;

    public Sku(String sku, String skuTitle, String skuDescription) {
        // The three-argument form leaves the price null.
        this(sku, skuTitle, skuDescription, null);
    }

    public Sku(String sku, String skuTitle, String skuDescription, Integer priceToman) {
        this.sku = sku;
        this.skuTitle = skuTitle;
        this.skuDescription = skuDescription;
        this.priceToman = priceToman;
    }

    public String getSku() {
        return sku;
    }

    public String getSkuTitle() {
        return skuTitle;
    }

    public Integer getPriceToman() {
        return priceToman;
    }

    public List<SkuCapability> getSkuCapabilities() {
        // A new list is built on each call, so callers may change it freely.
        List<SkuCapability> list = new ArrayList<>();
        // Only the id's ending is matched, whatever precedes the dot. For example,
        // "x.y.sku_intermediate" gets two rows.
        if (sku.endsWith(".sku_elementary")) {
            list.add(SkuCapability.capabilityElementaryBooks);
            list.add(SkuCapability.capabilityElementaryConversations);
        } else if (sku.endsWith(".sku_intermediate")) {
            list.add(SkuCapability.capabilityIntermediateBooks);
            list.add(SkuCapability.capabilityIntermediateConversations);
        } else if (sku.endsWith(".sku_advanced")) {
            list.add(SkuCapability.capabilityAdvancedBooks);
            list.add(SkuCapability.capabilityAdvancedConversations);
        } else if (sku.endsWith(".sku_original")) {
            // The original tier gets a single row, with no conversations row.
            list.add(SkuCapability.capabilityOriginalBooks);
        } else {
            // the premium sku and the annual subscriptions open everything
            list.add(SkuCapability.capabilityAllBooks);
            // Any id without one of the four suffixes lands here, including ids this method does
            // not name.
            list.add(SkuCapability.capabilityAllGrammars);
            list.add(SkuCapability.capabilityStream);
            list.add(SkuCapability.capabilityLeitner);
            list.add(SkuCapability.capabilityAnkiHighlighting);
            list.add(SkuCapability.capabilityUploadOnServer);
            list.add(SkuCapability.capabilityAskAnyQuestion);
            list.add(SkuCapability.capabilityRemoveAds);
        }
        return list;
    }
}
