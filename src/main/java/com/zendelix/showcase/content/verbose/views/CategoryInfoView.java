/*
 * Fills a horizontal info row for an OOI snippet: a category or type icon, a title, the region,
 * the member count, a date, altitude or distance with a direction arrow, and a classified marker.
 * bindSnippet does all the work and runs only while the bound flag is false. The snippet overload
 * leaves that flag set, so repeat calls do nothing, while the detailed overload clears it and
 * rebinds. The stored snippet is reused by updateDirectionArrow, which onCompassChanged calls with
 * the device azimuth. A tap on the member count sends OPEN_SOCIAL_GROUPS_PARTICIPANTS to the
 * DetailCallback.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import geo2.GeoUtils;

import com.bumptech.glide.Priority;
import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.GroupState;
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant;
import com.zendelix.sdk.objects.ooi.Times;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.List;

import app.list.SnippetBinder;

import app.action2.DetailCallback;
import app.action2.OoiAction;

import app.avalanche.ui.OoiDetailedView;

import androidx.core.content.ContextCompat;

import app.ui.fragments.ColorUtils;

import transitions.ImageUrls;

import app.extensions.LocationExtensionsKt2;
import app.extensions.OoiExtensionsKt;
import app.extensions.SocialGroupUtils;

import app.duration.DateTimeText;
import app.duration.ResourceTextBuilder;
import app.duration.CompassDirection;

import app.units.format.FormatterFactory;
import app.units.format.DistanceFormatter;
import app.units.format.AltitudeFormatter;

import androidx.appcompat.widget.TooltipCompat;

import app.location.LocationUtils;

import app.fennolio.AudioGuideKt;

import com.zendelix.showcase.offline.DownloadState;

/**
 * A widget for showing icon and basic category and region information
 */
public class CategoryInfoView extends LinearLayout implements OoiDetailedView, SnippetBinder {

    /**
     * Set only on the non-basket display path; until then updateDirectionArrow does nothing.
     */
    public OoiSnippet snippet;

    public ImageView iconImage;
    public TextView titleText;
    public TextView membersText;
    public TextView regionText;
    public TextView dateText;

    public View separator;
    public View classifiedSeparator;
    public View classifiedPoiView;

    public View distanceInfoView;
    public View dateSeparator;

    /**
     * Guards bindSnippet so that it binds only once until the detailed bind clears this flag.
     */
    public boolean bound;

    public DetailCallback actionListener;

    public CategoryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    private void initViews(Context context, AttributeSet attrs) {

        inflate(context, R.layout.ooi_details_module_category_info, this);
        setOrientation(LinearLayout.HORIZONTAL);

        iconImage = (ImageView) findViewById(R.id.category_info_image);
        titleText = (TextView) findViewById(R.id.category_info_text);
        regionText = (TextView) findViewById(R.id.category_info_text_region);
        membersText = (TextView) findViewById(R.id.category_info_text_members);
        separator = findViewById(R.id.category_info_separator);
        classifiedSeparator = findViewById(R.id.separator_classified_poi_view);
        classifiedPoiView = findViewById(R.id.classified_poi_view);
        distanceInfoView = findViewById(R.id.distance_info_view);

        dateSeparator = findViewById(R.id.date_info_separator);
        dateText = (TextView) findViewById(R.id.category_info_text_date);

        bound = false;

        // The whole row starts hidden at runtime and is shown only by a bind that finds something
        // to display.
        if (!isInEditMode()) {
            this.setVisibility(GONE);
        }
    }

    @Override
    public void setActionListener(DetailCallback callback) {
        actionListener = callback;
    }

