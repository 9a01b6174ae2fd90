/*
 * Renders the body shared by comment and task rows: a strip of up to three thumbnails, a count
 * when there are more images, then type-specific content. bind stores the date formatter and Glide
 * requests, fills the strip, and finally calls apply so the object reaches one handle overload.
 * Every overload is empty here, so a subclass overrides only the types it renders. Thumbnail taps
 * report positions 0 to 2 to the image listener, and getSharedElements offers the visible
 * thumbnails for shared-element transitions.
 */
package app.task.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Product;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.duration.NumberFormatter;
import app.duration.ResourceTextBuilder;
import app.gallery.ImageTransforms;
import app.list.OoiDetailedBinder;
import app.units.format.DateFormatter;
import app.units.format.FormatterFactory;

import transitions.ImageUrls;

import androidx.core.view.ViewCompat;

/**
 * The class is abstract; CommentItemView creates a CommentContent for comments and a
 * TaskViewHolder for tasks.
 */
public abstract class DetailedContent implements OoiDetailedBinder, OoiDetailedAction, ImageUrls.SharedElementProvider
{
  /**
   * All five views are found once in the constructor from the body container and are reused on
   * every bind.
   */
  @NonNull
  public final ImageView imageOne;

  @NonNull
  public final ImageView imageTwo;

  @NonNull
  public final ImageView imageThree;

  /**
   * Shown only when the object has more than three images.
   */
  @NonNull
  public final TextView imageCountView;

  /**
   * This is the strip container; bind hides it when the object has no images.
   */
  @NonNull
  public final ViewGroup imagesLayout;

  // region [SharedElements]

  @Override
  public List<Pair<View, String>> getSharedElements(Object... parameters)
  {
    // The parameters are not used; the result lists thumbnails one, two and three in that order,
    // skipping any that is not visible or has no transition name.
    List<Pair<View, String>> result = new ArrayList<>();

    // A thumbnail hidden by a previous bind keeps its old transition name, so its visibility is
    // checked first.
    String transitionNameOne = imageOne != null && imageOne.getVisibility() == View.VISIBLE ? ViewCompat.getTransitionName(imageOne) : null;

    if (transitionNameOne != null) {
      result.add(new Pair<>(imageOne, transitionNameOne));
    }

    String transitionNameTwo = imageTwo != null && imageTwo.getVisibility() == View.VISIBLE ? ViewCompat.getTransitionName(imageTwo) : null;

    if (transitionNameTwo != null) {
      result.add(new Pair<>(imageTwo, transitionNameTwo));
    }

    String transitionNameThree = imageThree != null && imageThree.getVisibility() == View.VISIBLE ? ViewCompat.getTransitionName(imageThree) : null;

    if (transitionNameThree != null) {
      result.add(new Pair<>(imageThree, transitionNameThree));
    }

    return result;
  }

  // endregion [SharedElements]

  @Nullable
  public GlideRequests glideRequests;

  // region [MEMBER]

  @Nullable
  public DateFormatter dateFormatter;

  /**
   * CommentItemView sets this to its onAuthorSelected after each bind.
   */
  @Nullable
  public CommentItemView.AuthorClickListener authorClickListener;

  /**
   * This is read at tap time, so a listener set after construction, as CommentItemView does after
   * each bind, still applies.
   */
  @Nullable
  public CommentItemView.ImageClickListener imageClickListener;

  // endregion [MEMBER]

  public DetailedContent(@NonNull ViewGroup view)
  {
    // Find views
    imagesLayout = view.findViewById(R.id.layout_images);
    imageOne = view.findViewById(R.id.image_one);
    imageTwo = view.findViewById(R.id.image_two);
    imageThree = view.findViewById(R.id.image_three);
    imageCountView = view.findViewById(R.id.text_image_count);

    // Listen to user interaction
    imageOne.setOnClickListener(this::onImageOneClick);
    // Each thumbnail is wired once to a fixed position, and the listener it reports to is looked
    // up on each tap.
    imageTwo.setOnClickListener(this::onImageTwoClick);
    imageThree.setOnClickListener(this::onImageThreeClick);
  }

  // region [LISTENER]

  public final void onImageOneClick(View view)
  {
    // The first thumbnail always shows image 0, so it reports position 0.
    if (imageClickListener != null) {
      imageClickListener.onImageClicked(0);
    }
  }

  public final void onImageTwoClick(View view)
  {
    // The second thumbnail reports position 1 and is shown only when there are at least two
    // images.
    if (imageClickListener != null) {
      imageClickListener.onImageClicked(1);
    }
  }

  public final void onImageThreeClick(View view)
  {
    // The third thumbnail reports position 2 and is shown only when there are at least three
    // images.
    if (imageClickListener != null) {
      imageClickListener.onImageClicked(2);
    }
  }

  // endregion [LISTENER]

  public void setAuthorClickListener(@Nullable CommentItemView.AuthorClickListener authorClickListener)
  {
    this.authorClickListener = authorClickListener;
  }

