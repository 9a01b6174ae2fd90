/*
 * Round-trips a Texts object through an Android Parcel as a flat run of 45 nullable strings, one
 * per text field. writeParcel writes them through the getters in a fixed order, and readParcel
 * reads them back in that same order into locals, then hands them to the builder by name. Because
 * every field is a string, a mismatch in order raises no error; it quietly puts text into the
 * wrong field. CREATOR sends incoming Parcels to the private constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * @suppress
 */
class TextsWrapper extends BaseParcelableWrapper<Texts> {

    /**
     * Android finds this static CREATOR to rebuild the wrapper; newArray only allocates, leaving
     * every slot null.
     */
    public static final Creator<TextsWrapper> CREATOR = new Creator<TextsWrapper>()
    {
        @Override
        public TextsWrapper createFromParcel(Parcel source)
        {
            return new TextsWrapper(source);
        }

        @Override
        public TextsWrapper[] newArray(int size)
        {
            return new TextsWrapper[size];
        }
    };

    public TextsWrapper(Texts texts)
    {
        super(texts);
    }

    /**
     * Returns a new Texts built from the 45 strings; no string is checked or trimmed, so empty and
     * null values pass through unchanged.
     */
    @Override
    public Texts readParcel(Parcel in)
    {
        // short and long are Java keywords and cannot name variables, so aShort and aLong hold the
        // values written from getShort and getLong and go to shortText and longText.
        String aShort = in.readString();
        String aLong = in.readString();
        String directions = in.readString();
        String publicTransit = in.readString();
        String gettingThere = in.readString();
        String parking = in.readString();
        String startingPoint = in.readString();
        String safetyGuidelines = in.readString();
        String equipment = in.readString();
        String tip = in.readString();
        String additionalInformation = in.readString();
        String destination = in.readString();
        String groundDescription = in.readString();
        String crestDescription = in.readString();
        String businessHours = in.readString();
        String nordicText = in.readString();
        String skiText = in.readString();
        String reachabilityText = in.readString();
        String recommendedMaps = in.readString();
        String recommendedLiterature = in.readString();
        String aboutMe = in.readString();
        String keyDesc = in.readString();
        String seminarDesc = in.readString();
        String winterRoomDesc = in.readString();
        String fee = in.readString();
        String welcomeText = in.readString();
        String locationDescription = in.readString();
        String pricing = in.readString();
        String terms = in.readString();
        String services = in.readString();
        String menuTitle = in.readString();
        String weatherDescription = in.readString();
        String riskDescription = in.readString();
        String headline = in.readString();
        String avalancheDanger = in.readString();
        String highlights = in.readString();
        String snowpackStructure = in.readString();
        String trend = in.readString();
        String rules = in.readString();
        String wellnessDescription = in.readString();
        String surroundingsDescription = in.readString();
        // kitchenDescription is read before roomsDescription because writeParcel writes them in
        // that order; the builder below names them the other way round, which is harmless because
        // builder calls are matched by name, not position.
        String kitchenDescription = in.readString();
        String roomsDescription = in.readString();
        String placeOfStartActivity = in.readString();
        // onCompletionText is the last string written, so it is read last; a field appended to
        // writeParcel must be read after it here, or every later value shifts.
        String onCompletionText = in.readString();

        // Call order in this chain does not matter; only the order of the readString calls above
        // must match writeParcel.
        return Texts.builder()
                .shortText(aShort)
                .longText(aLong)
                .directions(directions)
                .publicTransit(publicTransit)
                .gettingThere(gettingThere)
                .parking(parking)
                .startingPoint(startingPoint)
                .safetyGuidelines(safetyGuidelines)
                .equipment(equipment)
                .tip(tip)
                .additionalInformation(additionalInformation)
                .destination(destination)
                .groundDescription(groundDescription)
                .crestDescription(crestDescription)
                .businessHours(businessHours)
                .nordicText(nordicText)
                .skiText(skiText)
                .reachabilityText(reachabilityText)
                .recommendedMaps(recommendedMaps)
                .recommendedLiterature(recommendedLiterature)
                .aboutMe(aboutMe)
                .keyDesc(keyDesc)
                .seminarDesc(seminarDesc)
                .winterRoomDesc(winterRoomDesc)
                .fee(fee)
                .welcomeText(welcomeText)
                .locationDescription(locationDescription)
                .pricing(pricing)
                .terms(terms)
                .services(services)
                .menuTitle(menuTitle)
                .weatherDescription(weatherDescription)
                .riskDescription(riskDescription)
                .headline(headline)
                .avalancheDanger(avalancheDanger)
                .highlights(highlights)
                .snowpackStructure(snowpackStructure)
                .trend(trend)
                .rules(rules)
                .wellnessDescription(wellnessDescription)
                .surroundingsDescription(surroundingsDescription)
                .roomsDescription(roomsDescription)
                .kitchenDescription(kitchenDescription)
                .placeOfStartActivity(placeOfStartActivity)
                .onCompletionText(onCompletionText)
                .build();
    }

    /**
     * Writes go strictly one per field through writeString, with no count or tag, so the reader
     * relies solely on position.
     */
    @Override
    public void writeParcel(Texts value, Parcel dest, int flags)
    {
        // A null getter result is written as a null string and reads back as null, so absent texts
        // survive the round trip.
        dest.writeString(value.getShort());
        dest.writeString(value.getLong());
        dest.writeString(value.getDirections());
        dest.writeString(value.getPublicTransit());
        dest.writeString(value.getGettingThere());
        dest.writeString(value.getParking());
        dest.writeString(value.getStartingPoint());
        dest.writeString(value.getSafetyGuidelines());
        dest.writeString(value.getEquipment());
        dest.writeString(value.getTip());
        dest.writeString(value.getAdditionalInformation());
        dest.writeString(value.getDestination());
        dest.writeString(value.getGroundDescription());
        dest.writeString(value.getCrestDescription());
        dest.writeString(value.getBusinessHours());
        dest.writeString(value.getNordicText());
        dest.writeString(value.getSkiText());
        dest.writeString(value.getReachabilityText());
        dest.writeString(value.getRecommendedMaps());
        dest.writeString(value.getRecommendedLiterature());
        dest.writeString(value.getAboutMe());
        dest.writeString(value.getKeyDesc());
        dest.writeString(value.getSeminarDesc());
        dest.writeString(value.getWinterRoomDesc());
        dest.writeString(value.getFee());
        dest.writeString(value.getWelcomeText());
        dest.writeString(value.getLocationDescription());
        dest.writeString(value.getPricing());
        dest.writeString(value.getTerms());
        dest.writeString(value.getServices());
        dest.writeString(value.getMenuTitle());
        dest.writeString(value.getWeatherDescription());
        dest.writeString(value.getRiskDescription());
        dest.writeString(value.getHeadline());
        dest.writeString(value.getAvalancheDanger());
        dest.writeString(value.getHighlights());
        dest.writeString(value.getSnowpackStructure());
        dest.writeString(value.getTrend());
        dest.writeString(value.getRules());
        dest.writeString(value.getWellnessDescription());
        dest.writeString(value.getSurroundingsDescription());
        dest.writeString(value.getKitchenDescription());
        dest.writeString(value.getRoomsDescription());
        dest.writeString(value.getPlaceOfStartActivity());
        dest.writeString(value.getOnCompletionText());
    }

    private TextsWrapper(Parcel in)
    {
        super(in);
    }
}
