/*
 * Renders one OoiSnippet as a ConstraintLayout card whose look is chosen by an integer mode and
 * the snippet's OoiType. configure inflates a base layout for the mode, then createContentForMode
 * builds a BaseSnippetCard holder, for some modes after inflating a type-specific layout into the
 * R.id.content container, and finally looks up the shared child views. bind fills those shared
 * views itself: main image, category icon, source name and favicon, crown icon and audio guide,
 * all loaded through Glide. It then hands the snippet to the holder for the rest. configure must
 * run before bind; when no type was known at configure time, bind builds the holder lazily from
 * the first snippet's type.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendelix.gozo.R;
import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;

import app.snippet.view.LodgingSnippetHolder;
import app.snippet.view.MountainLiftSnippetHolder;
import app.snippet.view.UserSnippetViewHolder;
import app.snippet.view.OfferSnippetHolder;
import app.snippet.view.WebcamSnippetHolder;
import app.snippet.view.CrossCountrySkiRunSnippetHolder;
import app.snippet.view.OrganizationSnippetViewHolder;
import app.snippet.view.BasketSnippetHolder;
import app.snippet.view.SnippetViewHolder;
import app.snippet.view.OtherSnippetViewHolder;
import app.snippet.view.PoiSnippetViewHolder;
import app.snippet.view.ChallengeSnippetHolder;
import app.snippet.view.ProductSnippetViewHolder;
import app.snippet.view.CommentSnippetHolder;
import app.snippet.view.ConditionSnippetHolder;
import app.snippet.view.RegionSnippetViewHolder;
import app.snippet.view.CustomPageSnippetHolder;
import app.snippet.view.SkiResortCard;
import app.snippet.view.TopPartnerSnippetHolder;
import app.snippet.view.EventViewHolder;
import app.snippet.view.BaseSnippetCard;
import app.snippet.view.FacilityViewHolder;
import snippetholder.DetailedGalleryViewHolder;
import app.snippet.view.SocialGroupViewHolder;
import app.snippet.view.GastronomyViewHolder;
import app.snippet.view.StorySnippetCard;
import app.snippet.view.GuideViewHolder;
import app.snippet.view.TaskSnippetHolder;
import app.snippet.view.HutViewHolder;
import app.snippet.view.TeamActivityViewHolder;
import snippetholder.IconAndCountViewHolder;
import app.snippet.view.TitleViewHolder;
import app.snippet.view.ImageSnippetHolder;
import app.snippet.view.TourSnippetHolder;
import app.snippet.view.KnowledgePageSnippetHolder;
import app.snippet.view.TrackSnippetHolder;
import app.snippet.view.LandingPageHolder;
import app.snippet.view.LiteratureHolder;
import app.snippet.view.AvalancheReportViewHolder;

import app.list.SnippetUtils;
import app.list.SnippetBinder;

import app.shell.StyleableIds;
import app.shell.MapSnapshotBitmapLoader;

import transitions.ImageUrls;

import app.units.format.FormatterFactory;

import app.gallery.ImageTransforms;
import app.gallery2.SnippetActionListener;
import app.display.DimensionUtils;
import app.ui.fragments.ColorUtils;
import app.fennolio.AudioGuideKt;
import app.extensions.OoiExtensionsKt;
import audioplayer.AudioGuidePlayer;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.offline.DownloadState;

/**
 * A view that renders an {@link OoiSnippet}.
 */
public class OoiSnippetView extends ConstraintLayout implements SnippetBinder {

  /**
   * Layout mode stored by configure and read again by createContentForMode and bind to choose
   * layouts, image requests and scale types; values outside the switch cases fall back to the mode
   * 2 layout.
   */
  public int mode;

  /**
   * Passed on only to the SnippetViewHolder constructors that take flags; the other holders ignore
   * it.
   */
  public boolean showImages;

  public boolean showLabels;

  /**
   * Gate checked first in bind's audio guide section; false skips creating and loading the
   * AudioGuidePlayer.
   */
  public boolean showAudioGuide;

  /**
   * This and the other view fields are looked up once in configure and stay null when the inflated
   * layouts lack the id, so bind checks each before use.
   */
  public TextView textSource;

  public ImageView image;

  public CardView cardView;

  public ImageView categoryImage;

  public ImageView sourceImage;

  public ImageView crownIcon;

  /**
   * Created lazily by initAudioGuide on the first qualifying bind, and only if the layout has an
   * audio guide container.
   */
  public AudioGuidePlayer audioGuide;

  /**
   * Holder that binds the type-specific part; stays null after configure when the mode needs a
   * type and none was given, until bind creates it.
   */
  public BaseSnippetCard contentHolder;

  /**
   * Glide target of the blurred challenge background, kept so the next bind can clear it before a
   * late result from an earlier snippet overwrites this view's image background.
   */
  private SimpleTarget<Drawable> blurredBackgroundTarget;

  /**
   * With no type, modes 1, 2, 5, 9 and 14 defer the content holder to the first bind; images and
   * labels shown, audio guide off.
   */
  public OoiSnippetView(Context context, int mode) {
    super(context);
    configure(context, null, mode, true, true, false);
  }

