/*
 * Shows one purchasable Sku from the arguments as a card: its title, one row per capability,
 * purchase status, buttons and a price. All of it is filled in onViewCreated. Status and buttons
 * depend on whether the Sku is active; the already-bought button appears only for
 * subscription-type Skus. The price is hidden for owned Skus and is otherwise taken from the
 * synced server config, matched per known Sku. Clicks are handed to the host activity, which must
 * implement DialogHelper.ItemSelectListener, with 0 from the buy button and card, and 1 from the
 * already-bought button.
 */
package org.zaldeno.ebookpal.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.zaldeno.ebookpal.App;
import org.zaldeno.ebookpal.activity.SkuCapability;
import org.zaldeno.ebookpal.util.UserPrefs;
import org.zaldeno.evillage.R;
import org.zaldeno.hermes.json.model.SonConfig;
import org.zaldeno.hermes.json.model.SyncClient;
import org.zaldeno.hermes.util.PremiumSkus;
import org.zaldeno.utils.AppUtils;
import org.zaldeno.utils.DialogHelper;
import org.json.Sku;

public class InAppItemFragment extends BaseFragment{

    public InAppItemFragment() {
        super();
    }

    /**
     * A null sku is not stored, so getSkuItem returns null for such a fragment.
     */
    public static Fragment newInstance(final Sku sku){

        final Fragment fragment = new InAppItemFragment();

        Bundle args = new Bundle();
        if(sku != null) args.putSerializable("sku", sku);
        fragment.setArguments(args);

        return(fragment);
    }

