/*
 * Binds the map style, base map and layer rows. It shows a title, an optional pro icon label, a
 * price label for paid products, a selection border and a help icon. bindItem branches first on
 * whether the row is enabled and selected by the adapter. Inside each branch it then switches on
 * proFeature 0, 1 or 2, or else on the pay feature. For paid products the price is fetched from
 * the BillingViewModel and written into proInfoLabel later through a callback. bindCommon applies
 * the alpha and wires help clicks that open a help action through Navigator.
 */
package app.maplayers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;

import app.action2.ActionRequest;
import app.adapters.ItemBinder;
import androidx.core.content.ContextCompat;
import app.display.DimensionUtils;
import app.menu.Navigator;
import app.support.BillingViewModel;
import app.support.SubscriptionProduct;
import dialog.BaseDialogFragment;
import app.extensions.LiveDataExtensionsKt;

/**
 * Shared binder for map style rows. bindItem picks the border, the title colour and the pro or
 * price label; bindCommon sets the enabled state, the alpha and the help icon.
 */
public abstract class MapStyleViewHolder extends ItemBinder<MapListItem> {

    public final TextView titleView;
    public final TextView proInfoLabel;
    public final TextView helpInfoLabel;
    public final ImageView borderView;
    /**
     * Provides the lifecycle owner and context for price requests and is the host passed to
     * Navigator for help.
     */
    public final BaseDialogFragment fragment;
    public final BillingViewModel availabilityProvider;

    public MapStyleViewHolder(int layout, Context context, GlideRequests glide,
            ViewGroup parent, BaseDialogFragment fragment, BillingViewModel availabilityProvider) {
        super(layout, context, glide, parent);
        this.titleView = getBinding().findView(com.huawei.wearengine.R.id.title);
        this.proInfoLabel = getBinding().findView(R.id.pro_info_label);
        this.helpInfoLabel = getBinding().findView(R.id.help_info_label);
        this.borderView = getBinding().findView(R.id.border_imageview);
        this.fragment = fragment;
        this.availabilityProvider = availabilityProvider;
    }

    @Override
    public void bindItem(MapListItem item, boolean isSelected) {

        // The title takes precedence over captionResId here, the reverse of HeaderViewHolder. With
        // neither set, the title row is hidden.
        if (item.hasTitle()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(item.getTitle());
            titleView.setAlpha(item.isSelected() ? 1.0f : 0.3f);
        } else if (item.hasCaptionResId()) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(item.getCaptionResId());
            titleView.setAlpha(item.isSelected() ? 1.0f : 0.3f);
        } else {
            titleView.setVisibility(View.GONE);
        }

