/*
 * Shows an optional header with a title and an HTML subtitle above a row of images that scrolls
 * sideways and snaps to one item, which can be folded away behind a clickable header with a
 * rotating arrow. onCreate copies the factory arguments into fields, and onCreateView builds the
 * views from them. setCollapsed switches between hidden and shown content and creates a fresh
 * adapter each time it expands. The inner adapter binds each image through Glide and forwards taps
 * to the delegated listener. getSharedElements finds the on-screen image view for a given id, so
 * showImageViewer can open the full-screen viewer with a shared-element transition.
 */
package app.gallery;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.wearengine.R;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ViewLayoutUtils;

import app.binding.LayoutHolder;
import transitions.ImageUrls;
import app.ui.fragments.TextViewHelper;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a horizontal list of the given images.
 */
public class ImageSliderFragment extends BaseFragment implements ImageUrls.SharedElementProvider {

    /**
     * Argument keys shared by newInstance and onCreate; the other argument keys are written inline
     * and must match in both places as well.
     */
    private static final String KEY_HEADER_TITLE = "header_title";
    private static final String KEY_HEADER_SUBTITLE = "header_subtitle";
    private static final String KEY_IMAGES = "images";

    /**
     * Receives the whole list together with the tapped image, so the receiver can work out the
     * tapped image's index, as showImageViewer does.
     */
    public interface OnImageClickListener {
        void onImageClick(@NonNull ImageSliderFragment fragment, @NonNull List<Image> images, @NonNull Image clickedImage);
    }

    /**
     * Called from ImageSliderAdapter.onItemClick; taps are ignored while it is null.
     */
    @BaseFragment.Delegation
    public OnImageClickListener listener;

    @Nullable
    public String title;
    @Nullable
    public String subtitle;

    /**
     * Assigned in onCreateView; setCollapsed uses it, so setCollapsed must not run before the view
     * exists.
     */
    @Nullable
    public TextView subtitleView;

    /**
     * Applied in onCreateView only when it equals one of five View TEXT_ALIGNMENT constants; the
     * default -1 or any other value leaves the layout's own alignment in place.
     */
    public int textAlignment;

    @Nullable
    public List<Image> images;

    /**
     * When true, every bound image gets ImageTransforms.KeepPortraitTransformation on top of the
     * standard load.
     */
    public boolean keepPortraitImages;

    public RecyclerView recyclerView;

    /**
     * Null until the list is first shown: onCreateView builds it for non-collapsible sliders, and
     * setCollapsed builds it on every expand; getSharedElements returns nothing while it is null.
     */
    @Nullable
    public ImageSliderAdapter adapter;

    /**
     * collapsed starts true for a new fragment and is restored from saved state, so a collapsible
     * slider opens folded unless it was expanded before being recreated.
     */
    public boolean collapsible;
    public boolean collapsed;

    public ImageView collapseArrow;

    /**
     * Non-collapsible slider that keeps the layout's own alignment, passed as -1.
     */
    public static ImageSliderFragment newInstance(boolean keepPortraitImages, @Nullable String title, @Nullable String subtitle, @Nullable List<Image> imageList) {
        return newInstance(keepPortraitImages, title, subtitle, imageList, -1, false);
    }

    public static ImageSliderFragment newInstance(boolean keepPortraitImages, @Nullable String title, @Nullable String subtitle, @Nullable List<Image> imageList, boolean collapsible) {
        return newInstance(keepPortraitImages, title, subtitle, imageList, -1, collapsible);
    }

    /**
     * A null or empty image list leaves the images key out of the arguments entirely; every other
     * value is always written.
     */
    public static ImageSliderFragment newInstance(boolean keepPortraitImages, @Nullable String title, @Nullable String subtitle, @Nullable List<Image> imageList, int textAlignment, boolean collapsible) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("keep_portrait_images", keepPortraitImages);
        arguments.putString(KEY_HEADER_TITLE, title);
        arguments.putString(KEY_HEADER_SUBTITLE, subtitle);
        arguments.putInt("text_alignment", textAlignment);
        arguments.putBoolean("is_collapsible", collapsible);

        if (imageList != null && !imageList.isEmpty()) {
            BundleUtils.put(arguments, KEY_IMAGES, imageList);
        }