    protected Sku getSkuItem(){
        return (Sku) getArguments().getSerializable("sku");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return(inflater.inflate(R.layout.inapp_item_fragment, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View btn = view.findViewById(R.id.btnStartPurchaseFlow);
        final View btnAlreadyBought = view.findViewById(R.id.btnAlreadyBought);
        final TextView txtStatus = (TextView) view.findViewById(R.id.purchasedStatus);
        final TextView name = (TextView) view.findViewById(R.id.name);
        final LinearLayout linPlaceHolder = (LinearLayout) view.findViewById(R.id.linPlaceHolder);
        final TextView price = (TextView) view.findViewById(R.id.price);
        final TextView txtActivationStatusTitle = (TextView) view.findViewById(R.id.textActivationStatusTitle);

        // Only the premium Sku gets an info icon on the price, and tapping it opens the
        // price-share dialog; other Skus clear any drawable.
        if(getSkuItem().getSku().equalsIgnoreCase(PremiumSkus.premiumSku.getSku())){
            price.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_info_outline_white, 0);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showPriceShare(getActivity());
                }
            });
        } else {
            price.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        final Sku sku = getSkuItem();
        name.setText(sku.getSkuTitle());

        // Removes any existing children so only the capability rows built below remain.
        linPlaceHolder.removeAllViews();

        for (SkuCapability c : sku.getSkuCapabilities()) {
            // Inflated with the placeholder as parent to get its layout params but not attached;
            // addView at the end of the loop attaches it.
            final View v = LayoutInflater.from(getActivity()).inflate(R.layout.row_inapp_capability, linPlaceHolder, false);
            final TextView textCapabilityTitle = (TextView) v.findViewById(R.id.textCapabilityTitle);
            final TextView textCapabilityDescription = (TextView) v.findViewById(R.id.textCapabilityDescription);
            final TextView textCapabilityValue = (TextView) v.findViewById(R.id.textCapabilityValue);
            final ImageView imgCapabilityValueIcon = (ImageView) v.findViewById(R.id.imgCapabilityValueIcon);
            textCapabilityTitle.setText(c.title);
            textCapabilityTitle.setTextColor(c.titleColor);


            // A valueIcon of 0 or less means no icon, and the icon view is removed from the
            // layout.
            if(c.valueIcon > 0){
                imgCapabilityValueIcon.setVisibility(View.VISIBLE);
                imgCapabilityValueIcon.setImageResource(c.valueIcon);
            } else {
                imgCapabilityValueIcon.setVisibility(View.GONE);
            }


            // show/hide value as per the available data
            if(c.value != null){
                textCapabilityValue.setVisibility(View.VISIBLE);
                textCapabilityValue.setText(c.value);
                // A capability that has a value also gets the weighted title typeface from
                // UserPrefs.
                textCapabilityTitle.setTypeface(UserPrefs.getTypefaceForWeight(true));
            } else {
                textCapabilityValue.setVisibility(View.GONE);
            }

            // titleColor is resolved here as a color resource, replacing the color set from it
            // above.
            textCapabilityTitle.setTextColor(getResources().getColor(c.titleColor));
            // A description of -1 hides the text; any other value is passed to setText as a string
            // resource id.
            if(c.description == -1){
                textCapabilityDescription.setVisibility(View.GONE);
            } else {
                textCapabilityDescription.setVisibility(View.VISIBLE);
                textCapabilityDescription.setText(c.description);
            }
            linPlaceHolder.addView(v);
        }

        // Invisible but still taking space; only a matching Sku branch below makes it visible
        // again.
        price.setVisibility(View.INVISIBLE);


        // An active Sku shows the purchased text and hides the buy button; otherwise the buy
        // button is shown and reports the Sku with 0 when clicked.
        if(PremiumSkus.isSkuActive(sku.getSku())){
            txtStatus.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);
            final String txt = getString(R.string.purchased_desc1) + "\n" + getString(R.string.purchased_desc2);
            txtStatus.setText(txt);
        } else {
            txtStatus.setVisibility(View.VISIBLE);
            final String txt = getString(R.string.nonpurchased_desc1);
            txtStatus.setText(txt);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(getActivity()!=null) ((DialogHelper.ItemSelectListener) getActivity()).onItemSelected(sku, null, 0);
                }
            });

            // Only subscription-type Skus get the already-bought button, which reports the Sku
            // with 1; for an active Sku this button keeps the visibility its layout gives it.
            if(PremiumSkus.getSkuType(sku.getSku()).equals("subs")){
                btnAlreadyBought.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity()!=null) ((DialogHelper.ItemSelectListener) getActivity()).onItemSelected(sku, null, 1);
                    }
                });
                btnAlreadyBought.setVisibility(View.VISIBLE);

            } else {
                btnAlreadyBought.setVisibility(View.GONE);
            }
        }

        if(PremiumSkus.isSkuActive(sku.getSku()))
            txtActivationStatusTitle.setVisibility(View.VISIBLE);
        else
            txtActivationStatusTitle.setVisibility(View.GONE);

        // Owned Skus show no price; otherwise the price comes from the server config, and nothing
        // is shown when the config or its price set is missing.
        if(PremiumSkus.isSkuOwned(sku)){
            price.setVisibility(View.GONE);
        } else {
            final SonConfig config = SyncClient.ConfigHolder.getConfig();

            if (config != null && config.getSonSkuPrices() != null) {

                // Each known Sku id is compared case-insensitively, and its price is formatted
                // with AppUtils.formatThousands and followed by the currency string from App.me.
                if (sku.getSku().equalsIgnoreCase(PremiumSkus.elementarySku.getSku())) {
                    price.setVisibility(View.VISIBLE);
                    price.setText(AppUtils.formatThousands(config.getSonSkuPrices().getSkuElementary()) + " " + App.me.getString(R.string.toman));
                } else if (sku.getSku().equalsIgnoreCase(PremiumSkus.intermediateSku.getSku())) {
                    price.setVisibility(View.VISIBLE);
                    price.setText(AppUtils.formatThousands(config.getSonSkuPrices().getSkuIntermediate()) + " " + App.me.getString(R.string.toman));
                } else if (sku.getSku().equalsIgnoreCase(PremiumSkus.advancedSku.getSku())) {
                    price.setVisibility(View.VISIBLE);
                    price.setText(AppUtils.formatThousands(config.getSonSkuPrices().getSkuAdvanced()) + " " + App.me.getString(R.string.toman));
                } else if (sku.getSku().equalsIgnoreCase(PremiumSkus.originalSku.getSku())) {
                    price.setVisibility(View.VISIBLE);
                    // The original Sku's price may be null in the config, which leaves the price
                    // text empty.
                    if (config.getSonSkuPrices().getSkuOriginal() != null) {
                        price.setText(AppUtils.formatThousands(config.getSonSkuPrices().getSkuOriginal()) + " " + App.me.getString(R.string.toman));
                    } else {
                        price.setText("");
                    }
                } else if (sku.getSku().equalsIgnoreCase(PremiumSkus.premiumSku.getSku())) {

                    price.setVisibility(View.VISIBLE);
                    final Integer off = config.getSonSkuPrices().getSkuPremiumOffPrice();
                    final Integer regular = config.getSonSkuPrices().getSkuPremium();

                    // Equal regular and discounted prices show a single amount; otherwise both are
                    // shown, and the strikethrough spans exactly the formatted regular price at
                    // the start. If that text is 7 characters long, the span covers indices 0 to
                    // 7.
                    if (regular.equals(off)) {
                        price.setText(AppUtils.formatThousands(regular) + " " + App.me.getString(R.string.toman));
                    } else {
                        SpannableString spanText = new SpannableString(AppUtils.formatThousands(regular) + "  " + AppUtils.formatThousands(off) + " " + App.me.getString(R.string.toman));
                        spanText.setSpan(new StrikethroughSpan(), 0, AppUtils.formatThousands(regular).length(), 0);
                        price.setText(spanText, TextView.BufferType.SPANNABLE);
                    }
                } else if (PremiumSkus.isAnnualSubSku(sku.getSku())) {
                    price.setVisibility(View.VISIBLE);
                    price.setText(AppUtils.formatThousands(PremiumSkus.getActivePremiumSku().getPriceToman()) + " " + App.me.getString(R.string.toman));
                }

            }
        }

        // An alpha of 00 makes the root background fully transparent.
        getView().findViewById(R.id.newRoot).setBackgroundColor(Color.parseColor("#00000000"));

        // Tapping the card itself starts a purchase only for Skus of type inapp; subscriptions go
        // through the buttons above.
        getView().findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity()!=null && PremiumSkus.getSkuType(sku.getSku()).equals("inapp")) ((DialogHelper.ItemSelectListener) getActivity()).onItemSelected(sku, null, 0);
            }
        });

    }
}
