/*
 * Serializable value object for one displayable capability. It holds a title string resource plus
 * an optional title colour, description, value text and value icon. Shared static instances serve
 * as templates, and the chaining setters customise any instance in place. copy() makes a fresh
 * instance carrying title, value, description and icon, while titleColor falls back to the
 * constructor default. Equality depends only on the title resource.
 */
package org.zaldeno.ebookpal.activity;

import java.io.Serializable;

import org.zaldeno.evillage.R;

public class  SkuCapability implements Serializable {
    /**
     * These statics are public, non-final and mutable, so calling a setter on one changes it for
     * every user. copy() gives an instance that can be changed on its own.
     */
    public static SkuCapability capabilityAnkiHighlighting =

            new SkuCapability(R.string.capability_anki_highlighting) ;
    public static SkuCapability capabilityRemoveAds =

            new SkuCapability(R.string.capability_remove_ads);
    public static SkuCapability capabilityAllBooks =

            new SkuCapability(R.string.all_books);
    public static SkuCapability capabilityAllGrammars =

            new SkuCapability(R.string.all_grammars);
    public static SkuCapability capabilityAdvancedBooks =


            new SkuCapability(R.string.capability_advanced_books);
    public static SkuCapability capabilityAdvancedConversations =


            new SkuCapability(R.string.capability_advanced_conversations);
    public static SkuCapability capabilityIntermediateBooks =


            new SkuCapability(R.string.capability_intermediate_books);
    public static SkuCapability capabilityIntermediateConversations =


            new SkuCapability(R.string.capability_intermediate_conversations);
    public static SkuCapability capabilityElementaryBooks =


            new SkuCapability( R.string.capability_elementary_books);
    public static SkuCapability capabilityElementaryConversations =

            new SkuCapability( R.string.capability_elementary_conversations);
    public static SkuCapability capabilityOriginalBooks =


            new SkuCapability( R.string.capability_original_books);
    public static SkuCapability capabilityLeitner =

            new SkuCapability( R.string.capability_leitner );
    public static SkuCapability capabilityStream =

            new SkuCapability(R.string.capability_stream);
    public static SkuCapability capabilityUploadOnServer =

            new SkuCapability( R.string.capability_upload_on_server);
    public static SkuCapability capabilityAskAnyQuestion =

            new SkuCapability( R.string.capability_ask_any_question);
    /**
     * A string resource id, and the only field equals compares.
     */
    public int title;


    public int titleColor;
    public int description;
    public String value;
    public int valueIcon;

    public SkuCapability(int title){
        this.titleColor = R.color.text_color_second;
        // Until a setter runs, description is -1 as a no-description marker, value is null and
        // valueIcon is 0.
        this.description = -1;
        this.title = title;
    }
    /**
     * titleColor is not copied, so a copy always starts with text_color_second even when the
     * source had another colour.
     */
    public SkuCapability copy() {
        return new SkuCapability(title)
                .setValue(value)
                .setDescription(description)
                .setValueIcon(valueIcon);
    }

    @Override
    public boolean equals(Object o) {
        // Two capabilities with the same title are equal even when their value, icon or colours
        // differ.
        return o instanceof SkuCapability && ((SkuCapability) o).title == title;
    }

    /**
     * Each setter mutates this instance and returns it so calls can be chained.
     */
    public SkuCapability setDescription(int description) {
        this.description = description;
        return this;
    }
    public SkuCapability setTitleColor(int colorId) {
        this.titleColor = colorId;
        return this;
    }
    public SkuCapability setValue(String value) {
        this.value = value;
        return this;
    }
    public SkuCapability setValueIcon(int valueIcon) {
        this.valueIcon = valueIcon;
        return this;
    }
}