    public final void bindSnippet(OAX oa, GlideRequests glideRequests, OoiSnippet snippet) {
        if (!bound) {
            // Organizations are always hidden. Other snippets are hidden when they have neither a
            // category nor a primary region, except challenges, which are shown without either.
            if (snippet.getType() == OoiType.ORGANIZATION || (snippet.getCategory() == null && snippet.getPrimaryRegion() == null && snippet.getType() != OoiType.CHALLENGE)) {
                setVisibility(GONE);
            } else {

                // A basket shows a star icon and its like count in place of category and region
                // data.
                if (snippet.getType() == OoiType.BASKET) {

                    iconImage.setImageResource(R.drawable.ic_fav_star_32dp);
                    separator.setVisibility(GONE);
                    regionText.setVisibility(GONE);

                    titleText.setVisibility(VISIBLE);
                    // Without community info the count is 0, and the plural resource picks the
                    // text form for that quantity.
                    int count = snippet.getCommunityInfo() != null ? snippet.getCommunityInfo().getStarredCount() : 0;
                    ResourceTextBuilder likeCountText = ResourceTextBuilder.createWithQuantity(oa.getContext(), R.plurals.likeCount_quantity, count);

                    titleText.setText(likeCountText.getText());
                    setVisibility(VISIBLE);
                } else {
                    this.snippet = snippet;

                    if (snippet.getType() == OoiType.SOCIAL_GROUP) {
                        SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) snippet;
                        this.snippet = socialGroupSnippet;
                        // The icon follows the group's visibility; PRIVATE and HIDDEN share the
                        // lock icon.
                        if (socialGroupSnippet.getGroupState() == GroupState.PUBLIC) {
                            iconImage.setImageResource(R.drawable.ic_globe_alt_50);
                        } else if (socialGroupSnippet.getGroupState() == GroupState.PRIVATE) {
                            iconImage.setImageResource(R.drawable.ic_lock_50);
                        } else if (socialGroupSnippet.getGroupState() == GroupState.HIDDEN) {
                            iconImage.setImageResource(R.drawable.ic_lock_50);
                        }
                        iconImage.setVisibility(VISIBLE);
                    } else {
                        // The icon normally comes from the category. A team activity replaces it
                        // with its activity's icon, which is null when the activity is missing,
                        // even if the category has an icon.
                        Icon icon = snippet.getCategory() != null ? snippet.getCategory().getIcon() : null;
                        if (snippet.getType() == OoiType.TEAM_ACTIVITY) {
                            TeamActivitySnippet teamActivitySnippet = (TeamActivitySnippet) snippet;
                            this.snippet = teamActivitySnippet;
                            icon = teamActivitySnippet.getActivity() != null ? teamActivitySnippet.getActivity().getIcon() : null;
                        }
                        // The icon is loaded through Glide at low priority only when it has an id.
                        // The tooltip is the category title, and the background is tinted with the
                        // icon's colour string when one is given.
                        if (icon != null && icon.getId() != null) {
                            TooltipCompat.setTooltipText(iconImage, snippet.getCategory() != null ? snippet.getCategory().getTitle() : null);
                            iconImage.setVisibility(VISIBLE);
                            glideRequests.load(OAImage.builder(icon.getId()).build()).priority(Priority.LOW).into(iconImage);
                            String color = icon.getColor();
                            if (color != null) {
                                iconImage.setBackgroundColor(ColorUtils.parseColor(color));
                            }
                        } else {
                            // Without a usable icon, the image and its tooltip are both cleared.
                            iconImage.setVisibility(GONE);
                            TooltipCompat.setTooltipText(iconImage, null);
                        }
                    }

                    // The title is chosen in this order: the challenge label, the team activity
                    // title, the group privacy label, the category name; with none of these it is
                    // hidden.
                    String categoryName = snippet.getCategory() != null ? snippet.getCategory().getTitle() : null;
                    if (snippet.getType() == OoiType.CHALLENGE) {
                        titleText.setVisibility(VISIBLE);
                        titleText.setText(getResources().getString(R.string.challenge));
                    } else if (snippet.getType() == OoiType.TEAM_ACTIVITY) {
                        titleText.setVisibility(VISIBLE);
                        TeamActivitySnippet teamActivitySnippet = (TeamActivitySnippet) snippet;
                        // The title text is changed only when the activity and its title both
                        // exist.
                        if (teamActivitySnippet.getActivity() != null && teamActivitySnippet.getActivity().getTitle() != null) {
                            titleText.setText(teamActivitySnippet.getActivity().getTitle());
                        }
                    } else if (snippet.getType() == OoiType.SOCIAL_GROUP) {
                        SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) snippet;
                        // HIDDEN and PRIVATE groups both get the private label.
                        switch (socialGroupSnippet.getGroupState()) {
                            case HIDDEN:
                            case PRIVATE:
                                titleText.setText(getResources().getString(R.string.content_private));
                                break;
                            case PUBLIC:
                                titleText.setText(getResources().getString(R.string.content_public));
                                break;
                        }
                        titleText.setVisibility(VISIBLE);
                    } else if (categoryName != null) {
                        titleText.setVisibility(VISIBLE);
                        titleText.setText(categoryName);
                    } else {
                        titleText.setVisibility(GONE);
                    }

                    String regionName = snippet.getPrimaryRegion() == null ? null : snippet.getPrimaryRegion().getTitle();

                    if (regionName != null) {
                        regionText.setVisibility(VISIBLE);
                        regionText.setText(regionName);
                    } else {
                        regionText.setVisibility(GONE);
                    }

                    if (snippet.getType() == OoiType.SOCIAL_GROUP) {
                        membersText.setVisibility(VISIBLE);

                        // Participants are counted unless they are not accepted and are either
                        // invited or requesting. For example, an accepted member counts and a
                        // pending invitee does not; someone not accepted who is neither invited
                        // nor a requestor still counts.
                        List<SocialGroupParticipant> participants = new ArrayList<>();
                        SocialGroupSnippet socialGroupSnippet = (SocialGroupSnippet) snippet;
                        for (SocialGroupParticipant participant : socialGroupSnippet.getParticipants()) {
                            if (!participant.isAccepted() && (participant.isInvited() || participant.isRequestor())) {
                                continue;
                            }
                            participants.add(participant);
                        }

                        int size = participants.size();

                        ResourceTextBuilder stringBuilder = ResourceTextBuilder.createWithQuantity(getContext(), R.plurals.member_quantity, size);
                        membersText.setText(stringBuilder.getText());
                        // The click listener is set only when members may be viewed, and it is
                        // removed if a later bind denies viewing.
                        if (SocialGroupUtils.canViewMembers(socialGroupSnippet, getContext())) {
                            membersText.setOnClickListener(this::onMembersClicked);
                            membersText.setTextColor(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
                        } else {
                            membersText.setOnClickListener(null);
                            membersText.setTextColor(ContextCompat.getColor(getContext(), R.color.oa_gray_57));
                        }
                    } else if (snippet.getType() == OoiType.WEBCAM) {
                        // A webcam shows its altitude when it has a point whose altitude is not
                        // NaN. The direction arrow is hidden because only a height is shown.
                        WebcamSnippet webcamSnippet = (WebcamSnippet) snippet;
                        if (webcamSnippet.getPoint() != null && !Double.isNaN(webcamSnippet.getPoint().getAltitude())) {
                            distanceInfoView.setVisibility(VISIBLE);

                            AltitudeFormatter formatter = FormatterFactory.create(getContext()).createAltitudeFormatter();

                            ImageView distanceImageView = distanceInfoView.findViewById(R.id.distance_info_image);
                            distanceImageView.setVisibility(View.GONE);

                            TextView distanceTextView = distanceInfoView.findViewById(R.id.distance_info_text);
                            distanceTextView.setText(formatter.formatMeters(webcamSnippet.getPoint().getAltitude()));
                        }

                    }
                    // Track snippets get a start date. The time zone comes from the snippet's
                    // times or, failing that, from its point; the start time comes from the times
                    // or, failing that, from the creation timestamp in its meta data.
                    if (snippet instanceof TrackSnippet) {
                        Times times = ((TrackSnippet) snippet).getTimes();
                        String timeZone = times != null ? times.getTimezone() : null;
                        if (timeZone == null) {
                            timeZone = LocationExtensionsKt2.apiLocationToTimeZoneString(((TrackSnippet) snippet).getPoint());
                        }
                        String startTime = times != null ? times.getStartTime() : null;
                        if (startTime == null) {
                            startTime = ((TrackSnippet) snippet).getMeta().getTimestamp().getCreatedAt();
                        }
                        if (startTime != null) {
                            FormatterFactory formatterFactory = FormatterFactory.create(getContext());
                            // The start time is parsed in the chosen zone, then formatted together
                            // with that zone using the given flag value.
                            DateTimeText dateTimeText = formatterFactory.createDateFormatter().parse(startTime, timeZone);
                            dateText.setText(dateTimeText.formatWithZone(131092, timeZone));
                            dateText.setVisibility(VISIBLE);
                            dateSeparator.setVisibility(VISIBLE);
                        }
                    }

                    // The separator appears only between a visible title and a visible region or
                    // member count. For example, a title with neither region nor members leaves it
                    // hidden.
                    if (titleText.getVisibility() == VISIBLE && (regionText.getVisibility() == VISIBLE || membersText.getVisibility() == VISIBLE)) {
                        separator.setVisibility(VISIBLE);
                    } else {
                        separator.setVisibility(GONE);
                    }

                    // For a detailed OOI with audio guide images, the distance view is shown and
                    // filled once with azimuth 0, before any compass reading arrives.
                    if (snippet instanceof OoiDetailed && AudioGuideKt.hasAudioGuideImages((OoiDetailed) snippet)) {
                        distanceInfoView.setVisibility(VISIBLE);
                        updateDirectionArrow(0);
                    }
                    setVisibility(VISIBLE);
                    // Challenges and social groups have their content centred in the row.
                    if (snippet.getType() == OoiType.CHALLENGE || snippet.getType() == OoiType.SOCIAL_GROUP) {
                        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                }
            }
            // The classified marker is set on every path, including hidden and basket snippets.
            if (OoiExtensionsKt.isClassifiedPoi(snippet)) {
                classifiedPoiView.setVisibility(VISIBLE);
                classifiedSeparator.setVisibility(VISIBLE);
            } else {
                classifiedPoiView.setVisibility(GONE);
                classifiedSeparator.setVisibility(GONE);
            }

            // Marking the view as bound makes later snippet binds do nothing until the detailed
            // bind clears the flag.
            bound = true;
        }

    }