        // The highlighted look requires the row to be enabled as well as selected by the adapter;
        // a disabled row always takes the plain branch.
        if (item.isEnabled() && isSelected) {
            borderView.setBackgroundResource(R.drawable.map_selection_border);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));
            // For proFeature 0, 1 and 2 the title view is hidden and proInfoLabel shows the title
            // followed by an icon.
            if (item.getProFeature() == 0) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_user_blue);
                // Icons are sized to a 16dp square so they sit inline with the label text.
                drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                // The trailing space is a placeholder for the icon. For "Topo" the string is "Topo
                // " and the ImageSpan covers index 4 to 5, replacing the space with the drawable.
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
            } else if (item.getProFeature() == 1) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                if (item.isSelected()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                } else {
                    // An item the adapter highlights but that is not itself selected loses the
                    // border and gets black text, so it looks unselected apart from the title
                    // colour set above.
                    borderView.setBackgroundResource(0);
                    proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            } else if (item.getProFeature() == 2) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_icon_font_icon_blue));
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                if (item.isSelected()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_blue);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                } else {
                    borderView.setBackgroundResource(0);
                    proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_plus_black_24dp);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            } else if (item.getPayFeature() != null) {
                SubscriptionProduct product = SubscriptionProduct.fromName(item.getPayFeature().getName());
                proInfoLabel.setVisibility(View.GONE);
                // An unknown product name leaves the label hidden, with no request made.
                if (product != null) {
                    proInfoLabel.setAllCaps(false);
                    proInfoLabel.setTextSize(14f);
                    proInfoLabel.setText("");
                    proInfoLabel.setTextColor(ContextCompat.getColor(proInfoLabel.getContext(), R.color.oa_white));
                    proInfoLabel.setBackgroundResource(R.drawable.blue_button);
                    // Prices are requested only for items not yet selected.
                    if (!item.isSelected()) {
                        LifecycleOwner lifecycleOwner = fragment.getLifecycleOwner();
                        Context context = fragment.getContext();
                        // With no context the product's SKU id and type cannot be read, so no
                        // price is requested.
                        if (context != null) {
                            LiveDataExtensionsKt.observeOnce(availabilityProvider.loadSku(product.getSkuId(context), product.getSkuType(context), null), lifecycleOwner,
                                    this::onProLabelAvailable);
                        }
                    }
                }
            } else {
                proInfoLabel.setVisibility(View.GONE);
            }
        } else {
            // The plain branch clears the border and uses black title text. It repeats the pro
            // levels with black icons instead of blue ones.
            borderView.setBackgroundResource(0);
            titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
            if (item.getProFeature() == 0) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_user_alt);
                drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
            } else if (item.getProFeature() == 1) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                if (item.isSelected()) {
                    // A selected but not highlighted item shows the black checked icon.
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                } else {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_24dp);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            } else if (item.getProFeature() == 2) {
                proInfoLabel.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.GONE);
                SpannableString spannableString = new SpannableString(item.getTitle() + " ");
                proInfoLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_black));
                if (item.isSelected()) {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_checked_black);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                } else {
                    Drawable drawable = getContext().getResources().getDrawable(R.drawable.ic_pro_plus_black_24dp);
                    drawable.setBounds(0, 0, DimensionUtils.dpToPixelSize(getContext(), 16.0f), DimensionUtils.dpToPixelSize(getContext(), 16.0f));
                    spannableString.setSpan(new ImageSpan(drawable), spannableString.length() - 1, spannableString.length(), 0);
                    proInfoLabel.setText(spannableString, TextView.BufferType.SPANNABLE);
                }
            } else if (item.getPayFeature() != null) {
                SubscriptionProduct product = SubscriptionProduct.fromName(item.getPayFeature().getName());
                // Hidden first so a recycled holder does not show an old label while the price
                // loads.
                proInfoLabel.setVisibility(View.GONE);
                if (product != null) {
                    proInfoLabel.setAllCaps(false);
                    proInfoLabel.setTextSize(14f);
                    proInfoLabel.setText("");
                    proInfoLabel.setTextColor(ContextCompat.getColor(proInfoLabel.getContext(), R.color.oa_white));
                    proInfoLabel.setBackgroundResource(R.drawable.blue_button);
                    if (!item.isSelected()) {
                        LifecycleOwner lifecycleOwner = fragment.getLifecycleOwner();
                        Context context = fragment.getContext();
                        if (context != null) {
                            LiveDataExtensionsKt.observeOnce(availabilityProvider.loadSku(product.getSkuId(context), product.getSkuType(context), null), lifecycleOwner,
                                    this::onProLabelAvailableDark);
                        }
                    }
                }
            } else {
                proInfoLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs alongside bindItem for every row and sets the enabled flag on the whole row view.
     */
    public void bindCommon(MapListItem item) {
        getBinding().getView().setEnabled(item.isEnabled());
        final float alpha = alphaFor(item);

        titleView.setAlpha(alpha);

        proInfoLabel.setAlpha(alpha);

        if (item.getHelpKey() != null) {
            helpInfoLabel.setVisibility(View.VISIBLE);
            helpInfoLabel.setOnClickListener((View v) -> onInfoClicked(item, v));
            // Reads whatever titleView currently shows, so the description reflects the title text
            // bound into this holder most recently.
            helpInfoLabel.setContentDescription(titleView.getText() + " " + getString(R.string.information));
        } else {
            // INVISIBLE rather than GONE, so rows without help keep the same width and stay
            // aligned.
            helpInfoLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only a row that is both enabled and selected is fully opaque. For example, a disabled
     * selected row gets 0.3.
     */
    public float alphaFor(MapListItem item) {
        return (item.isEnabled() && item.isSelected()) ? 1f : 0.3f;
    }

    /**
     * The price is written only when the SKU exists, has a final price and is AVAILABLE; in every
     * other case the label stays hidden from the earlier bind.
     */
    public final void onProLabelAvailable(BillingViewModel.BillingSku billingSku) {
        if (billingSku != null && billingSku.getFinalPrice() != null
                && billingSku.getAvailability() == BillingViewModel.SkuAvailability.AVAILABLE) {
            proInfoLabel.setVisibility(View.VISIBLE);
            proInfoLabel.setText(billingSku.getFinalPrice());
        }
    }

    /**
     * Has the same body as onProLabelAvailable and is the callback used from the plain branch.
     */
    public final void onProLabelAvailableDark(BillingViewModel.BillingSku billingSku) {
        if (billingSku != null && billingSku.getFinalPrice() != null
                && billingSku.getAvailability() == BillingViewModel.SkuAvailability.AVAILABLE) {
            proInfoLabel.setVisibility(View.VISIBLE);
            proInfoLabel.setText(billingSku.getFinalPrice());
        }
    }

    public final void onInfoClicked(MapListItem mapItem, View view) {
        // Opens the help entry named by the row's help key; the clicked view is not used.
        Navigator.open(fragment, new ActionRequest.Config(mapItem.getHelpKey()));
    }

}
