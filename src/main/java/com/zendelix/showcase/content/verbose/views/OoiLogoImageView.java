/*
 * Shows a small logo or icon for a detailed object, and keeps it hidden until a type-specific
 * handler finds something to show. bind stores the Glide request manager and then passes this view
 * to the detailed object's apply, which reaches the matching handle overload. Only the Challenge,
 * Organization, SocialGroup and TeamActivity overloads do anything; every other type leaves the
 * view GONE. glideRequests must be stored before the Challenge or Organization handler runs,
 * because both load through it. The imageLoaded flag lets the first remote image win, so later
 * Challenge or Organization calls skip loading.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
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
import com.zendelix.showcase.framework.ViewLayoutUtils;

import app.action2.DetailCallback;

import app.avalanche.ui.OoiDetailedView;

import app.units.format.FormatterFactory;

import app.display.DimensionUtils;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class OoiLogoImageView extends ConstraintLayout implements OoiDetailedView, OoiDetailedAction {

	public ImageView logoImage;
	public GlideRequests glideRequests;
	/**
	 * Set to true just before a remote load starts, and only init sets it back to false. The
	 * SocialGroup and TeamActivity handlers neither read nor set it.
	 */
	public boolean imageLoaded;

	/**
	 * Left empty because this view raises no callbacks, so a listener passed here is dropped.
	 */
	@Override
	public void setListener(DetailCallback listener) {

	}

	public OoiLogoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Starts GONE so that an object with no logo takes no layout space.
	 */
	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.view_logo_image, this);
		logoImage = findViewById(R.id.ooi_logo_image_image);
		setVisibility(GONE);
		imageLoaded = false;
	}

	/**
	 * glideRequests is stored before apply because the handlers reached through apply load with
	 * it.
	 */
	@Override
	public void bind(OAX OAX, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed detailed) {
		this.glideRequests = glideRequests;
		detailed.apply(this);
	}

	@Override
	public void handle(AccessibilityReport accessibilityReport) {

	}

	@Override
	public void handle(AvalancheReport avalancheReport) {

	}

	@Override
	public void handle(Basket basket) {

	}

	@Override
	public void handle(Challenge challenge) {
		// Each list and image must be non-null and non-empty before indexing. Only the first image
		// of the first profile badge is used; with two badges, the second badge is ignored.
		if (challenge.getProfileBadges() != null && !challenge.getProfileBadges().isEmpty() && challenge.getProfileBadges().get(0).getImages() != null && !challenge.getProfileBadges().get(0).getImages().isEmpty()) {
			String imageId = challenge.getProfileBadges().get(0).getImages().get(0).getId();
			// A null id, or an image that has already loaded, leaves the view as it was.
			if (!imageLoaded && imageId != null) {
				imageLoaded = true;
				setVisibility(VISIBLE);
				// Requests the icon-sized image, shows the default badge drawable until it
				// arrives, crops it to a circle and loads at low priority.
				glideRequests
						.load(OAImage.builder(imageId).icon().build())
						.placeholder(R.drawable.ic_badge_default)
						.circleCrop()
						.priority(Priority.LOW)
						.into(logoImage);
			}
		}
	}

	@Override
	public void handle(Comment comment) {

	}

	@Override
	public void handle(Condition condition) {

	}

	@Override
	public void handle(CrossCountrySkiRun crossCountrySkiRun) {

	}

	@Override
	public void handle(CustomPage customPage) {

	}

	@Override
	public void handle(Document document) {

	}

	@Override
	public void handle(Event event) {

	}

	@Override
	public void handle(Facility facility) {

	}

	@Override
	public void handle(Gastronomy gastronomy) {

	}

	@Override
	public void handle(Guide guide) {

	}

	@Override
	public void handle(Hut hut) {

	}

	@Override
	public void handle(Image image) {

	}

	@Override
	public void handle(KnowledgePage knowledgePage) {

	}

	@Override
	public void handle(LandingPage landingPage) {

	}

	@Override
	public void handle(Literature literature) {

	}

	@Override
	public void handle(Lodging lodging) {

	}

	@Override
	public void handle(MountainLift mountainLift) {

	}

	@Override
	public void handle(Offer offer) {

	}

	@Override
	public void handle(Poi poi) {

	}

	@Override
	public void handle(Product product) {

	}

	@Override
	public void handle(Region region) {

	}

	@Override
	public void handle(SkiResort skiResort) {

	}

	@Override
	public void handle(SkiRun skiRun) {

	}

	@Override
	public void handle(SledgingTrack sledgingTrack) {

	}

	@Override
	public void handle(SnowShoeingTrack snowShoeingTrack) {

	}

	@Override
	public void handle(Story story) {

	}

	@Override
	public void handle(Task task) {

	}

	@Override
	public void handle(Tour tour) {

	}

	@Override
	public void handle(Track track) {

	}

	@Override
	public void handle(User user) {

	}

	@Override
	public void handle(Webcam webcam) {

	}

	@Override
	public void handle(WinterHikingTrack winterHikingTrack) {

	}

	@Override
	public void handle(Organization organization) {
		// A missing primary image leaves imageId null, so the view stays hidden.
		String imageId = null;
		if (organization.getPrimaryImage() != null) {
			imageId = organization.getPrimaryImage().getId();
		}
		if (!imageLoaded && imageId != null) {
			imageLoaded = true;
			setVisibility(VISIBLE);
			// setForceDarkAllowed exists only from API 29 (Q). In dark mode the logo is kept out
			// of forced darkening and painted on white, so it keeps its own colours.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				boolean isDarkMode = ViewLayoutUtils.isDarkMode(getContext());
				if (isDarkMode) {
					logoImage.setForceDarkAllowed(false);
					logoImage.setBackgroundColor(getContext().getColor(R.color.oa_white));
				}
			}
			//noinspection CheckResult
			glideRequests
					.load(OAImage.builder(imageId).alpha(true).icon().build())
					.priority(Priority.LOW)
					.format(DecodeFormat.PREFER_ARGB_8888)
					.transition(DrawableTransitionOptions.withCrossFade())
					.into(logoImage);
		}
	}

	@Override
	public void handle(SocialGroup socialGroup) {
		// Uses a bundled drawable, so no load or imageLoaded check is needed and each call sets
		// the icon again. Changing the height in the existing layout params does not trigger
		// layout by itself, hence requestLayout.
		setVisibility(VISIBLE);
		logoImage.setImageResource(R.drawable.ic_social_group_users);
		// Scale the icon up by increasing the view height
		logoImage.getLayoutParams().height = DimensionUtils.dpToPixelSize(getContext(), 44f);
		logoImage.requestLayout();
	}

	@Override
	public void handle(TeamActivity teamActivity) {
		// Same steps as the SocialGroup handler but with the team activity icon, and the height is
		// again converted from 44dp to pixels for the current screen density.
		setVisibility(VISIBLE);
		logoImage.setImageResource(R.drawable.ic_teamactivity_24dp);
		// Scale the icon up by increasing the view height
		logoImage.getLayoutParams().height = DimensionUtils.dpToPixelSize(getContext(), 44f);
		logoImage.requestLayout();
	}

}