  /**
   * Same defaults as the mode-only constructor, but the content holder can be built at once from
   * the given type.
   */
  public OoiSnippetView(Context context, OoiType type, int mode) {
    super(context);
    configure(context, type, mode, true, true, false);
  }

  public OoiSnippetView(Context context, OoiType type, int mode, boolean showImages, boolean showLabels, boolean showAudioGuide) {
    super(context);
    configure(context, type, mode, showImages, showLabels, showAudioGuide);
  }

  /**
   * XML constructor; mode, type and flags come from the styled attributes instead of arguments.
   */
  public OoiSnippetView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initFromAttributes(context, attrs);
  }

  /**
   * Reads the XML attributes with defaults mode 2, images and labels on, audio guide off; with no
   * attribute set the same defaults and a null type are used.
   */
  private void initFromAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.OoiSnippetViewStyle);
      // styleable indexes: 0 mode, 1 audio guide, 2 labels, 3 images
      configure(context, SnippetUtils.readOoiTypeFromAttributes(a), a.getInt(0, 2),
          a.getBoolean(3, true), a.getBoolean(2, true),
          a.getBoolean(1, false));
      // TypedArray must be recycled after use; all reads, including the type, are done before
      // configure is called, so recycling here is after the last access.
      a.recycle();
    } else {
      configure(context, null, 2, true, true, false);
    }
  }

  /**
   * Builds the player only if the inflated layout contains the audio_guide_content container;
   * otherwise audioGuide stays null and bind skips loading.
   */
  public final void initAudioGuide(Context context) {
    ConstraintLayout audioGuideLayout = findViewById(R.id.audio_guide_content);
    if (audioGuideLayout != null) {
      audioGuide = new AudioGuidePlayer(context, audioGuideLayout, AudioGuidePlayer.Mode.REMOTE_AND_LOCAL);
    }
  }

  /**
   * Chooses how the content holder is built from the stored mode. Modes 1, 2, 9, 5 and 14 inflate
   * a type-specific layout into R.id.content and do nothing when type is null. Modes 11, 12, 15,
   * 16, 17 and every other mode build a holder on the whole view regardless of type. For example
   * mode 9 reuses the list-large content even though configure inflates a different base layout
   * for it.
   */
  public final void createContentForMode(Context context, OoiType type) {
    switch (mode) {
    case 1:
      inflateListSmallContent(context, type);
      break;
    case 2:
    case 9:
      inflateListLargeContent(context, type);
      break;
    case 5:
      inflateGallerySmallContent(context, type);
      break;
    case 11:
      contentHolder = new IconAndCountViewHolder(this);
      break;
    case 12:
      contentHolder = new DetailedGalleryViewHolder(this);
      break;
    case 14:
      inflateFlatTextContent(context, type, mode);
      break;
    case 15:
      contentHolder = new TitleViewHolder(this);
      break;
    case 16:
    case 17:
      // Unlike the default branch, modes 16 and 17 use the constructor without the image and label
      // flags.
      contentHolder = new SnippetViewHolder(this);
      break;
    default:
      contentHolder = new SnippetViewHolder(this, showImages, showLabels);
    }
  }

  /**
   * Requires the base layout to contain R.id.content; the given mode is forwarded to the tour,
   * track and challenge holders. Does nothing for a null type, leaving contentHolder for bind to
   * build.
   */
  public final void inflateFlatTextContent(Context context, OoiType type, int mode) {
    if (type == null) {
      return;
    }

    ConstraintLayout contentRoot = findViewById(R.id.content);

    switch (type) {
    case TOUR:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_tour, contentRoot);
      contentHolder = new TourSnippetHolder(contentRoot, mode);
      break;
    case TRACK:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_track, contentRoot);
      contentHolder = new TrackSnippetHolder(contentRoot, mode);
      break;
    case EVENT:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_event, contentRoot);
      contentHolder = new EventViewHolder(contentRoot);
      break;
    case CHALLENGE:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_challenge, contentRoot);
      contentHolder = new ChallengeSnippetHolder(contentRoot, mode);
      break;
    case OFFER:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_offer, contentRoot);
      contentHolder = new OfferSnippetHolder(contentRoot);
      break;
    case BASKET:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_basket, contentRoot);
      contentHolder = new BasketSnippetHolder(contentRoot);
      break;
    case ORGANIZATION:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_organization, contentRoot);
      contentHolder = new OrganizationSnippetViewHolder(contentRoot);
      break;
    // Unlisted types get the default flat text layout, but the holder is built on the whole view
    // rather than on the content container.
    default:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text_content_default, contentRoot);
      contentHolder = new TopPartnerSnippetHolder(this);
      break;

    }
  }

  /**
   * One layout and holder per type inside R.id.content; the holder finds its views within that
   * container. A null type returns early so bind can build the holder later from the snippet.
   */
  public final void inflateListLargeContent(Context context, OoiType type) {
    if (type == null) {
      return;
    }

    ConstraintLayout contentRoot = findViewById(R.id.content);

    switch (type) {
    case TOUR:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_tour, contentRoot);
      contentHolder = new TourSnippetHolder(contentRoot, mode);
      break;
    case TRACK:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_track, contentRoot);
      contentHolder = new TrackSnippetHolder(contentRoot, mode);
      break;
    case GASTRONOMY:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_gastronomy, contentRoot);
      contentHolder = new GastronomyViewHolder(contentRoot);
      break;
    case USER:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_user, contentRoot);
      contentHolder = new UserSnippetViewHolder(contentRoot);
      break;
    case ORGANIZATION:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_organization, contentRoot);
      contentHolder = new OrganizationSnippetViewHolder(contentRoot);
      break;
    case POI:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_poi, contentRoot);
      contentHolder = new PoiSnippetViewHolder(contentRoot);
      break;
    case WEBCAM:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_webcam, contentRoot);
      contentHolder = new WebcamSnippetHolder(contentRoot);
      break;
    case EVENT:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_event, contentRoot);
      contentHolder = new EventViewHolder(contentRoot);
      break;
    case REGION:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_region, contentRoot);
      contentHolder = new RegionSnippetViewHolder(contentRoot);
      break;
    case STORY:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_story, contentRoot);
      contentHolder = new StorySnippetCard(contentRoot);
      break;
    case CONDITION:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_condition, contentRoot);
      contentHolder = new ConditionSnippetHolder(contentRoot);
      break;
    case AVALANCHE_REPORT:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_avalanche_report, contentRoot);
      contentHolder = new AvalancheReportViewHolder(contentRoot);
      break;
    case OFFER:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_offer, contentRoot);
      contentHolder = new OfferSnippetHolder(contentRoot);
      break;
    case COMMENT:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_comment, contentRoot);
      contentHolder = new CommentSnippetHolder(contentRoot);
      break;
    case SKIRESORT:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_skiresort, contentRoot);
      contentHolder = new SkiResortCard(contentRoot);
      break;
    case LODGING:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_lodging, contentRoot);
      contentHolder = new LodgingSnippetHolder(contentRoot);
      break;
    case KNOWLEDGE_PAGE:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_knowledge_page, contentRoot);
      contentHolder = new KnowledgePageSnippetHolder(contentRoot);
      break;
    case LITERATURE:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_literature, contentRoot);
      contentHolder = new LiteratureHolder(contentRoot);
      break;
    case BASKET:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_basket, contentRoot);
      contentHolder = new BasketSnippetHolder(contentRoot);
      break;
    case HUT:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_hut, contentRoot);
      contentHolder = new HutViewHolder(contentRoot);
      break;
    case GUIDE:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_guide, contentRoot);
      contentHolder = new GuideViewHolder(contentRoot);
      break;
    case LANDING_PAGE:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_landing_page, contentRoot);
      contentHolder = new LandingPageHolder(contentRoot);
      break;
    case CUSTOM_PAGE:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_custom_page, contentRoot);
      contentHolder = new CustomPageSnippetHolder(contentRoot);
      break;
    case FACILITY:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_facility, contentRoot);
      contentHolder = new FacilityViewHolder(contentRoot);
      break;
    case TASK:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_task, contentRoot);
      contentHolder = new TaskSnippetHolder(contentRoot);
      break;
    case IMAGE:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_image, contentRoot);
      contentHolder = new ImageSnippetHolder(contentRoot);
      break;
    case CHALLENGE:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_challenge, contentRoot);
      contentHolder = new ChallengeSnippetHolder(contentRoot, mode);
      break;
    case SOCIAL_GROUP:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_socialgroup, contentRoot);
      contentHolder = new SocialGroupViewHolder(contentRoot);
      break;
    case TEAM_ACTIVITY:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_teamactivity, contentRoot);
      contentHolder = new TeamActivityViewHolder(contentRoot);
      break;
    case MOUNTAIN_LIFT:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_mountain_lift, contentRoot);
      contentHolder = new MountainLiftSnippetHolder(contentRoot);
      break;
    // All five winter track types share one layout and the CrossCountrySkiRunSnippetHolder.
    case SKI_RUN:
    case WINTER_HIKING_TRACK:
    case SNOW_SHOEING_TRACK:
    case SLEDGING_TRACK:
    case CROSS_COUNTRY_SKI_RUN:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_winter_sports_track_ooi_snippet, contentRoot);
      contentHolder = new CrossCountrySkiRunSnippetHolder(contentRoot);
      break;
    case PRODUCT:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_product, contentRoot);
      contentHolder = new ProductSnippetViewHolder(contentRoot);
      break;
    // Any type without its own case, including future enum values, gets the generic "other" layout
    // and holder.
    default:
      View.inflate(context, R.layout.ooi_snippet_view_list_large_content_other, contentRoot);
      contentHolder = new OtherSnippetViewHolder(contentRoot);
      break;
    }
  }

  /**
   * Only users and organizations get the feed layout; every other type uses the default small
   * gallery layout with a holder bound to the whole view.
   */
  public final void inflateGallerySmallContent(Context context, OoiType type) {
    if (type == null) {
      return;
    }

    ConstraintLayout contentRoot = findViewById(R.id.content);

    switch (type) {
    case USER:
    case ORGANIZATION:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_small_feed, contentRoot);
      contentHolder = new UserSnippetViewHolder(contentRoot);
      break;
    default:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_small_default, contentRoot);
      contentHolder = new SnippetViewHolder(this, showImages, showLabels);
      break;
    }
  }

  /**
   * OTHER and unlisted types inflate the same layout but differ in holder: OTHER uses
   * OtherSnippetViewHolder, the rest a SnippetViewHolder on the whole view without flags.
   */
  public final void inflateListSmallContent(Context context, OoiType type) {
    if (type == null) {
      return;
    }

    ConstraintLayout contentRoot = findViewById(R.id.content);

    switch (type) {
    case USER:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_content_user, contentRoot);
      contentHolder = new UserSnippetViewHolder(contentRoot);
      break;
    case ORGANIZATION:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_content_organization, contentRoot);
      contentHolder = new OrganizationSnippetViewHolder(contentRoot);
      break;
    case CHALLENGE:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_content_challenge, contentRoot);
      contentHolder = new ChallengeSnippetHolder(contentRoot, mode);
      break;
    case SOCIAL_GROUP:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_content_socialgroup, contentRoot);
      contentHolder = new SocialGroupViewHolder(contentRoot);
      break;
    case OTHER:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_content_other, contentRoot);
      contentHolder = new OtherSnippetViewHolder(contentRoot);
      break;
    default:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_content_other, contentRoot);
      contentHolder = new SnippetViewHolder(this);
      break;
    }
  }

  /**
   * Fields are stored first because createContentForMode reads mode, showImages and showLabels.
   * Call once per view; a second call would inflate a second base layout into this view.
   */
  public final void configure(Context context, OoiType type, int mode, boolean showImages, boolean showLabels, boolean showAudioGuide) {
    this.mode = mode;
    this.showLabels = showLabels;
    this.showImages = showImages;
    this.showAudioGuide = showAudioGuide;
    // The mode selects the base layout of the view
    switch (mode) {
    case 3:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_tile, this);
      break;
    case 4:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_tile_dynamic, this);
      break;
    case 5:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_small, this);
      break;
    case 6:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_large, this);
      break;
    case 7:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen, this);
      break;
    case 8:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_with_titles, this);
      break;
    case 9:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_single, this);
      break;
    case 10:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_with_category, this);
      break;
    case 11:
      View.inflate(context, R.layout.ooi_snippet_view_list_small_with_icon_and_count, this);
      break;
    case 12:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_fullscreen_detailed, this);
      break;
    case 13:
      View.inflate(context, R.layout.ooi_snippet_view_flat, this);
      break;
    case 14:
      View.inflate(context, R.layout.ooi_snippet_view_flat_text, this);
      break;
    case 15:
      View.inflate(context, R.layout.ooi_snippet_view_text, this);
      break;
    case 16:
      View.inflate(context, R.layout.ooi_snippet_view_gallery_tile_dynamic_small, this);
      break;
    case 17:
      View.inflate(context, R.layout.ooi_snippet_view_list_image, this);
      break;
    case 1:
      View.inflate(context, R.layout.ooi_snippet_view_list_small, this);
      break;
    // Mode 2 and any unknown mode share the large list layout.
    case 2:
    default:
      View.inflate(context, R.layout.ooi_snippet_view_list_large, this);
      break;
    }

    // Must run after the base layout is inflated, since the content methods look up R.id.content
    // inside it.
    createContentForMode(context, type);


    // Lookups run after both inflations so views from the base layout and the content layout are
    // found; ids absent from both leave the field null.
    textSource = findViewById(R.id.text_source);
    image = findViewById(R.id.image);
    cardView = findViewById(R.id.card_view);
    categoryImage = findViewById(R.id.image_category);
    sourceImage = findViewById(R.id.image_source);
    crownIcon = findViewById(R.id.crown_icon);

    // These four modes have their image height matched through ViewLayoutUtils, and bind loads the
    // largest image variant for the same set.
    if (this.mode == 7 || this.mode == 8
        || this.mode == 9 || this.mode == 12) {
      ViewLayoutUtils.matchImageHeight(image);
    }
  }

  /**
   * Forwards the listener to the holder's onUpdate; before a holder exists this does nothing.
   */
  public void setHighlight(SnippetActionListener listener) {
    if (contentHolder != null) {
      contentHolder.onUpdate(listener);
    }
  }

  /**
   * Gets whether or not we show the category icon at the corner of the
   * image for the given snippet.
   *
   * @param snippet the OoiSnippet for which to look up the icon
   * @return true if we have a category icon
   */
  public final boolean hasCategoryIcon(OoiSnippet snippet) {
    // Nine types never show a corner icon; all other types, including OTHER, pass this check,
    // though bind still needs an icon with an id.
    return snippet.getType() != OoiType.USER
        && snippet.getType() != OoiType.ORGANIZATION
        && snippet.getType() != OoiType.AVALANCHE_REPORT
        && snippet.getType() != OoiType.BASKET
        && snippet.getType() != OoiType.SKI_RUN
        && snippet.getType() != OoiType.CROSS_COUNTRY_SKI_RUN
        && snippet.getType() != OoiType.SLEDGING_TRACK
        && snippet.getType() != OoiType.SNOW_SHOEING_TRACK
        && snippet.getType() != OoiType.WINTER_HIKING_TRACK;
  }

  /**
   * Only challenges hide the source name and favicon; every other type shows them when a source
   * name exists.
   */
  public final boolean showSourceName(OoiSnippet snippet) {
    return snippet.getType() != OoiType.CHALLENGE;
  }

  @Override
  public void bind(OAX oax, GlideRequests glide, FormatterFactory formatter, OoiSnippet snippet) {
    // The whole image section is skipped for layouts without R.id.image, as is clearing any
    // blurred target.
    if (image != null) {
      // Clearing before the new load stops an earlier snippet's blurred background from arriving
      // after this one is bound.
      if (blurredBackgroundTarget != null) {
        glide.clear(blurredBackgroundTarget);
        blurredBackgroundTarget = null;
      }
      // Transition name is built from the snippet id and the image actually displayed, so shared
      // element transitions match the same image on the next screen.
      ViewCompat.setTransitionName(image, ImageUrls.transitionNameOf(snippet.getId(), OoiExtensionsKt.displayPrimaryImage(snippet)));

      GlideRequest<Drawable> request;

      // The first matching branch picks the request: large modes, then user-like types, avalanche
      // reports, offline maps, crossings, and finally a size chosen by mode.
      if (mode == 7 || mode == 8
          || mode == 9 || mode == 12) {
        request = ImageTransforms.loadMaxImage(oax.getContext(), glide, snippet);
      } else if (snippet.getType() == OoiType.USER
          || snippet.getType() == OoiType.ORGANIZATION
          || OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
        final RepositoryManager repositoryManager = RepositoryManager.instance(oax.getContext());
        // Blocking is checked in both directions; either one replaces the profile image with a
        // request built from an OAImage with a null id.
        final boolean isBlocked = repositoryManager.getSocialBlockers().isBlocker(snippet);
        final boolean isBlocking = repositoryManager.getSocialBlocking().isBlocking(snippet);
        if (isBlocking || isBlocked) {
          request = glide.load(OAImage.builder((String) null).build());
        } else if (snippet.getType() == OoiType.ORGANIZATION) {
          // Organizations load the largest image in mode 14 and only their icon in every other
          // mode.
          if (this.mode == 14) {
            request = ImageTransforms.loadMaxImage(oax.getContext(), glide, snippet);
          } else {
            request = ImageTransforms.loadIcon(glide, snippet);
          }
        } else {
          // Users and buddy beacons get a small square image cropped to a circle, with the default
          // profile drawable as placeholder and error image.
          request = ImageTransforms.loadSmallSquareImage(glide, snippet)
              .placeholder(R.drawable.user_profile_image_default)
              .error(R.drawable.user_profile_image_default)
              .circleCrop();
        }
      } else if (snippet.getType() == OoiType.AVALANCHE_REPORT) {
        // Cast holds because the type was checked as AVALANCHE_REPORT. With no danger both levels
        // stay 0.
        AvalancheReportSnippet report = (AvalancheReportSnippet) snippet;
        Danger danger = OoiExtensionsKt.highestRiskDangerOfSnippet(report);
        int highestSector = 0;
        int lowestSector = 0;
        if (danger != null) {
          highestSector = danger.getDangerLevels().getTop();
          lowestSector = danger.getDangerLevels().getBottom();
        }

        // Arguments go lowest then highest: a danger with top 3 and bottom 2 calls
        // loadAltitudeIcon with 2 and then 3.
        request = ImageTransforms.loadAltitudeIcon(getContext(), glide, lowestSector, highestSector, null);
      } else if (snippet.getType() == OoiType.OTHER && snippet instanceof OtherSnippet
          && ((OtherSnippet) snippet).getData() != null
          && ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
        // When no local snapshot URI exists, request becomes null and nothing is loaded into the
        // image.
        final OfflineMapSnippetData offlineMapData = (OfflineMapSnippetData) ((OtherSnippet) snippet).getData();
        final Uri pathUri = MapSnapshotBitmapLoader.uriForOfflineMap(getContext(), offlineMapData.getOfflineMap());
        if (pathUri != null) {
          request = glide.load(PluggableBitmapData.builder().uri(pathUri.toString()).build())
              .priority(Priority.LOW)
              .transition(DrawableTransitionOptions.withCrossFade());
        } else {
          request = null;
        }
      } else if (OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.CROSSING)) {
        final CrossingSnippetData otherData = (CrossingSnippetData) ((OtherSnippet) snippet).getData();
        // The crossing's announcement sign is turned into a drawable resource; without an
        // announcement the request stays null and the image is not loaded.
        if (otherData != null && otherData.getCrossing() != null && otherData.getCrossing().getAnnouncement() != null) {
          request = glide.load(ContextCompat.getDrawable(getContext(), NavigationUtils.drawableForSign(otherData.getCrossing().getAnnouncement().getSign())))
              .priority(Priority.LOW);
        } else {
          request = null;
        }
      } else {
        // Default sizing: mode 13 medium square, mode 14 medium square with a circular border for
        // challenges, all other modes small square.
        if (this.mode == 13) {
          request = ImageTransforms.loadMediumSquareImage(glide, snippet);
        } else if (this.mode == 14) {
          if (snippet.getType() == OoiType.CHALLENGE) {
            // The border size is 140 dp converted to pixels for this device.
            request = ImageTransforms.loadMediumSquareImage(glide, snippet).transform(new ImageTransforms.CircleBorderTransformation(getContext(), DimensionUtils.dpToPixelSize(getContext(), 140.0f)));
          } else {
            request = ImageTransforms.loadMediumSquareImage(glide, snippet);
          }
        } else {
          request = ImageTransforms.loadSmallSquareImage(glide, snippet);
        }
      }

      // Second pass sets scale type and background; it runs even when request is null, and in the
      // final branch it may replace the request.
      if (snippet.getType() == OoiType.USER
          || snippet.getType() == OoiType.ORGANIZATION
          || snippet.getType() == OoiType.AVALANCHE_REPORT
          || OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
        // In modes 13 and 14 the image is centered inside; organizations get a white background
        // inside a card with compat padding and a rounded background, other such types no
        // background.
        if (this.mode == 13 || this.mode == 14) {
          image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

          if (snippet.getType() == OoiType.ORGANIZATION) {
            image.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_white));

            cardView.setUseCompatPadding(true);
            cardView.setBackgroundResource(R.drawable.rounded_corner);
          } else {
            image.setBackground(null);
          }
        } else {
          // For users (and AvalancheReports), we want to see the whole image
          image.setScaleType(ImageView.ScaleType.FIT_CENTER);
          image.setBackground(null);
        }
      } else if (snippet.getType() == OoiType.CHALLENGE && OoiExtensionsKt.requiresAlphaChannel(snippet)) {
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        if (this.mode == 13 || this.mode == 14) {
          final IdObject primaryImage = OoiExtensionsKt.displayPrimaryImage(snippet);
          // A blurred background is loaded only when the displayed image differs from the
          // snippet's primary image; the primary image is then blurred and drawn behind.
          if (snippet.getPrimaryImage() != null &&
              primaryImage != null && !primaryImage.equals(snippet.getPrimaryImage())) {
            blurredBackgroundTarget = ImageTransforms.loadMediumSquareImageWithSource(glide, snippet, snippet.getPrimaryImage(), false)
                .transform(new ImageTransforms.BlurTransformation(getContext())).into(new SimpleTarget<Drawable>() {
              @Override
              public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                final int whiteish = ContextCompat.getColor(OoiSnippetView.this.getContext(), R.color.oa_white);
                // Draws white at alpha 85 of 255, about one third opaque, over the blurred image
                // to lighten it before it becomes the image background.
                resource.setColorFilter(Color.argb(85, Color.red(whiteish), Color.green(whiteish), Color.blue(whiteish)), PorterDuff.Mode.SRC_OVER);
                // Goes through the static accessor to reach the image field from inside the
                // anonymous target.
                OoiSnippetView.getImage(OoiSnippetView.this).setBackground(resource);
              }
            });
          } else {
            image.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_f1));
          }
        } else {
          image.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_transparent));
        }
      } else if (snippet.getType() == OoiType.BASKET) {
        // Baskets only get center crop; their background is not set here.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      } else {
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_background));

        // Placeholders are added only to an existing request; a null request from an earlier
        // branch stays null.
        if (request != null) {
          if (snippet.getType() == OoiType.POI) {
            request = request.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
                .error(R.drawable.ic_pin_snippet_fg_48dp)
                .transition(DrawableTransitionOptions.withCrossFade());
          } else if (snippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
            request = request.placeholder(R.drawable.ic_info_snippet_fg_48dp)
                .error(R.drawable.ic_info_snippet_fg_48dp)
                .transition(DrawableTransitionOptions.withCrossFade());
          } else if (this.mode == 14 && (snippet.getType() == OoiType.TRACK ||
              snippet.getType() == OoiType.TOUR && snippet.getPrimaryImage() == null)) {
            request = glide.load(StaticMapImage.builder(snippet.getId())
                .ooiType(snippet.getType())
                .maintainAspect(StaticMapModule.Size.MEDIUM.getWidth(), StaticMapModule.Size.MEDIUM.getHeight())
                .build());
          } else if (snippet.getType() == OoiType.COMMENT) {
            // A comment with a target reloads a small square image without placeholders; otherwise
            // the image placeholder is added.
            if (((CommentSnippet) snippet).getFor() != null) {
              request = ImageTransforms.loadSmallSquareImage(glide, snippet);
            } else {
              request = request.placeholder(R.drawable.ic_image_snippet_fg_48dp)
                  .error(R.drawable.ic_image_snippet_fg_48dp)
                  .transition(DrawableTransitionOptions.withCrossFade());
            }
          } else if (snippet.getType() == OoiType.OTHER) {
            // Cast assumes every OTHER snippet is an OtherSnippet. Location, segment point,
            // segment and waypoint data get the pin placeholder; other subtypes keep the request
            // unchanged.
            final OtherSnippetData otherData = ((OtherSnippet) snippet).getData();
            if (otherData != null && (otherData.getType() == OtherSnippetData.Type.LOCATION
                || otherData.getType() == OtherSnippetData.Type.SEGMENT_POINT
                || otherData.getType() == OtherSnippetData.Type.SEGMENT
                || otherData.getType() == OtherSnippetData.Type.WAYPOINT)) {
              request = request.placeholder(R.drawable.ic_pin_snippet_fg_48dp)
                  .error(R.drawable.ic_pin_snippet_fg_48dp)
                  .transition(DrawableTransitionOptions.withCrossFade());
            }
          } else {
            request = request.placeholder(R.drawable.ic_image_snippet_fg_48dp)
                .error(R.drawable.ic_image_snippet_fg_48dp)
                .transition(DrawableTransitionOptions.withCrossFade());
          }
        }
      }

      if (request != null) {
        // setForceDarkAllowed needs API level 29 (Q), hence the version check before calling it.
        if (snippet.getType() == OoiType.ORGANIZATION
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && ViewLayoutUtils.isDarkMode(getContext())) {
          // Organization images keep a white background in dark mode
          image.setForceDarkAllowed(false);
          image.setBackgroundColor(getContext().getColor(R.color.oa_white));
        }

        // The request is started only here, after all placeholders, transforms and replacements
        // are applied.
        request.into(image);
      }
    }

    // Category icon section runs only when the layout has R.id.image_category; the branches pick
    // the icon source by snippet kind.
    if (categoryImage != null) {
      RequestBuilder<Drawable> request = null;

      if (OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.WAYPOINT)
          && ((WaypointSnippetData) ((OtherSnippet) snippet).getData()).getWaypoint() != null) {
        final WaypointSnippetData waypointSnippetData = (WaypointSnippetData) ((OtherSnippet) snippet).getData();
        if (waypointSnippetData != null && waypointSnippetData.getWaypoint() != null && waypointSnippetData.getWaypoint().getIcon() != null) {
          ViewCompat.setTransitionName(categoryImage, ImageUrls.iconTransitionNameOf(snippet));
          categoryImage.setVisibility(View.VISIBLE);
          categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_black));

          // The icon loader takes its colour as a hex string, so the white resource colour is
          // converted first.
          final String white = ColorUtils.toHexString(ContextCompat.getColor(getContext(), R.color.oa_white));
          // The waypoint's own icon is drawn white on the black background set just above.
          request = glide.load(
              WaypointIconLoaderFactory.OAWaypointIcon.builder()
                  .from(waypointSnippetData.getWaypoint())
                  .color(white)
                  .build()
          ).priority(Priority.LOW);
        } else {
          categoryImage.setVisibility(View.GONE);
          ViewCompat.setTransitionName(categoryImage, null);
        }
      } else if (OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.SEGMENT)) {
        final SegmentSnippetData segmentSnippetData = (SegmentSnippetData) ((OtherSnippet) snippet).getData();
        if (segmentSnippetData != null && segmentSnippetData.getWaypointIconName() != null) {
          ViewCompat.setTransitionName(categoryImage, ImageUrls.iconTransitionNameOf(snippet));
          categoryImage.setVisibility(View.VISIBLE);
          categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_black));

          final String white = ColorUtils.toHexString(ContextCompat.getColor(getContext(), R.color.oa_white));
          request = glide.load(
              WaypointIconLoaderFactory.OAWaypointIcon.builder()
                  .iconName(segmentSnippetData.getWaypointIconName())
                  .color(white)
                  .build()
          ).priority(Priority.LOW);
        } else {
          categoryImage.setVisibility(View.GONE);
          ViewCompat.setTransitionName(categoryImage, null);
        }
      } else if (snippet.getType() == OoiType.OTHER && snippet instanceof OtherSnippet
          && ((OtherSnippet) snippet).getData() != null
          && ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
        final OfflineMapSnippetData offlineMapData = (OfflineMapSnippetData) ((OtherSnippet) snippet).getData();
        if (offlineMapData != null && offlineMapData.getOfflineMap() != null) {
          ViewCompat.setTransitionName(categoryImage, ImageUrls.iconTransitionNameOf(snippet));
          categoryImage.setVisibility(View.VISIBLE);

          // The icon of the related object's category is used when present, with its own colour as
          // background; otherwise a fixed map drawable is shown on gray.
          if (offlineMapData.getOfflineMap().getRelatedObject() != null
              && offlineMapData.getOfflineMap().getRelatedObject().getCategory() != null
              && offlineMapData.getOfflineMap().getRelatedObject().getCategory().getIcon() != null) {
            final Icon icon = offlineMapData.getOfflineMap().getRelatedObject().getCategory().getIcon();
            request = glide.load(OAImage.builder(icon.getId()).build()).priority(Priority.LOW);
            if (icon.getColor() != null) {
              categoryImage.setBackgroundColor(ColorUtils.toColorInt(icon.getColor()));
            }
          } else {
            categoryImage.setImageResource(R.drawable.ic_map_white_24dp);
            categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.oa_gray_27));
          }
        }
      } else {
        // Starts from the category icon; a guide's guide category or a team activity's activity
        // icon replaces it when present.
        Icon icon;
        if (snippet.getCategory() != null) {
          icon = snippet.getCategory().getIcon();
        } else {
          icon = null;
        }
        if (snippet.getType() == OoiType.GUIDE
            && ((GuideSnippet) snippet).getGuideCategory() != null) {
          icon = ((GuideSnippet) snippet).getGuideCategory().getIcon();
        } else if (snippet.getType() == OoiType.TEAM_ACTIVITY
            && snippet instanceof TeamActivitySnippet) {
          if (((TeamActivitySnippet) snippet).getActivity() != null) {
            icon = ((TeamActivitySnippet) snippet).getActivity().getIcon();
          }
        }

        // Shown only for types allowed by hasCategoryIcon and an icon with an id; otherwise the
        // view is hidden and its transition name cleared so no transition targets it.
        if (hasCategoryIcon(snippet) && icon != null && icon.getId() != null) {
          ViewCompat.setTransitionName(categoryImage, ImageUrls.iconTransitionNameOf(snippet));
          categoryImage.setVisibility(View.VISIBLE);
          request = glide.load(OAImage.builder(icon.getId()).build()).priority(Priority.LOW);

          if (icon.getColor() != null) {
            categoryImage.setBackgroundColor(ColorUtils.toColorInt(icon.getColor()));
          }
        } else {
          categoryImage.setVisibility(View.GONE);
          ViewCompat.setTransitionName(categoryImage, null);
        }
      }

      // Null when the icon is hidden or a fixed drawable was set directly.
      if (request != null) {
        request.into(categoryImage);
      }
    }

    // Source section needs both the text and the favicon view in the layout.
    if (textSource != null && sourceImage != null) {
      Source source = snippet.getMeta() != null ? snippet.getMeta().getSource() : null;
      // a buddy beacon shows the source of its buddy
      if (OoiExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
        source = ((PelvaNixSnippetData) ((OtherSnippet) snippet).getData()).getPelvaNix().getMessage().getBuddy().getMeta().getSource();
      }

      // Without a source name, or for challenges, the text is cleared and hidden with the favicon.
      if (source == null || source.getName() == null || !showSourceName(snippet)) {
        sourceImage.setVisibility(View.GONE);
        textSource.setText("");
        textSource.setVisibility(View.GONE);
      } else {
        textSource.setText(source.getName());
        textSource.setVisibility(View.VISIBLE);

        // Favicon is loaded with alpha enabled at low priority; without a favicon id only the name
        // is shown.
        final String faviconId = source.getFavicon() != null ? source.getFavicon().getId() : null;
        if (faviconId != null) {
          sourceImage.setVisibility(View.VISIBLE);
          glide.load(OAImage.builder(faviconId).alpha(true).build())
              .priority(Priority.LOW)
              .into(sourceImage);
        } else {
          sourceImage.setVisibility(View.GONE);
        }
      }
    }

    if (crownIcon != null) {
      // Visible only for classified POIs; every other snippet hides it.
      crownIcon.setVisibility(OoiExtensionsKt.isClassifiedPoi(snippet)
          ? VISIBLE
          : GONE);
    }

    // All must hold: the flag, the audioguide__enabled resource, a detailed snippet with audio
    // guide images, and below a supported POI type.
    if (showAudioGuide
        && getResources().getBoolean(R.bool.audioguide__enabled)
        && snippet instanceof OoiDetailed && AudioGuideKt.hasAudioGuideImages((OoiDetailed) snippet)
        && snippet instanceof OoiDetailed) {
      OoiDetailed detailed = (OoiDetailed) snippet;
      if (AudioGuideKt.isSupportedPoiType(snippet)) {
        // The player is created on first need; if the layout has no container it stays null and
        // loading is skipped.
        if (audioGuide == null) {
          initAudioGuide(getContext());
        }
        if (audioGuide != null) {
          audioGuide.load(detailed);
        }
      }
    }

    // Covers views configured with a null type: for example OoiSnippetView(context, 2) has no
    // holder, so the first TOUR snippet inflates the tour layout here. Later binds reuse that
    // holder even for snippets of another type.
    if (contentHolder == null) {
      createContentForMode(getContext(), snippet.getType());
    }

    // Type-specific fields are bound last, after the shared views above.
    if (contentHolder != null) {
      contentHolder.bind(oax, glide, formatter, snippet);
    }
  }

  public int getMode() {
    return mode;
  }

  /**
   * Forwarded to the holder's id prefix setting; does nothing until a holder exists.
   */
  public void setDebugShowIds(boolean showIds) {
    if (contentHolder != null) {
      contentHolder.setShowIdPrefix(showIds);
    }
  }

  /**
   * Passes the download state on to the holder; ignored while contentHolder is null.
   */
  public void setOfflineDownloadState(DownloadState state) {
    if (contentHolder != null) {
      contentHolder.onOfflineChanged(state);
    }
  }

  /**
   * Static accessor used by the anonymous blurred background target to set the image background.
   */
  public static ImageView getImage(OoiSnippetView view) {
    return view.image;
  }
}
