/*
 * Shows the author and source of a detailed ooi as a vertical block inflated from a layout
 * resource. The block starts hidden, and bind makes it visible only when the ooi's meta carries a
 * source. bind then fills the author row (trimmed name and a circular avatar loaded through Glide)
 * and the source row (name, logo and label badges), hiding whatever cannot be shown. Taps on
 * either row reach the listener given to setDetailsListener as OPEN_AUTHOR or OPEN_SOURCE.
 * getSharedElements relies on the transition names that bind assigns to the two images. The
 * setShow setters can hide parts after init, and bind never turns those parts back on.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import app.action2.DetailCallback;
import app.action2.OoiAction;
import app.avalanche.ui.OoiDetailedView;
import app.ui.fragments.TextViewHelper;
import app.units.format.FormatterFactory;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import transitions.ImageUrls;

import androidx.core.view.ViewCompat;

/**
 * Displays several infos about a ooi.
 */
public class MetaView extends LinearLayout implements OoiDetailedView, ImageUrls.SharedElementProvider {
    /**
     * Receives OPEN_AUTHOR and OPEN_SOURCE from row taps; while it is null, taps do nothing.
     */
    @Nullable
    public DetailCallback listener;

    /**
     * Rows that bind hides when their data is missing, and on which it sets click listeners only
     * when the matching action is available.
     */
    public ViewGroup authorLayout;
    public ViewGroup sourceLayout;

    public ImageView authorImage;
    public ImageView sourceImage;

    public TextView authorText;
    public TextView sourceText;
    public TextView legalText;

    /**
     * Each divider is hidden together with its row: the top one with the author row, the bottom
     * one with the source row.
     */
    public View dividerTop;
    public View dividerBottom;

    /**
     * bind only sets these to VISIBLE, and only when the source has a logo and the matching label;
     * otherwise they keep their layout state or are hidden with the logo.
     */
    public ImageView verifiedBadge;
    public ImageView explorersBadge;

    public MetaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Initializes all views.
     */
    private void initViews(Context context, AttributeSet attrs) {
        // inflate attaches the layout's children to this view, which is why the findViewById calls
        // below can find them.
        inflate(context, R.layout.ooi_details_module_meta, this);
        setOrientation(VERTICAL);

        authorLayout = findViewById(R.id.layout_author);

        authorImage = findViewById(R.id.image_author);
        authorText = findViewById(R.id.text_author);

        sourceLayout = findViewById(R.id.layout_source);
        sourceImage = findViewById(R.id.image_source);
        sourceText = findViewById(R.id.text_source);

        dividerTop = findViewById(R.id.divider_top);
        dividerBottom = findViewById(R.id.divider_bottom);

        verifiedBadge = findViewById(R.id.verified_badge);
        explorersBadge = findViewById(R.id.explorers_choice_badge);

        legalText = findViewById(R.id.text_legal);

        // Stays hidden until bind finds a source; in the layout editor it stays visible so the
        // inflated layout can be previewed.
        if (!isInEditMode()) {
            setVisibility(GONE);
        }
    }

    /**
     * Notifies the listener to open the author details.
     */
    private void onAuthorClicked(@NonNull View view) {
        if (listener != null) {
            listener.onResult(OoiAction.OPEN_AUTHOR);
        }
    }

    /**
     * Notifies the listener to open the source details.
     */
    public final void onSourceClicked(@NonNull View view) {
        if (listener != null) {
            listener.onResult(OoiAction.OPEN_SOURCE);
        }
    }

    @NonNull
    @Override
    public List<Pair<View, String>> getSharedElements(Object... args) {
        // Names are null until bind sets them, so before bind or for a hidden author the list is
        // shorter. With both names set, it holds two pairs, author image first.
        String authorTransition = ViewCompat.getTransitionName(authorImage);
        String sourceTransition = ViewCompat.getTransitionName(sourceImage);

        List<Pair<View, String>> result = new ArrayList<>();

        if (authorTransition != null) {
            result.add(new Pair<>(authorImage, authorTransition));
        }

        if (sourceTransition != null) {
            result.add(new Pair<>(sourceImage, sourceTransition));
        }

        return result;
    }

    @Override
    public void setDetailsListener(DetailCallback listener) {
        this.listener = listener;
    }