    @Override
    public void bind(OAX oa, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiSnippet snippet) {
        bindSnippet(oa, glideRequests, snippet);
    }

    public final void onMembersClicked(View v) {
        if (actionListener != null) {
            actionListener.onResult(OoiAction.OPEN_SOCIAL_GROUPS_PARTICIPANTS);
        }
    }

    public void onCompassChanged(int azimuth, float x, float y, int roundedAzimuth) {
        updateDirectionArrow(azimuth);
    }

    /**
     * Needs the stored snippet's point and a last known location; otherwise nothing changes. It
     * shows the long-distance text to the point and an arrow for the bearing relative to the
     * azimuth.
     */
    public final void updateDirectionArrow(int azimuth) {
        if (snippet != null && snippet.getPoint() != null) {
            Location lastLocation = LocationUtils.getLastKnownLocation(getContext());
            if (lastLocation != null) {
                double distance = GeoUtils.distance(LocationExtensionsKt2.toLocation(snippet.getPoint()), lastLocation);
                DistanceFormatter formatter = FormatterFactory.create(getContext()).createDistanceFormatter();
                TextView distanceTextView = distanceInfoView.findViewById(R.id.distance_info_text);
                distanceTextView.setText(formatter.formatLongDistance(distance));

                float directionToPoint = lastLocation.bearingTo(LocationExtensionsKt2.toLocation(snippet.getPoint()));
                // The relative direction is the bearing minus the azimuth, cut to an int. For
                // example, a bearing of 90.7 with azimuth 45 gives 45.
                int direction = (int) (directionToPoint - azimuth);
                int icon;

                CompassDirection compassDirection = CompassDirection.Companion.fromDegrees(direction);
                switch (compassDirection) {
                    case NORTH:
                        icon = R.drawable.ic_arrow_up75;
                        break;
                    case NORTH_EAST:
                        icon = R.drawable.ic_arrow_up_right75;
                        break;
                    case EAST:
                        icon = R.drawable.ic_arrow_right75;
                        break;
                    case SOUTH_EAST:
                        icon = R.drawable.ic_arrow_down_right75;
                        break;
                    case SOUTH:
                        icon = R.drawable.ic_arrow_down75;
                        break;
                    case SOUTH_WEST:
                        icon = R.drawable.ic_arrow_down_left75;
                        break;
                    case WEST:
                        icon = R.drawable.ic_arrow_left75;
                        break;
                    case NORTH_WEST:
                        icon = R.drawable.ic_arrow_up_left75;
                        break;
                    // Any direction not listed falls back to the up arrow.
                    default:
                        icon = R.drawable.ic_arrow_up75;
                }

                ImageView distanceImageView = distanceInfoView.findViewById(R.id.distance_info_image);
                // Shown again here because the webcam branch may have hidden the arrow image.
                distanceImageView.setVisibility(View.VISIBLE);

                distanceImageView = distanceInfoView.findViewById(R.id.distance_info_image);
                distanceImageView.setImageResource(icon);
            }
        }
    }

    public void setOfflineDownloadState(DownloadState downloadState) {
    }

    @Override
    public void bind(OAX oa, GlideRequests glideRequests, FormatterFactory formatterFactory, OoiDetailed ooi) {
        bound = false;
        bindSnippet(oa, glideRequests, ooi);
    }
}
