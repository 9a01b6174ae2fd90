/*
 * Parcels any OoiSnippet by picking a wrapper that matches its runtime class and writing that
 * wrapper as a nested parcelable. writeParcel hands the snippet to wrap, which tests the known
 * snippet classes one by one and falls back to OtherSnippetWrapper. Parcel.writeParcelable then
 * records the chosen wrapper's class name before its content. readParcel lets readParcelable look
 * up that class and its CREATOR, so the same wrapper decodes the bytes, and then unwraps the
 * snippet. A new snippet class with its own wrapper needs a branch in wrap, but reading needs no
 * change.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CrossCountrySkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.MountainLiftSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ProductSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiRunSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SledgingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SnowShoeingTrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SocialGroupSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.snippet.WinterHikingTrackSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * {@link Parcelable} for any {@link OoiSnippet}: the wrapper of the snippet's class is written as a
 * nested parcelable, so reading picks the same wrapper back. Types without a wrapper of their own
 * travel as JSON.
 */
public class OoiSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    public OoiSnippetWrapper(OoiSnippet value) {
        super(value);
    }

    private OoiSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    public OoiSnippet readParcel(Parcel in) {
        // No type is passed here: the class name stored in the parcel decides which wrapper comes
        // back, and this class's loader must be able to find that wrapper.
        BaseParcelableWrapper<?> wrapper = in.readParcelable(OoiSnippetWrapper.class.getClassLoader());
        // A null entry in the parcel gives a null wrapper and so a null snippet. Otherwise the
        // value is cast from the wrapper's wildcard type back to OoiSnippet.
        return wrapper != null ? (OoiSnippet) wrapper.value() : null;
    }

    @Override
    public void writeParcel(OoiSnippet obj, Parcel dest, int objFlags) {
        // The caller's flags are passed down unchanged, so the nested wrapper writes under the
        // same settings.
        dest.writeParcelable(wrap(obj), objFlags);
    }

    /**
     * Returns the wrapper for the first class the snippet is an instance of. Because instanceof
     * also matches subclasses, a snippet class that extends another listed class must be tested
     * before its parent, or the parent's wrapper would write it. A null snippet matches no test
     * and ends in OtherSnippetWrapper.
     */
    private static BaseParcelableWrapper<? extends OoiSnippet> wrap(OoiSnippet snippet) {
        // Each branch casts right after a matching instanceof, so the cast cannot fail. The checks
        // run in alphabetical order of class name.
        if (snippet instanceof AccessibilityReportSnippet) {
            return new AccessibilityReportSnippetWrapper((AccessibilityReportSnippet) snippet);
        }
        if (snippet instanceof AvalancheReportSnippet) {
            return new AvalancheReportSnippetWrapper((AvalancheReportSnippet) snippet);
        }
        if (snippet instanceof BasketSnippet) {
            return new BasketSnippetWrapper((BasketSnippet) snippet);
        }
        if (snippet instanceof ConditionSnippet) {
            return new ConditionSnippetWrapper((ConditionSnippet) snippet);
        }
        if (snippet instanceof CrossCountrySkiRunSnippet) {
            return new CrossCountrySkiRunSnippetWrapper((CrossCountrySkiRunSnippet) snippet);
        }
        if (snippet instanceof CustomPageSnippet) {
            return new CustomPageSnippetWrapper((CustomPageSnippet) snippet);
        }
        if (snippet instanceof DocumentSnippet) {
            return new DocumentSnippetWrapper((DocumentSnippet) snippet);
        }
        if (snippet instanceof EventSnippet) {
            return new EventSnippetWrapper((EventSnippet) snippet);
        }
        if (snippet instanceof FacilitySnippet) {
            return new FacilitySnippetWrapper((FacilitySnippet) snippet);
        }
        if (snippet instanceof GastronomySnippet) {
            return new GastronomySnippetWrapper((GastronomySnippet) snippet);
        }
        if (snippet instanceof GuideSnippet) {
            return new GuideSnippetWrapper((GuideSnippet) snippet);
        }
        if (snippet instanceof HutSnippet) {
            return new HutSnippetWrapper((HutSnippet) snippet);
        }
        if (snippet instanceof ImageSnippet) {
            return new ImageSnippetWrapper((ImageSnippet) snippet);
        }
        if (snippet instanceof KnowledgePageSnippet) {
            return new KnowledgePageSnippetWrapper((KnowledgePageSnippet) snippet);
        }
        if (snippet instanceof LandingPageSnippet) {
            return new LandingPageSnippetWrapper((LandingPageSnippet) snippet);
        }
        if (snippet instanceof MountainLiftSnippet) {
            return new MountainLiftSnippetWrapper((MountainLiftSnippet) snippet);
        }
        if (snippet instanceof OfferSnippet) {
            return new OfferSnippetWrapper((OfferSnippet) snippet);
        }
        if (snippet instanceof OrganizationSnippet) {
            return new OrganizationSnippetWrapper((OrganizationSnippet) snippet);
        }
        if (snippet instanceof PoiSnippet) {
            return new PoiSnippetWrapper((PoiSnippet) snippet);
        }
        if (snippet instanceof ProductSnippet) {
            return new ProductSnippetWrapper((ProductSnippet) snippet);
        }
        if (snippet instanceof RegionSnippet) {
            return new RegionSnippetWrapper((RegionSnippet) snippet);
        }
        if (snippet instanceof SkiResortSnippet) {
            return new SkiResortSnippetWrapper((SkiResortSnippet) snippet);
        }
        if (snippet instanceof SkiRunSnippet) {
            return new SkiRunSnippetWrapper((SkiRunSnippet) snippet);
        }
        if (snippet instanceof SledgingTrackSnippet) {
            return new SledgingTrackSnippetWrapper((SledgingTrackSnippet) snippet);
        }
        if (snippet instanceof SnowShoeingTrackSnippet) {
            return new SnowShoeingTrackSnippetWrapper((SnowShoeingTrackSnippet) snippet);
        }
        if (snippet instanceof SocialGroupSnippet) {
            return new SocialGroupSnippetWrapper((SocialGroupSnippet) snippet);
        }
        if (snippet instanceof StorySnippet) {
            return new StorySnippetWrapper((StorySnippet) snippet);
        }
        if (snippet instanceof TaskSnippet) {
            return new TaskSnippetWrapper((TaskSnippet) snippet);
        }
        if (snippet instanceof TeamActivitySnippet) {
            return new TeamActivitySnippetWrapper((TeamActivitySnippet) snippet);
        }
        // For example, a TourSnippet that reaches this test gets a TourSnippetWrapper. Its class
        // name is written into the parcel and later selects TourSnippetWrapper.CREATOR when
        // reading.
        if (snippet instanceof TourSnippet) {
            return new TourSnippetWrapper((TourSnippet) snippet);
        }
        if (snippet instanceof TrackSnippet) {
            return new TrackSnippetWrapper((TrackSnippet) snippet);
        }
        if (snippet instanceof UserSnippet) {
            return new UserSnippetWrapper((UserSnippet) snippet);
        }
        if (snippet instanceof WebcamSnippet) {
            return new WebcamSnippetWrapper((WebcamSnippet) snippet);
        }
        if (snippet instanceof WinterHikingTrackSnippet) {
            return new WinterHikingTrackSnippetWrapper((WinterHikingTrackSnippet) snippet);
        }
        // Any snippet not matched above, including a snippet class added without its own branch
        // here, is written through OtherSnippetWrapper.
        return new OtherSnippetWrapper(snippet);
    }

    /**
     * Parcel.readParcelable finds this field by name through reflection when it reads an
     * OoiSnippetWrapper, so the field must stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<OoiSnippetWrapper> CREATOR = new Parcelable.Creator<OoiSnippetWrapper>() {
        @Override
        public OoiSnippetWrapper createFromParcel(Parcel in) {
            return new OoiSnippetWrapper(in);
        }

        @Override
        public OoiSnippetWrapper[] newArray(int size) {
            return new OoiSnippetWrapper[size];
        }
    };
}