    @Override
    public void bind(OAX oaxSdk, GlideRequests glide, FormatterFactory formatterFactory, OoiDetailed ooiDetailed) {
        // Filter some ooi types that should not show the meta view
        if (ooiDetailed.getType() == OoiType.ORGANIZATION ||
            ooiDetailed.getType() == OoiType.KNOWLEDGE_PAGE ||
            ooiDetailed.getType() == OoiType.ACCESSIBILITY_REPORT ||
            ooiDetailed.getType() == OoiType.CHALLENGE) {
            return;
        }

        // Do not show source and author for local baskets
        if (ooiDetailed.getType() == OoiType.BASKET
                && BasketsRepository.BasketId.allLocalIds().contains(ooiDetailed.getId())) {
            return;
        }

        Author author = ooiDetailed.getMeta() != null ? ooiDetailed.getMeta().getAuthor() : null;
        Source source = ooiDetailed.getMeta() != null ? ooiDetailed.getMeta().getSource() : null;

        // Only the source decides whether the whole block shows; an ooi with an author but no
        // source stays hidden.
        if (source == null) {
            setVisibility(GONE);
            return;
        } else {
            setVisibility(VISIBLE);
        }

        if (OoiAction.OPEN_AUTHOR.isAvailable(getContext(), ooiDetailed)) {
            authorLayout.setOnClickListener(this::onAuthorClicked);
        }

        if (OoiAction.OPEN_SOURCE.isAvailable(getContext(), ooiDetailed)) {
            sourceLayout.setOnClickListener(this::onSourceClicked);
        }

        // The author row needs a named author and a type other than custom page, landing page or
        // product; otherwise the row and the top divider are hidden.
        if (author != null && author.getName() != null &&
                ooiDetailed.getType() != OoiType.CUSTOM_PAGE && ooiDetailed.getType() != OoiType.LANDING_PAGE && ooiDetailed.getType() != OoiType.PRODUCT) {
            TextViewHelper.setTrimmedTextOrHide(authorText, author.getName());
            authorImage.setVisibility(VISIBLE);

            // Falling back to the fixed key "user_default" gives the avatar a transition name even
            // without a profile image.
            String profileTransitionName = ImageUrls.transitionName(null, (author.getProfileImageId() != null) ? author.getProfileImageId() : "user_default");
            ViewCompat.setTransitionName(authorImage, profileTransitionName);

            RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
            // If the author's id is found by either the blockers or the blocking repository, the
            // builder gets null instead of the profile image id, so no avatar from that id is
            // requested.
            boolean isBlocked = repositoryManager.getSocialBlockers()
                    .isBlocker(IdObject.builder().id(author.getId()).build());

            OAImage authorAvatar = OAImage.builder(!repositoryManager.getSocialBlocking()
                    .isBlocking(IdObject.builder().id(author.getId()).build()) && !isBlocked ? author.getProfileImageId() : null)
                    .smallSquare()
                    .build();

            // The default profile drawable shows while loading and on failure; low priority lets
            // other requests go first.
            glide
                    .load(authorAvatar)
                    .priority(Priority.LOW)
                    .placeholder(R.drawable.user_profile_image_default)
                    .error(R.drawable.user_profile_image_default)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .circleCrop()
                    .into(authorImage);
        } else {
            authorLayout.setVisibility(GONE);
            dividerTop.setVisibility(GONE);
        }

        if (source.getName() != null) {
            TextViewHelper.setTrimmedTextOrHide(sourceText, source.getName());

            // A source with a name but no logo keeps its name row and hides the image and both
            // badges.
            String logoId = source.getLogo() != null ? source.getLogo().getId() : null;
            if (logoId != null) {
                sourceImage.setVisibility(VISIBLE);

                String logoTransitionName = ImageUrls.transitionName(null, logoId);
                ViewCompat.setTransitionName(sourceImage, logoTransitionName);

                // On Android Q and later in dark mode, force dark is turned off for the logo and a
                // white background is set behind it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ViewLayoutUtils.isDarkMode(getContext())) {
                    sourceImage.setForceDarkAllowed(false);
                    sourceImage.setBackgroundColor(getContext().getColor(R.color.oa_white));
                }

                OAImage logo = OAImage.builder(logoId)
                        .alpha(true)
                        .icon()
                        .build();

                glide
                        .load(logo)
                        .priority(Priority.LOW)
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(sourceImage);

                if (source.hasLabel(Label.VERIFIED)) {
                    verifiedBadge.setVisibility(VISIBLE);
                }

                if (source.hasLabel(Label.BADGE_EXPLORERS_CHOICE)) {
                    explorersBadge.setVisibility(VISIBLE);
                }
            } else {
                sourceImage.setVisibility(GONE);
                explorersBadge.setVisibility(GONE);
                verifiedBadge.setVisibility(GONE);
            }
        } else {
            // With no source name, the source row and bottom divider go away, but the block itself
            // stays visible.
            sourceLayout.setVisibility(GONE);
            dividerBottom.setVisibility(GONE);
        }
    }

    public void setShowAuthor(Boolean showAuthor) {
        // Returns if the layout lacks the view. Passing true changes nothing: this setter can only
        // hide the author row.
        if (authorLayout == null) {
            return;
        }

        if (!showAuthor) {
            authorLayout.setVisibility(GONE);
        }
    }

    public void setShowBottomDivider(Boolean showBottomDivider) {
        // Like setShowAuthor, this setter can only hide, never re-show.
        if (dividerBottom == null) {
            return;
        }

        if (!showBottomDivider) {
            dividerBottom.setVisibility(GONE);
        }
    }

    public void setShowLegal(Boolean showLegal) {
        if (legalText == null) {
            return;
        }

        // True shows the legal text and gives the source name the link colour; false leaves both
        // as they are.
        if (showLegal) {
            legalText.setVisibility(VISIBLE);
            sourceText.setTextColor(getResources().getColor(R.color.customer_colors__link));
        }
    }
}
