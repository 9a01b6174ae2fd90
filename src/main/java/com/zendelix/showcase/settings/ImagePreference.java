/*
 * Adds a settings row with a title, a summary, an optional clickable icon and an optional logo.
 * The setters only store values. onBindViewHolder applies them each time the row is bound, and it
 * sets every view's state on both branches, so a recycled row keeps nothing from an earlier
 * binding.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.zendelix.gozo.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ImagePreference
    extends Preference
    implements View.OnClickListener
{
    public View.OnClickListener clickListener;
    /**
     * Zero means no logo resource; iconResId also defaults to zero, which hides the icon.
     */
    public int logoResId = 0;
    public int iconResId;
    /**
     * When non-null, it takes precedence over logoResId.
     */
    public String imageUrl;

    public ImagePreference(Context context)
    {
        super(context);
    }

    public ImagePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setClickListener(View.OnClickListener listener)
    {
        this.clickListener = listener;
    }

    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    public void setLogoResId(int logoResId)
    {
        this.logoResId = logoResId;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // The layout must have all four ids, because the calls below do not check for null.
        TextView title = (TextView) holder.itemView.findViewById(com.huawei.wearengine.R.id.title);
        ImageView logo = (ImageView) holder.itemView.findViewById(R.id.preference_logo);
        ImageView icon = (ImageView) holder.itemView.findViewById(R.id.image_icon);
        TextView summary = (TextView) holder.itemView.findViewById(R.id.summary);

        title.setText(getTitle());
        summary.setText(getSummary());

        // Only the icon forwards clicks to clickListener; the logo never gets a listener.
        if (iconResId != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconResId);
            icon.setOnClickListener(this);
        } else {
            icon.setVisibility(View.GONE);
            icon.setImageBitmap(null);
            icon.setOnClickListener(null);
        }

        // The choice goes in this order: URL, then resource, then hidden. For example, with
        // imageUrl set and logoResId non-zero, the URL image is loaded and the resource is
        // ignored.
        if (imageUrl != null) {
            logo.setVisibility(View.VISIBLE);
            // Loads asynchronously at low priority, keeping alpha with ARGB_8888 decoding, and
            // cross-fades the result into the logo.
            OAGlide
                .with(getContext())
                .load(OAImage.builder(imageUrl).alpha(true).max().build())
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(logo);
        } else if (logoResId != 0) {
            logo.setVisibility(View.VISIBLE);
            logo.setImageResource(logoResId);
        } else {
            logo.setVisibility(View.GONE);
            // Clearing the bitmap stops a recycled row from showing an earlier logo.
            logo.setImageBitmap(null);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