        ImageSliderFragment fragment = new ImageSliderFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Expects exactly one argument, the String id of an image; any other input, or a call before
     * an adapter exists, gives an empty list. findViewByPosition only finds items that are
     * currently laid out, and the item's image view must carry a transition name, so an off-screen
     * item also yields an empty list.
     */
    @NonNull
    @Override
    public List<Pair<View, String>> getSharedElements(@Nullable Object... args) {
        List<Pair<View, String>> sharedElements = new ArrayList<>();

        if (recyclerView == null || adapter == null) {
            return sharedElements;
        }

        if (args == null) {
            return sharedElements;
        }

        if (args.length != 1) {
            return sharedElements;
        }

        Object imageId = args[0];

        if (!(imageId instanceof String)) {
            return sharedElements;
        }

        // Position in the adapter's own list, or -1 when no image has this id.
        int pos = adapter.indexOfImage((String) imageId);

        if (pos != -1) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (layoutManager != null) {
                View itemView = layoutManager.findViewByPosition(pos);

                if (itemView != null) {
                    View imageView = itemView.findViewById(R.id.image);

                    if (imageView != null) {
                        String transitionName = ViewCompat.getTransitionName(imageView);

                        if (transitionName != null) {
                            sharedElements.add(Pair.create(imageView, transitionName));
                        }
                    }
                }
            }
        }

        return sharedElements;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            keepPortraitImages = getArguments().getBoolean("keep_portrait_images", false);
            textAlignment = getArguments().getInt("text_alignment", -1);