  /**
   * Empty by default: when apply reaches a type that no subclass overrides, the body shows only
   * the thumbnail strip.
   */
  @Override
  public void handle(@NonNull AccessibilityReport accessibilityReport)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull AvalancheReport avalancheReport)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Basket basket)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Challenge challenge)
  {
    // Nop
  }

  /**
   * CommentContent overrides this and calls super first, which does nothing.
   */
  @Override
  public void handle(@NonNull Comment comment)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Condition condition)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull CrossCountrySkiRun crossCountrySkiRun)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull CustomPage customPage)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Document document)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Event event)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Facility facility)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Gastronomy gastronomy)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Guide guide)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Hut hut)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Image image)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull KnowledgePage knowledgePage)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull LandingPage landingPage)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Literature literature)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Lodging lodging)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull MountainLift mountainLift)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Offer offer)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Organization organization)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Poi poi)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Product product)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Region region)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull SkiResort skiResort)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull SkiRun skiRun)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull SledgingTrack sledgingTrack)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull SnowShoeingTrack snowShoeingTrack)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull SocialGroup socialGroup)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Story story)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Task task)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull TeamActivity teamActivity)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Tour tour)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Track track)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull User user)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull Webcam webcam)
  {
    // Nop
  }

  @Override
  public void handle(@NonNull WinterHikingTrack winterHikingTrack)
  {
    // Nop
  }

  /**
   * CommentItemView calls this after each bind with its own onImageClick.
   */
  public void setImageClickListener(@Nullable CommentItemView.ImageClickListener imageClickListener)
  {
    this.imageClickListener = imageClickListener;
  }

  /**
   * Stores the formatter and image loader first, then fills the thumbnails, then dispatches to the
   * matching handle overload; subclasses reading dateFormatter depend on this order.
   */
  @Override
  public void bind(@NonNull OAX oax, @NonNull GlideRequests glideRequests, @NonNull FormatterFactory formatterFactory, @NonNull OoiDetailed ooiDetailed)
  {
    // A fresh formatter is created from the passed factory on every bind, replacing the previous
    // one.
    this.dateFormatter = formatterFactory.createDateFormatter();
    this.glideRequests = glideRequests;

    // If any strip view is missing, the strip is left untouched, but the dispatch below still
    // runs.
    if (imagesLayout != null && imageOne != null && imageTwo != null && imageThree != null && imageCountView != null) {
      // With no images, the strip and each thumbnail are hidden, so a reused body shows none.
      if (ooiDetailed.getImages().isEmpty()) {
        imagesLayout.setVisibility(View.GONE);
        imageOne.setVisibility(View.GONE);
        imageTwo.setVisibility(View.GONE);
        imageThree.setVisibility(View.GONE);
      } else {
        imagesLayout.setVisibility(View.VISIBLE);

        imageOne.setVisibility(View.VISIBLE);
        // The empty case handled above guarantees that index 0 exists.
        Image image0 = ooiDetailed.getImages().get(0);
        // getSharedElements later returns the transition name set here for this thumbnail.
        ViewCompat.setTransitionName(imageOne, ImageUrls.transitionNameOf(null, image0));
        // The same drawable serves as the placeholder while loading and as the image on a load
        // error.
        ImageTransforms.loadSmallSquareImage(glideRequests, image0)
          .placeholder(R.drawable.ic_image_snippet_fg_48dp)
          .error(R.drawable.ic_image_snippet_fg_48dp)
          .into(imageOne);

        // Two or more images show the second thumbnail; otherwise it is hidden, so a reused body
        // drops any old one.
        if (ooiDetailed.getImages().size() > 1) {
          imageTwo.setVisibility(View.VISIBLE);
          Image image1 = ooiDetailed.getImages().get(1);
          ViewCompat.setTransitionName(imageTwo, ImageUrls.transitionNameOf(null, image1));
          ImageTransforms.loadSmallSquareImage(glideRequests, image1)
            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
            .error(R.drawable.ic_image_snippet_fg_48dp)
            .into(imageTwo);
        } else {
          imageTwo.setVisibility(View.GONE);
        }

        // The third thumbnail follows the same rule and needs at least three images.
        if (ooiDetailed.getImages().size() > 2) {
          imageThree.setVisibility(View.VISIBLE);
          Image image2 = ooiDetailed.getImages().get(2);
          ViewCompat.setTransitionName(imageThree, ImageUrls.transitionNameOf(null, image2));
          ImageTransforms.loadSmallSquareImage(glideRequests, image2)
            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
            .error(R.drawable.ic_image_snippet_fg_48dp)
            .into(imageThree);
        } else {
          imageThree.setVisibility(View.GONE);
        }

        // The count appears only when there are more than three images.
        if (ooiDetailed.getImages().size() > 3) {
          imageCountView.setVisibility(View.VISIBLE);
          // The value passed is the image count minus two: 5 images show three thumbnails and the
          // value 3, formatted for the default locale.
          imageCountView.setText(
            ResourceTextBuilder
              .createWithResource(imageCountView.getContext(), R.string.count_plus)
              .withValue(NumberFormatter.groupedWhole().formatValue(Locale.getDefault(), ooiDetailed.getImages().size() - 2))
              .getText()
          );
        } else {
          // Three or fewer images need no count.
          imageCountView.setVisibility(View.GONE);
        }
      }
    }

    // For a Comment object this reaches handle(Comment), which CommentContent overrides.
    ooiDetailed.apply(this);
  }
}
