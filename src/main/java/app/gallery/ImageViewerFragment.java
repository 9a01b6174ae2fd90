/*
 * Shows images full screen in a ViewPager, one per page, together with a toolbar, a caption area
 * holding a counter and credits, an optional audio-guide player and an edit button. onCreate reads
 * the image list and start index from the arguments or from saved state, mirroring them for
 * right-to-left layouts. onActivityCreated observes the view model, and setImages attaches the
 * adapter when the first result arrives. onPageSelected then refreshes every per-image view on
 * each page change. Tapping an image slides the surrounding controls off screen or back, and these
 * offsets survive recreation through the saved state.
 */
package app.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.zendelix.gozo.R;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.showcase.framework.MapContainerFragment;

import app.audioguide.AudioGuideListener;
import audioplayer.AudioGuidePlayer;
import app.binding.LayoutHolder;
import androidx.appcompat.content.res.AppCompatResources;
import app.duration.NumberFormatter;
import app.duration.ResourceTextBuilder;
import app.display.DimensionUtils;
import app.extensions.OoiExtensionsKt;
import app.fragments.ImageEditFragment;
import app.ui.fragments.TextViewHelper;
import app.viewmodel.ImagesViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows a list of images, one at a time.
 */
public class ImageViewerFragment extends MapContainerFragment implements ViewPager.OnPageChangeListener, AudioGuideListener {

    /**
     * The same key holds the start index in the arguments and the current index in the saved
     * state.
     */
    private static final String KEY_START_IMAGE_INDEX = "start_index";
    private static final String KEY_IMAGES = "images";
    private static final String KEY_TRANSLATION_TOOLBAR = "translation_toolbar";
    private static final String KEY_TRANSLATION_META_LAYOUT = "translation_meta_layout";
    private static final String KEY_TRANSLATION_AUDIO_PLAYER_LAYOUT = "translation_audio_player_layout";
    private static final String KEY_TRANSLATION_FAB = "translation_fab_edit";
    private static final String KEY_HIDE_INFO_BUTTON = "hide_info_button";
    private static final String KEY_HIDE_EDIT_BUTTON = "hide_edit_button";

    @Nullable
    public ViewPager mViewPager;
    @Nullable
    public ImagePagerAdapter mAdapter;

    @Nullable
    public List<Image> mImages;
    /**
     * onCreate sets it as a pager position, mirrored for right-to-left; onPageSelected later
     * overwrites it.
     */
    public int mCurrentIndex;

    @Nullable
    public Toolbar mToolbar;
    @Nullable
    public ViewGroup mMetaLayout;
    @Nullable
    public ViewGroup mAudioGuideLayout;
    @Nullable
    public View mFabEdit;
    @Nullable
    public ImageView mVideoImageView;

    @Nullable
    public TextView mTitle;
    @Nullable
    public TextView mAuthor;

    /**
     * Current vertical offsets of the four overlay views, in pixels; all zero means the controls
     * are shown. They are saved and restored, so hidden controls stay hidden after recreation.
     */
    public int mToolbarTranslation;
    public int mMetaLayoutTranslation;
    public int mAudioPlayerLayoutTranslation;
    public int mFabTranslation;

    /**
     * Taken from a boolean resource; when true, the pager shows the images in the reverse of the
     * argument order.
     */
    public boolean mRightToLeft;

    @Nullable
    public ImagesViewModel mViewModel;
    @Nullable
    public AudioGuidePlayer mAudioPlayer;