            @Nullable
            String headerTitle = getArguments().getString(KEY_HEADER_TITLE);
            @Nullable
            String headerSubtitle = getArguments().getString(KEY_HEADER_SUBTITLE);
            title = headerTitle;
            subtitle = headerSubtitle;
            images = BundleUtils.getImages(getArguments(), KEY_IMAGES);
            collapsible = getArguments().getBoolean("is_collapsible", false);
        } else {
            keepPortraitImages = false;
            textAlignment = -1;
            title = null;
            subtitle = null;
            collapsible = false;
            images = null;
        }

        // A missing saved state means a fresh fragment, which starts collapsed; a saved state
        // without the key also gives true.
        collapsed = savedInstanceState == null || savedInstanceState.getBoolean("is_collapsed", true);
    }

    @SuppressWarnings( { "CodeBlock2Expr", "Convert2MethodRef" })
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(com.zendelix.gozo.R.layout.fragment_image_slider, inflater, container);

        ViewGroup headerLayout = (ViewGroup) holder.findView(com.zendelix.gozo.R.id.header_layout);
        TextView headerTitle = (TextView) holder.findView(com.zendelix.gozo.R.id.header_text_title);
        subtitleView = (TextView) holder.findView(com.zendelix.gozo.R.id.header_text_subtitle);
        ViewGroup headerTextContainer = (LinearLayout) holder.findView(com.zendelix.gozo.R.id.header_text_title_layout);
        collapseArrow = (ImageView) holder.findView(com.zendelix.gozo.R.id.collapse_image_arrow);
        View headerButton = holder.findView(com.zendelix.gozo.R.id.header_button);
        recyclerView = (RecyclerView) holder.findView(com.zendelix.gozo.R.id.recycler_view);

        headerButton.setVisibility(View.GONE);

        TextViewHelper.setTrimmedTextOrHide(headerTitle, title);
        TextViewHelper.setHtmlTextAndLinks(subtitleView, subtitle);

        // Set text view alignment
        if (textAlignment == View.TEXT_ALIGNMENT_CENTER ||
                textAlignment == View.TEXT_ALIGNMENT_TEXT_START ||
                textAlignment == View.TEXT_ALIGNMENT_TEXT_END ||
                textAlignment == View.TEXT_ALIGNMENT_VIEW_START ||
                textAlignment == View.TEXT_ALIGNMENT_VIEW_END) {
            headerTitle.setTextAlignment(textAlignment);
            subtitleView.setTextAlignment(textAlignment);
        }

        // Checked after the text helpers have run: if both header texts ended up GONE, the whole
        // header is hidden and the list's top margin is set to 0, so no gap is left above the
        // images. The cast requires the list's layout params to be MarginLayoutParams.
        if (headerTitle.getVisibility() == View.GONE && subtitleView.getVisibility() == View.GONE) {
            headerLayout.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
            params.topMargin = 0;
            recyclerView.setLayoutParams(params);
        }

        // A collapsible slider leaves all list setup to setCollapsed, so while collapsed is true
        // no adapter exists until the header is tapped.
        if (collapsible) {
            collapseArrow.setVisibility(View.VISIBLE);
            setCollapsed(collapsed);

            headerTextContainer.setOnClickListener(view -> onHeaderClick(view));
        } else {
            collapseArrow.setVisibility(View.GONE);

            // A missing or empty list hides the row instead of showing an empty strip.
            if (images != null && !images.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                adapter = new ImageSliderAdapter(OAGlide.with(this), images, keepPortraitImages);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        // Makes scrolling settle with one item centred. It is attached in both branches, even
        // while the list is hidden.
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(recyclerView);

        return holder.getView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back in onCreate to restore the folded state.
        outState.putBoolean("is_collapsed", collapsed);

        super.onSaveInstanceState(outState);
    }

    /**
     * Requires collapseArrow, subtitleView and recyclerView from onCreateView. The arrow turns to
     * 0 degrees when collapsed and 180 when expanded, linearly over 500 ms. Expanding applies the
     * subtitle text again and replaces both the layout manager and the adapter, so the row starts
     * again at its first item after every collapse and expand.
     */
    public final void setCollapsed(boolean isCollapsed) {
        float arrowRotation = (isCollapsed) ? 0.0f : 180.0f;

        // Rotate the arrow to show the collapsed state
        collapseArrow.animate()
                .rotation(arrowRotation)
                .setDuration(500)
                .setInterpolator(new LinearInterpolator())
                .start();

        if (isCollapsed) {
            subtitleView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            TextViewHelper.setHtmlTextAndLinks(subtitleView, subtitle);

            if (images != null && !images.isEmpty()) {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
                adapter = new ImageSliderAdapter(OAGlide.with(this), images, keepPortraitImages);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
        }

        // Updated so that onSaveInstanceState and the next header click see the new state.
        collapsed = isCollapsed;
    }

    /**
     * Registered only for collapsible sliders; each tap flips the current state.
     */
    private void onHeaderClick(@NonNull View view) {
        setCollapsed(!collapsed);
    }

    /**
     * Looks up the image and the video marker once for each created item view; the item layout's
     * root must be a FrameLayout.
     */
    public static class ImageSliderViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        public final ImageView imageView;

        @NonNull
        public final ImageView videoIcon;

        public ImageSliderViewHolder(@NonNull FrameLayout itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image);
            ViewLayoutUtils.matchImageHeight(imageView);

            videoIcon = (ImageView) itemView.findViewById(com.zendelix.gozo.R.id.video_icon);
        }
    }

    /**
     * An inner class rather than a static one, so onItemClick can read the fragment's listener and
     * pass ImageSliderFragment.this.
     */
    public class ImageSliderAdapter extends RecyclerView.Adapter<ImageSliderViewHolder> {

        @NonNull
        public final GlideRequests glide;

        @NonNull
        public final List<Image> images;

        public final boolean keepPortraitImages;

        public ImageSliderAdapter(@NonNull GlideRequests glide, @Nullable List<Image> imageList, boolean keepPortraitImages) {
            this.glide = glide;
            this.images = CollectionUtils.safeCopy(imageList);
            this.keepPortraitImages = keepPortraitImages;
        }

        /**
         * Linear scan that returns the first position whose id equals imageId, or -1. It is
         * private to this class but reached by getSharedElements through the enclosing fragment.
         */
        private int indexOfImage(@NonNull String imageId) {
            for (int i = 0; i < images.size(); ++i) {
                if (images.get(i).getId().equals(imageId)) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        @NonNull
        public ImageSliderViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            FrameLayout itemView = (FrameLayout) inflater.inflate(com.zendelix.gozo.R.layout.fragment_image_slider_item, viewGroup, false);
            return new ImageSliderViewHolder(itemView);
        }

        public final void onItemClick(@NonNull Image image, @NonNull View view) {
            if (listener != null) {
                listener.onImageClick(ImageSliderFragment.this, images, image);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ImageSliderViewHolder holder, int i) {
            ImageView imageView = holder.imageView;
            Image image = images.get(i);

            GlideRequest<Drawable> request = ImageTransforms.loadMaxImage(imageView.getContext(), glide, image);
            if (keepPortraitImages) {
                request = request.transform(new ImageTransforms.KeepPortraitTransformation(imageView.getContext()));
            }
            request.into(imageView);

            holder.itemView.setOnClickListener(provider -> onItemClick(image, provider));

            // The video marker shows only when the image's video info carries a YouTube id; it is
            // set either way, so a recycled holder never keeps a stale marker.
            @Nullable
            String videoId = (image.getVideoInfo() != null) ? image.getVideoInfo().getYoutubeId() : null;

            if (videoId != null) {
                holder.videoIcon.setVisibility(View.VISIBLE);
            } else {
                holder.videoIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the viewer at the tapped image's position in the list; if the image is not in the
     * list, indexOf returns -1, which ImageViewerFragment.newInstance clamps to 0. The shared
     * elements come from the slider's on-screen item with the same id.
     */
    public static void showImageViewer(BaseFragment baseFragment, ImageSliderFragment imageSliderFragment, List<Image> list, Image image) {
        baseFragment.getDelegate().navigateTo(ImageViewerFragment.newInstance(list, list.indexOf(image)), imageSliderFragment.getSharedElements(image.getId()));
    }
}