    public static <T extends ImageSnippet> ImageViewerFragment newInstance(@NonNull List<T> images) {
        return newInstance(images, 0, false);
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstance(@NonNull List<T> images, int startIndex) {
        return newInstance(images, startIndex, false);
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstance(@NonNull List<T> images, int startIndex, boolean hideInfoButton) {
        return newInstance(images, startIndex, hideInfoButton, false);
    }

    /**
     * Each snippet is rebuilt as a full Image before it goes into the bundle. startIndex is
     * clamped to the list: with 5 images, 7 becomes 4 and -1 becomes 0. With an empty list the
     * result is -1, because the upper bound is size - 1.
     */
    public static <T extends ImageSnippet> ImageViewerFragment newInstance(@NonNull List<T> images, int startIndex, boolean hideInfoButton, boolean hideEditButton) {
        Bundle arguments = new Bundle();
        ArrayList<Image> imageSnippets = new ArrayList<>();

        for (T image : images) {
            imageSnippets.add(new Image.Builder(image).build());
        }

        startIndex = Math.min(Math.max(0, startIndex), images.size() - 1);
        BundleUtils.put(arguments, KEY_IMAGES, imageSnippets)
                .putInt(KEY_START_IMAGE_INDEX, startIndex);

        arguments.putBoolean(KEY_HIDE_INFO_BUTTON, hideInfoButton);
        arguments.putBoolean(KEY_HIDE_EDIT_BUTTON, hideEditButton);

        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    public static <T extends ImageSnippet> ImageViewerFragment newInstance(@NonNull List<T> images, boolean hideInfoButton) {
        return newInstance(images, 0, hideInfoButton);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each value the LiveData emits goes to setImages. mViewModel and mImages come from
        // onCreate, and the pager and adapter come from onCreateView, both of which run earlier.
        mViewModel.loadImages(mImages).observe(getLifecycleOwner(), this::setImages);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRightToLeft = getResources().getBoolean(R.bool.is_right_to_left);

        mViewModel = new ViewModelProvider(this).get(ImagesViewModel.class);

        // Images are mandatory; without them the fragment fails immediately.
        if (getArguments() == null || !getArguments().containsKey(KEY_IMAGES)) {
            throw new RuntimeException("Can't be started without images parameter");
        }

        if (savedInstanceState != null) {
            mCurrentIndex = savedInstanceState.getInt(KEY_START_IMAGE_INDEX);
            mToolbarTranslation = savedInstanceState.getInt(KEY_TRANSLATION_TOOLBAR, 0);
            mMetaLayoutTranslation = savedInstanceState.getInt(KEY_TRANSLATION_META_LAYOUT, 0);
            mFabTranslation = savedInstanceState.getInt(KEY_TRANSLATION_FAB, 0);
            mAudioPlayerLayoutTranslation = savedInstanceState.getInt(KEY_TRANSLATION_AUDIO_PLAYER_LAYOUT, 0);
        } else {
            mCurrentIndex = getArguments().getInt(KEY_START_IMAGE_INDEX, 0);
            mToolbarTranslation = 0;
            mMetaLayoutTranslation = 0;
            mFabTranslation = 0;
            mAudioPlayerLayoutTranslation = 0;
        }

        mImages = BundleUtils.getImages(getArguments(), KEY_IMAGES);

        // Reverses the list so the pager reads right to left, and maps the index to match: with 5
        // images, index 1 becomes 5 - 1 - 1 = 3.
        if (mRightToLeft) {
            Collections.reverse(mImages);
            mCurrentIndex = mImages.size() - 1 - mCurrentIndex;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_image_fullscreen, inflater, container);

        mToolbar = (Toolbar) holder.findView(R.id.toolbar);
        // Saved offsets are applied again, so controls that were hidden before recreation start
        // hidden.
        mToolbar.setTranslationY(mToolbarTranslation);
        mToolbar.setNavigationOnClickListener(this::onNavigateUp);
        mMetaLayout = (ViewGroup) holder.findView(R.id.meta_layout);
        mMetaLayout.setTranslationY(mMetaLayoutTranslation);

        mFabEdit = holder.findView(R.id.fab_edit);
        // Hidden until onPageSelected decides for each image whether an edit action applies.
        mFabEdit.setVisibility(View.GONE);
        mFabEdit.setTranslationY(mFabTranslation);

        mVideoImageView = (ImageView) holder.findView(R.id.content_type_image);
        mTitle = (TextView) holder.findView(R.id.text_title);
        mAuthor = (TextView) holder.findView(R.id.text_author);

        mViewPager = (ViewPager) holder.findView(R.id.view_pager);
        mViewPager.setOffscreenPageLimit(1);
        // The adapter is created here but not attached; setImages attaches it once data arrives.
        mAdapter = new ImagePagerAdapter(this);
        mAdapter.setListener(this::onImageToggled);

        mAudioGuideLayout = (ViewGroup) holder.findView(R.id.audio_guide_layout);
        mAudioGuideLayout.setVisibility(View.GONE);

        // Needs mImages from onCreate and mAudioGuideLayout from the lookup above, so it must come
        // after that lookup.
        setupAudioGuide();

        markInsetsDirty(mViewPager);

        return holder.getView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        int current = (mViewPager != null) ? mViewPager.getCurrentItem() : 0;
        // Stores the index in argument order: in right-to-left, pager page 3 of 5 is saved as 1,
        // and onCreate mirrors it back to 3.
        outState.putInt(KEY_START_IMAGE_INDEX, (mRightToLeft && mImages != null) ? mImages.size() - 1 - current : current);

        outState.putInt(KEY_TRANSLATION_TOOLBAR, mToolbarTranslation);
        outState.putInt(KEY_TRANSLATION_META_LAYOUT, mMetaLayoutTranslation);
        outState.putInt(KEY_TRANSLATION_AUDIO_PLAYER_LAYOUT, mAudioPlayerLayoutTranslation);
        outState.putInt(KEY_TRANSLATION_FAB, mFabTranslation);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onImageIdChanged(@Nullable String imageId) {
        if (imageId == null) {
            // Nothing to select without an image id
            return;
        }

        selectImageById(imageId);
    }

    private void onNavigateUp(@NonNull View view) {
        getDelegate().navigateUp();
    }

    /**
     * Only the first call attaches the adapter and jumps to mCurrentIndex; later calls just pass
     * the new list to the adapter. The page listener is registered after layout, either directly
     * or through ViewerLayoutListener, and onPageSelected is called once by hand, because the
     * first page was selected before any listener existed.
     */
    public final void setImages(@Nullable List<Image> images) {
        mAdapter.setImages(images);

        if (mViewPager.getAdapter() == null) {
            mViewPager.setAdapter(mAdapter);
            mViewPager.setCurrentItem(mCurrentIndex, true);

            if (mViewPager.isLaidOut()) {
                mViewPager.addOnPageChangeListener(this);
                onPageSelected(mCurrentIndex);
            } else {
                mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewerLayoutListener(this));
            }
        }
    }

    /**
     * Every tap the adapter reports flips the overlay controls between shown and hidden.
     */
    public final void onImageToggled(@NonNull Image image, boolean toggled) {
        updateTranslations();
    }

    private boolean isChromeHidden() {
        // Checks only the toolbar and meta offsets; after hiding non-empty views, both are
        // nonzero.
        return mToolbarTranslation != 0 || mMetaLayoutTranslation != 0;
    }

    /**
     * Toggles the toolbar, meta layout, audio player layout and edit button
     * between their original position and a position moved out of view,
     * based on their measured sizes, and animates them there.
     */
    private void updateTranslations() {
        if (!isChromeHidden()) {
            // A negative value moves the toolbar up by its own height.
            mToolbarTranslation = -mToolbar.getMeasuredHeight();

            mMetaLayoutTranslation = mMetaLayout.getMeasuredHeight();

            // The audio layout moves down by its own height plus the meta layout's height, for
            // example 80 + 120 = 200 px.
            mAudioPlayerLayoutTranslation = mAudioGuideLayout.getMeasuredHeight() + mMetaLayoutTranslation;

            // The button clears the meta layout, its own height and a 16 dp gap: 120 + 56 + 32 =
            // 208 px at density 2.
            mFabTranslation = (mMetaLayoutTranslation + mFabEdit.getMeasuredHeight() + DimensionUtils.dpToPixelSize(requireContext(), 16.0f));
        } else {
            mToolbarTranslation = 0;
            mMetaLayoutTranslation = 0;
            mAudioPlayerLayoutTranslation = 0;
            mFabTranslation = 0;
        }

        // Each animator starts from the view's current offset, so a toggle during a running
        // animation heads straight to the new target.
        mToolbar.animate().translationY(mToolbarTranslation).start();

        mMetaLayout.animate().translationY(mMetaLayoutTranslation).start();

        mAudioGuideLayout.animate().translationY(mAudioPlayerLayoutTranslation).start();

        mFabEdit.animate().translationY(mFabTranslation).start();
    }

    public final void onEditClick(@NonNull Image image, @NonNull View view) {
        getDelegate().navigateTo(ImageEditFragment.create(image), null);
    }

    /**
     * Used for images the user may update but does not own; it opens the same editor as
     * onEditClick.
     */
    public final void onUpdateClick(@NonNull Image image, @NonNull View view) {
        getDelegate().navigateTo(ImageEditFragment.create(image), null);
    }

    /**
     * Handles only the info item, which shows the image's details as a dialog; returning false
     * leaves every other item unhandled here.
     */
    public final boolean onMenuItemClick(@NonNull Image image, @NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.item_image_info) {
            showDialog(ImageInfoFragment.create(image), null);
            return true;
        }

        return false;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        // The image is fetched by the raw pager position, before that position is mirrored below.
        Image image = mAdapter.getImage(position);

        // From here on, position is in reading order: with 5 images in right-to-left, page 4
        // becomes 0 and the counter shows 1.
        if (mRightToLeft) {
            position = mAdapter.getCount() - position - 1;
        }

        // Shows the video icon only when the image has valid video info; otherwise it shows the
        // image icon.
        @DrawableRes
        int resId = ((image != null) && (image.getVideoInfo() != null) && (image.getVideoInfo().isValid())) ? R.drawable.ic_video_white_16dp : R.drawable.ic_image_white_16dp;
        mVideoImageView.setImageDrawable(AppCompatResources.getDrawable(requireContext(), resId));

        mAdapter.setActivePosition(position);

        if (isChromeHidden()) {
            // Animate all views back to the original position so that users are
            // able to swipe images freely.
            updateTranslations();
        }

        mCurrentIndex = position;

        // Counter text built from position + 1 and the page count; the image title is appended to
        // this text further down, so it must be set first.
        mTitle.setText(ResourceTextBuilder.createWithResource(requireContext(), R.string.rate_first_second)
                .withFirst(NumberFormatter.groupedWhole().formatValue(Locale.getDefault(), position + 1))
                .withSecond(NumberFormatter.groupedWhole().formatValue(Locale.getDefault(), mAdapter.getCount()))
                .getText());

        // init toolbar

        boolean hideInfoButton = (getArguments() != null) && getArguments().getBoolean(KEY_HIDE_INFO_BUTTON, false);

        // The menu is cleared on every page so the info item and its listener, which captures this
        // page's image, never pile up.
        if (mToolbar.getMenu() != null) {
            mToolbar.getMenu().clear();
        }

        if (!hideInfoButton && image != null) {
            mToolbar.inflateMenu(R.menu.image_info_menu);
            mToolbar.setOnMenuItemClickListener(item -> onMenuItemClick(image, item));
        }

        // init edit button

        boolean hideEditButton = (getArguments() != null) && getArguments().getBoolean(KEY_HIDE_EDIT_BUTTON, false);

        // Owned images get the edit action. Otherwise, if the dms__enabled resource is on and the
        // image's meta grants UPDATE, they get the update action. hideEditButton suppresses both.
        if (!hideEditButton && (image != null) && RepositoryManager.instance(getContext()).utils().isOwnedContent(image)) {
            mFabEdit.setVisibility(View.VISIBLE);
            mFabEdit.setOnClickListener(v -> onEditClick(image, v));
        } else if (!hideEditButton && getResources().getBoolean(R.bool.dms__enabled) && (image != null) && (image.getMeta() != null) && image.getMeta().getPermissions().contains(Permission.UPDATE)) {
            mFabEdit.setVisibility(View.VISIBLE);
            mFabEdit.setOnClickListener(v -> onUpdateClick(image, v));
        } else {
            mFabEdit.setVisibility(View.GONE);
        }

        // Update image meta data

        String imageTitle = (image != null) ? image.getTitle() : null;

        // Appends ": " and the title to the counter set above.
        if ((imageTitle != null) && !imageTitle.isEmpty()) {
            mTitle.append(": " + imageTitle);
        }

        // Credits are collected in the order author name, short license name and source name, then
        // joined with ", ".
        ArrayList<CharSequence> credits = new ArrayList<>();
        if ((image != null) && (image.getMeta() != null) && (image.getMeta().getAuthor() != null)) {
            credits.add(image.getMeta().getAuthor().getName());
        }
        if ((image != null) && (image.getMeta() != null) && (image.getMeta().getLicense() != null) && (image.getMeta().getLicense().getShort() != null)) {
            credits.add(image.getMeta().getLicense().getShort());
        }
        if ((image != null) && (image.getMeta() != null) && (image.getMeta().getSource() != null)) {
            credits.add(image.getMeta().getSource().getName());
        }

        if (!credits.isEmpty()) {
            String authorText = TextUtils.join(", ", credits);

            if (TextViewHelper.setHtmlText(mAuthor, ResourceTextBuilder.createWithResource(requireContext(), OoiExtensionsKt.creditPrefixResId(image)).withValue(authorText).getText())) {
                mAuthor.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the author line's space, so the caption keeps
                // its height from page to page.
                mAuthor.setVisibility(View.INVISIBLE);
            }
        } else {
            mAuthor.setVisibility(View.INVISIBLE);
        }

        // Set contentDescription for accessibility
        String imageCountTexts = getContext().getString(R.string.image) + " " + ResourceTextBuilder.createWithResource(requireContext(), R.string.accessibility_x_outof_y)
                .withFirst(NumberFormatter.groupedWhole().formatValue(Locale.getDefault(), position + 1))
                .withSecond(NumberFormatter.groupedWhole().formatValue(Locale.getDefault(), mAdapter.getCount()))
                .getText();
        // The accessibility text joins the word for image, the position count, the title and the
        // prefixed credits, and is set on the meta layout as a whole.
        String namesText = (imageTitle != null) ? imageCountTexts + " " + imageTitle : imageCountTexts;
        String authorsText = (credits.size() > 0) ? namesText + " " + ResourceTextBuilder.createWithResource(requireContext(), OoiExtensionsKt.creditPrefixResId(image)).withValue(TextUtils.join(", ", credits)).getText() : namesText;
        mMetaLayout.setContentDescription(authorsText);

        // Load audio stream if available

        if ((image != null) && (image.getAudioInfo() != null) && image.getAudioInfo().isValid()) {
            // Shows the player only for images with valid audio and loads that image's track by
            // its id.
            mAudioGuideLayout.setVisibility(View.VISIBLE);
            mAudioPlayer.load(image.getId(), false);
        } else {
            mAudioGuideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gives the player only the images with valid audio, each added once as judged by equals. No
     * player is created when no image qualifies or the control view is missing. The saved offset
     * is applied, so a hidden player stays hidden after recreation.
     */
    public final void setupAudioGuide() {
        if (mImages == null || mImages.isEmpty()) {
            return;
        }

        List<Image> audioImages = new ArrayList<>();
        for (Image image : mImages) {
            if (image.getAudioInfo() != null && image.getAudioInfo().isValid() && !audioImages.contains(image)) {
                audioImages.add(image);
            }
        }

        ConstraintLayout audioGuideControlView = (ConstraintLayout) mAudioGuideLayout.findViewById(R.id.audio_guide_control_view);
        if (audioGuideControlView != null && !audioImages.isEmpty()) {
            mAudioPlayer = new AudioGuidePlayer(requireContext(), audioGuideControlView, AudioGuidePlayer.Mode.LOCAL_ONLY, true);
            mAudioPlayer.setImages(audioImages);
            mAudioPlayer.setListener(this);

            mAudioGuideLayout.setTranslationY(mAudioPlayerLayoutTranslation);
        }
    }

    /**
     * Reads the list from the arguments again and returns the first index with a matching id, or
     * -1.
     */
    public final int indexOfImage(@NonNull String imageId) {
        if (getArguments() != null) {
            @NonNull
            List<Image> images = BundleUtils.getImages(getArguments(), KEY_IMAGES);

            for (int i = 0; i < images.size(); ++i) {
                if (images.get(i).getId().equals(imageId)) {
                    return i;
                }
            }
        }

        return -1;
    }

    public final void selectImageById(@NonNull String imageId) {
        int pos = indexOfImage(imageId);
        // Mirrors the index into pager order for right-to-left: index 0 of 5 becomes page 4.
        if (mRightToLeft && pos > -1 && mImages != null) {
            pos = mImages.size() - 1 - pos;
        }

        if (pos > -1) {
            mViewPager.setCurrentItem(pos, true);
        }
    }

    /**
     * Static accessors used by ViewerLayoutListener.
     */
    public static int currentIndexOf(ImageViewerFragment fragment) {
        return fragment.mCurrentIndex;
    }

    public static ViewPager viewPagerOf(ImageViewerFragment fragment) {
        return fragment.mViewPager;
    }

}
