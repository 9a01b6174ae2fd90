/*
 * Holds a fixed set of optional free-text strings for one object and maps them from JSON. Jackson,
 * directed by the class's JsonDeserialize annotation, creates a Builder with its no-argument
 * constructor, calls the JsonProperty-annotated setter for each matching key, and then calls
 * build(). build() hands the Builder to the private Texts constructor. That constructor and the
 * Builder's copy constructor move every value across through paired static accessors, take* on the
 * Builder side and read* on the Texts side, matched by field name. Texts keeps each value in a
 * final field and exposes it through a getter; changes go through newBuilder(), which copies the
 * current values into a fresh Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * OOI texts object
 */
@JsonDeserialize(
        builder = Texts.Builder.class
)
public class Texts
{
    /**
     * Each field is a final String copied once from the Builder in the constructor. A field whose
     * key was absent from the JSON, or whose setter was never called, stays null, and an explicit
     * JSON null also arrives as null, so callers must handle null from every getter.
     */
    private final String mShort;
    private final String mLong;
    private final String mDirections;
    private final String mPublicTransit;
    private final String mGettingThere;
    private final String mParking;
    private final String mStartingPoint;
    private final String mSafetyGuidelines;
    private final String mEquipment;
    private final String mTip;
    private final String mAdditionalInformation;
    private final String mDestination;
    private final String mGroundDescription;
    private final String mCrestDescription;
    private final String mBusinessHours;
    private final String mNordicText;
    private final String mSkiText;
    private final String mReachabilityText;
    private final String mRecommendedMaps;
    private final String mRecommendedLiterature;
    private final String mAboutMe;

    /**
     * No field is checked for emptiness, length or format. An empty string supplied by JSON is
     * kept as an empty string, which callers see as distinct from null.
     */
    private final String mKeyDesc;
    private final String mSeminarDesc;
    private final String mWinterRoomDesc;
    private final String mFee;
    private final String mWelcomeText;
    private final String mLocationDescription;
    private final String mPricing;
    private final String mTerms;

    /**
     * The blank lines only group the fields visually; construction, copying and JSON mapping all
     * work field by field by name, so the grouping and declaration order have no effect on
     * behaviour.
     */
    private final String mServices;
    private final String mMenuTitle;
    private final String mWeatherDescription;
    private final String mRiskDescription;
    private final String mHeadline;
    private final String mAvalancheDanger;
    private final String mHighlights;
    private final String mSnowpackStructure;
    private final String mTrend;

    private final String mRules;
    private final String mPrizes;

    private final String mWellnessDescription;
    private final String mRoomsDescription;
    private final String mKitchenDescription;
    private final String mSurroundingsDescription;

    private final String mPlaceOfStartActivity;
    private final String mOnCompletionText;

    /**
     * Private, so code outside this class can only get a Texts through Builder.build(). It copies
     * each Builder field through the matching take* accessor, and a null builder throws
     * NullPointerException at the first take call.
     */
    private Texts( Builder builder ) {
        // Strings are immutable and these fields are final, so later setter calls on the same
        // Builder do not change this object. A Builder reused after build() produces a second,
        // independent Texts.
        mShort = Builder.takeShort( builder );
        mLong = Builder.takeLong( builder );
        mDirections = Builder.takeDirections( builder );
        mPublicTransit = Builder.takePublicTransit( builder );
        mGettingThere = Builder.takeGettingThere( builder );
        mParking = Builder.takeParking( builder );
        mStartingPoint = Builder.takeStartingPoint( builder );
        mSafetyGuidelines = Builder.takeSafetyGuidelines( builder );
        mEquipment = Builder.takeEquipment( builder );
        mTip = Builder.takeTip( builder );
        mAdditionalInformation = Builder.takeAdditionalInformation( builder );
        mDestination = Builder.takeDestination( builder );
        mGroundDescription = Builder.takeGroundDescription( builder );
        mCrestDescription = Builder.takeCrestDescription( builder );
        mBusinessHours = Builder.takeBusinessHours( builder );
        mNordicText = Builder.takeNordicText( builder );
        mSkiText = Builder.takeSkiText( builder );
        mReachabilityText = Builder.takeReachabilityText( builder );
        mRecommendedMaps = Builder.takeRecommendedMaps( builder );
        mRecommendedLiterature = Builder.takeRecommendedLiterature( builder );
        mAboutMe = Builder.takeAboutMe( builder );

        mKeyDesc = Builder.takeKeyDesc( builder );
        mSeminarDesc = Builder.takeSeminarDesc( builder );
        mWinterRoomDesc = Builder.takeWinterRoomDesc( builder );
        mFee = Builder.takeFee( builder );
        mWelcomeText = Builder.takeWelcomeText( builder );
        mLocationDescription = Builder.takeLocationDescription( builder );
        mPricing = Builder.takePricing( builder );
        mTerms = Builder.takeTerms( builder );

        mServices = Builder.takeServices( builder );
        mMenuTitle = Builder.takeMenuTitle( builder );
        mWeatherDescription = Builder.takeWeatherDescription( builder );
        mRiskDescription = Builder.takeRiskDescription( builder );
        mHeadline = Builder.takeHeadline( builder );
        mAvalancheDanger = Builder.takeAvalancheDanger( builder );
        mHighlights = Builder.takeHighlights( builder );
        mSnowpackStructure = Builder.takeSnowpackStructure( builder );
        mTrend = Builder.takeTrend( builder );

        mRules = Builder.takeRules( builder );
        mPrizes = Builder.takePrizes( builder );

        // This group is assigned in a different order from its declaration: surroundings, kitchen,
        // rooms here, versus wellness, rooms, kitchen, surroundings above. Each assignment reads a
        // distinct Builder field, so the order has no effect on the result.
        mWellnessDescription = Builder.takeWellnessDescription( builder );
        mSurroundingsDescription = Builder.takeSurroundingsDescription( builder );
        mKitchenDescription = Builder.takeKitchenDescription( builder );
        mRoomsDescription = Builder.takeRoomsDescription( builder );

        mPlaceOfStartActivity = Builder.takePlaceOfStartActivity( builder );
        mOnCompletionText = Builder.takeOnCompletionText( builder );
    }

    /**
     * Each read* accessor is a static twin of a getter that takes the Texts as its argument; the
     * Builder copy constructor uses them to copy one field each. Passing null throws
     * NullPointerException on the field access.
     */
    public static String readShort( Texts texts ) {
        return texts.mShort;
    }

    public static String readLong( Texts texts ) {
        return texts.mLong;
    }

    public static String readDirections( Texts texts ) {
        return texts.mDirections;
    }

    public static String readPublicTransit( Texts texts ) {
        return texts.mPublicTransit;
    }

    public static String readGettingThere( Texts texts ) {
        return texts.mGettingThere;
    }

    public static String readParking( Texts texts ) {
        return texts.mParking;
    }

    public static String readStartingPoint( Texts texts ) {
        return texts.mStartingPoint;
    }

    public static String readSafetyGuidelines( Texts texts ) {
        return texts.mSafetyGuidelines;
    }

    public static String readEquipment( Texts texts ) {
        return texts.mEquipment;
    }

    public static String readTip( Texts texts ) {
        return texts.mTip;
    }

    public static String readAdditionalInformation( Texts texts ) {
        return texts.mAdditionalInformation;
    }

    public static String readDestination( Texts texts ) {
        return texts.mDestination;
    }

    public static String readGroundDescription( Texts texts ) {
        return texts.mGroundDescription;
    }

    public static String readCrestDescription( Texts texts ) {
        return texts.mCrestDescription;
    }

    public static String readBusinessHours( Texts texts ) {
        return texts.mBusinessHours;
    }

    public static String readNordicText( Texts texts ) {
        return texts.mNordicText;
    }

    public static String readSkiText( Texts texts ) {
        return texts.mSkiText;
    }

    public static String readReachabilityText( Texts texts ) {
        return texts.mReachabilityText;
    }

    public static String readRecommendedMaps( Texts texts ) {
        return texts.mRecommendedMaps;
    }

    public static String readRecommendedLiterature( Texts texts ) {
        return texts.mRecommendedLiterature;
    }

    public static String readAboutMe( Texts texts ) {
        return texts.mAboutMe;
    }

    /**
     * readKeyDesc and the accessors after it cover the later field groups in the same way. Each
     * returns the stored value as is, possibly null, and none substitutes a default.
     */
    public static String readKeyDesc( Texts texts ) {
        return texts.mKeyDesc;
    }

    public static String readSeminarDesc( Texts texts ) {
        return texts.mSeminarDesc;
    }

    public static String readWinterRoomDesc( Texts texts ) {
        return texts.mWinterRoomDesc;
    }

    public static String readFee( Texts texts ) {
        return texts.mFee;
    }

    public static String readWelcomeText( Texts texts ) {
        return texts.mWelcomeText;
    }

    public static String readLocationDescription( Texts texts ) {
        return texts.mLocationDescription;
    }

    public static String readPricing( Texts texts ) {
        return texts.mPricing;
    }

    public static String readTerms( Texts texts ) {
        return texts.mTerms;
    }

    public static String readServices( Texts texts ) {
        return texts.mServices;
    }

    public static String readMenuTitle( Texts texts ) {
        return texts.mMenuTitle;
    }

    public static String readWeatherDescription( Texts texts ) {
        return texts.mWeatherDescription;
    }

    public static String readRiskDescription( Texts texts ) {
        return texts.mRiskDescription;
    }

    public static String readHeadline( Texts texts ) {
        return texts.mHeadline;
    }

    public static String readAvalancheDanger( Texts texts ) {
        return texts.mAvalancheDanger;
    }

    public static String readHighlights( Texts texts ) {
        return texts.mHighlights;
    }

    public static String readSnowpackStructure( Texts texts ) {
        return texts.mSnowpackStructure;
    }

    public static String readTrend( Texts texts ) {
        return texts.mTrend;
    }

    public static String readRules( Texts texts ) {
        return texts.mRules;
    }

    public static String readPrizes( Texts texts ) {
        return texts.mPrizes;
    }

    public static String readWellnessDescription( Texts texts ) {
        return texts.mWellnessDescription;
    }

    public static String readRoomsDescription( Texts texts ) {
        return texts.mRoomsDescription;
    }

    public static String readKitchenDescription( Texts texts ) {
        return texts.mKitchenDescription;
    }

    public static String readSurroundingsDescription( Texts texts ) {
        return texts.mSurroundingsDescription;
    }

    public static String readPlaceOfStartActivity( Texts texts ) {
        return texts.mPlaceOfStartActivity;
    }

    /**
     * This is the last read* accessor. The read* methods are public, so any caller can read fields
     * this way as well as through the getters, with identical results including null.
     */
    public static String readOnCompletionText( Texts texts ) {
        return texts.mOnCompletionText;
    }

    /**
     * returns short description
     *
     * @return returns short description
     */
    public String getShort() {
        // Under Jackson's default getter naming, getShort maps to the property "short", the same
        // key the Builder reads through shortText. JSON written from a Texts therefore uses the
        // keys the Builder expects on the way back in, and the same holds for each getter below.
        return mShort;
    }

    /**
     * return long description
     *
     * @return return long description
     */
    public String getLong() {
        // Returns the stored reference itself. Nothing between the setter and this getter trims,
        // defaults or converts, so the value is exactly what the JSON or a setter supplied.
        return mLong;
    }

    /**
     * return directions of OOI
     *
     * @return return directions of OOI
     */
    public String getDirections() {
        return mDirections;
    }

    /**
     * return public transports
     *
     * @return return public transports
     */
    public String getPublicTransit() {
        return mPublicTransit;
    }

    /**
     * getting there text
     *
     * @return getting there text
     */
    public String getGettingThere() {
        return mGettingThere;
    }

    /**
     * return parking text
     *
     * @return return parking text
     */
    public String getParking() {
        return mParking;
    }

    /**
     * return staring point of the activity
     *
     * @return return staring point of the activity
     */
    public String getStartingPoint() {
        return mStartingPoint;
    }

    /**
     * return safety guidelines
     *
     * @return return safety guidelines
     */
    public String getSafetyGuidelines() {
        return mSafetyGuidelines;
    }

    /**
     * return equipment
     *
     * @return return equipment
     */
    public String getEquipment() {
        return mEquipment;
    }

    /**
     * return tip
     *
     * @return return tip
     */
    public String getTip() {
        return mTip;
    }

    /**
     * return additional information
     *
     * @return return additional information
     */
    public String getAdditionalInformation() {
        return mAdditionalInformation;
    }

    /**
     * return destination
     *
     * @return return destination
     */
    public String getDestination() {
        return mDestination;
    }

    /**
     * return ground description
     *
     * @return return ground description
     */
    public String getGroundDescription() {
        return mGroundDescription;
    }

    /**
     * return crest description
     *
     * @return return crest description
     */
    public String getCrestDescription() {
        return mCrestDescription;
    }

    /**
     * return business hours
     *
     * @return return business hours
     */
    public String getBusinessHours() {
        // Business hours are kept as one free-text string with no parsing into times. Whatever
        // text the JSON held is returned unchanged.
        return mBusinessHours;
    }

    /**
     * return nordic text
     *
     * @return return nordic text
     */
    public String getNordicText() {
        return mNordicText;
    }

    /**
     * return ski text
     *
     * @return return ski text
     */
    public String getSkiText() {
        return mSkiText;
    }

    /**
     * return reachability text
     *
     * @return return reachability text
     */
    public String getReachabilityText() {
        return mReachabilityText;
    }

    /**
     * return recommended maps
     *
     * @return return recommended maps
     */
    public String getRecommendedMaps() {
        return mRecommendedMaps;
    }

    /**
     * return recommended literature
     *
     * @return return recommended literature
     */
    public String getRecommendedLiterature() {
        return mRecommendedLiterature;
    }

    /**
     * Getters from here on have no Javadoc but follow the same rule as those above: each returns
     * one final field, possibly null.
     */
    public String getAboutMe() {
        return mAboutMe;
    }

    public String getKeyDesc() {
        return mKeyDesc;
    }

    public String getSeminarDesc() {
        return mSeminarDesc;
    }

    public String getWinterRoomDesc() {
        return mWinterRoomDesc;
    }

    public String getFee() {
        return mFee;
    }

    public String getWelcomeText() {
        return mWelcomeText;
    }

    public String getLocationDescription() {
        return mLocationDescription;
    }

    public String getPricing() {
        return mPricing;
    }

    public String getTerms() {
        return mTerms;
    }

    public String getServices() {
        return mServices;
    }

    public String getMenuTitle() {
        return mMenuTitle;
    }

    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    public String getRiskDescription() {
        return mRiskDescription;
    }

    public String getHeadline() {
        return mHeadline;
    }

    /**
     * Returned as the raw string; nothing in this class turns it into a number or level. Callers
     * comparing danger values must work on the text they receive.
     */
    public String getAvalancheDanger() {
        return mAvalancheDanger;
    }

    public String getHighlights() {
        return mHighlights;
    }

    public String getSnowpackStructure() {
        return mSnowpackStructure;
    }

    public String getTrend() {
        return mTrend;
    }

    public String getRules() {
        return mRules;
    }

    public String getPrizes() {
        return mPrizes;
    }

    /**
     * These four getters are declared in a different order from their fields. Each one returns its
     * own named field, so the order changes nothing.
     */
    public String getSurroundingsDescription() {
        return mSurroundingsDescription;
    }

    public String getWellnessDescription() {
        return mWellnessDescription;
    }

    public String getRoomsDescription() {
        return mRoomsDescription;
    }

    public String getKitchenDescription() {
        return mKitchenDescription;
    }

    public String getPlaceOfStartActivity() {
        return mPlaceOfStartActivity;
    }

    public String getOnCompletionText() {
        // Last getter. Each field has exactly one getter, so the getters together expose every
        // stored value.
        return mOnCompletionText;
    }

    /**
     * Starts from an empty Builder with every field null. This is the same starting point Jackson
     * uses when it deserializes, so a Texts built straight from builder().build() has a null
     * getter for every field.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies all current values into a new Builder so a caller can change some fields and build a
     * new Texts while this one stays as it is. Example: texts.newBuilder().fee("10").build() gives
     * a Texts whose getFee() returns "10" and whose other getters return what texts returns.
     */
    public Builder newBuilder() {
        return new Builder( this );
    }

    /**
     * Mutable counterpart of Texts, holding one non-final String per Texts field. Every setter
     * returns this so calls can chain, and the last call for a field wins. If Jackson meets a
     * repeated key and calls the same setter twice, the later value replaces the earlier one.
     */
    public static final class Builder
    {
        /**
         * Fields start null and change only through setters or the copy constructor. build() reads
         * them as they stand without checking for required fields, so an empty Builder still
         * builds successfully.
         */
        private String mShort;
        private String mLong;
        private String mDirections;
        private String mPublicTransit;
        private String mGettingThere;
        private String mParking;
        private String mStartingPoint;
        private String mSafetyGuidelines;
        private String mEquipment;
        private String mTip;
        private String mAdditionalInformation;
        private String mDestination;
        private String mGroundDescription;
        private String mCrestDescription;
        private String mBusinessHours;
        private String mNordicText;
        private String mSkiText;
        private String mReachabilityText;
        private String mRecommendedMaps;
        private String mRecommendedLiterature;
        private String mAboutMe;

        private String mKeyDesc;
        private String mSeminarDesc;
        private String mWinterRoomDesc;
        private String mFee;
        private String mWelcomeText;
        private String mLocationDescription;
        private String mPricing;
        private String mTerms;

        private String mServices;
        private String mMenuTitle;
        private String mWeatherDescription;
        private String mRiskDescription;
        private String mHeadline;
        private String mAvalancheDanger;
        private String mHighlights;
        private String mSnowpackStructure;
        private String mTrend;

        private String mRules;
        private String mPrizes;

        /**
         * This group is declared in a different order from the matching Texts fields. The copy
         * constructor and take* accessors pair fields by name, so declaration order has no effect.
         */
        private String mSurroundingsDescription;
        private String mWellnessDescription;
        private String mRoomsDescription;
        private String mKitchenDescription;

        private String mPlaceOfStartActivity;
        private String mOnCompletionText;

        /**
         * Jackson needs this no-argument constructor to create the Builder before it applies the
         * JSON keys. Without it, deserialization through the JsonDeserialize builder setting would
         * fail for lack of a way to instantiate the Builder.
         */
        public Builder() {
        }

        /**
         * Copy constructor used by newBuilder(). It copies every field through the read* accessors
         * so the new Builder starts with the given object's values, and a null argument throws
         * NullPointerException at the first read. A field added to Texts needs a line here too;
         * otherwise newBuilder() would leave that field null in the rebuilt object.
         */
        public Builder( Texts texts ) {
            mShort = Texts.readShort( texts );
            mLong = Texts.readLong( texts );
            mDirections = Texts.readDirections( texts );
            mPublicTransit = Texts.readPublicTransit( texts );
            mGettingThere = Texts.readGettingThere( texts );
            mParking = Texts.readParking( texts );
            mStartingPoint = Texts.readStartingPoint( texts );
            mSafetyGuidelines = Texts.readSafetyGuidelines( texts );
            mEquipment = Texts.readEquipment( texts );
            mTip = Texts.readTip( texts );
            mAdditionalInformation = Texts.readAdditionalInformation( texts );
            mDestination = Texts.readDestination( texts );
            mGroundDescription = Texts.readGroundDescription( texts );
            mCrestDescription = Texts.readCrestDescription( texts );
            mBusinessHours = Texts.readBusinessHours( texts );
            mNordicText = Texts.readNordicText( texts );
            mSkiText = Texts.readSkiText( texts );
            mReachabilityText = Texts.readReachabilityText( texts );
            mRecommendedMaps = Texts.readRecommendedMaps( texts );
            mRecommendedLiterature = Texts.readRecommendedLiterature( texts );
            // The this prefix changes nothing here, because no parameter named mAboutMe is in
            // scope in this constructor.
            this.mAboutMe = Texts.readAboutMe( texts );
            mKeyDesc = Texts.readKeyDesc( texts );
            mSeminarDesc = Texts.readSeminarDesc( texts );
            mWinterRoomDesc = Texts.readWinterRoomDesc( texts );
            mFee = Texts.readFee( texts );
            mWelcomeText = Texts.readWelcomeText( texts );
            mLocationDescription = Texts.readLocationDescription( texts );
            mPricing = Texts.readPricing( texts );
            mTerms = Texts.readTerms( texts );
            mServices = Texts.readServices( texts );
            mMenuTitle = Texts.readMenuTitle( texts );
            mWeatherDescription = Texts.readWeatherDescription( texts );
            mRiskDescription = Texts.readRiskDescription( texts );
            mHeadline = Texts.readHeadline( texts );
            mAvalancheDanger = Texts.readAvalancheDanger( texts );
            mHighlights = Texts.readHighlights( texts );
            mSnowpackStructure = Texts.readSnowpackStructure( texts );
            mTrend = Texts.readTrend( texts );
            mRules = Texts.readRules( texts );
            mPrizes = Texts.readPrizes( texts );

            mSurroundingsDescription = Texts.readSurroundingsDescription( texts );
            mWellnessDescription = Texts.readWellnessDescription( texts );
            mRoomsDescription = Texts.readRoomsDescription( texts );
            mKitchenDescription = Texts.readKitchenDescription( texts );
            mPlaceOfStartActivity = Texts.readPlaceOfStartActivity( texts );
            mOnCompletionText = Texts.readOnCompletionText( texts );
        }

        /**
         * Each take* accessor mirrors a read* accessor: it is static, covers one field, and is
         * called by the Texts constructor to pull a value out of the Builder. A null Builder
         * throws NullPointerException.
         */
        public static String takeShort( Builder builder ) {
            return builder.mShort;
        }

        public static String takeLong( Builder builder ) {
            return builder.mLong;
        }

        public static String takeDirections( Builder builder ) {
            return builder.mDirections;
        }

        public static String takePublicTransit( Builder builder ) {
            return builder.mPublicTransit;
        }

        public static String takeGettingThere( Builder builder ) {
            return builder.mGettingThere;
        }

        public static String takeParking( Builder builder ) {
            return builder.mParking;
        }

        public static String takeStartingPoint( Builder builder ) {
            return builder.mStartingPoint;
        }

        public static String takeSafetyGuidelines( Builder builder ) {
            return builder.mSafetyGuidelines;
        }

        public static String takeEquipment( Builder builder ) {
            return builder.mEquipment;
        }

        public static String takeTip( Builder builder ) {
            return builder.mTip;
        }

        public static String takeAdditionalInformation( Builder builder ) {
            return builder.mAdditionalInformation;
        }

        public static String takeDestination( Builder builder ) {
            return builder.mDestination;
        }

        public static String takeGroundDescription( Builder builder ) {
            return builder.mGroundDescription;
        }

        public static String takeCrestDescription( Builder builder ) {
            return builder.mCrestDescription;
        }

        public static String takeBusinessHours( Builder builder ) {
            return builder.mBusinessHours;
        }

        public static String takeNordicText( Builder builder ) {
            return builder.mNordicText;
        }

        public static String takeSkiText( Builder builder ) {
            return builder.mSkiText;
        }

        public static String takeReachabilityText( Builder builder ) {
            return builder.mReachabilityText;
        }

        public static String takeRecommendedMaps( Builder builder ) {
            return builder.mRecommendedMaps;
        }

        public static String takeRecommendedLiterature( Builder builder ) {
            return builder.mRecommendedLiterature;
        }

        public static String takeAboutMe( Builder builder ) {
            return builder.mAboutMe;
        }

        public static String takeKeyDesc( Builder builder ) {
            return builder.mKeyDesc;
        }

        public static String takeSeminarDesc( Builder builder ) {
            return builder.mSeminarDesc;
        }

        public static String takeWinterRoomDesc( Builder builder ) {
            return builder.mWinterRoomDesc;
        }

        public static String takeFee( Builder builder ) {
            return builder.mFee;
        }

        public static String takeWelcomeText( Builder builder ) {
            return builder.mWelcomeText;
        }

        public static String takeLocationDescription( Builder builder ) {
            return builder.mLocationDescription;
        }

        public static String takePricing( Builder builder ) {
            return builder.mPricing;
        }

        public static String takeTerms( Builder builder ) {
            return builder.mTerms;
        }

        public static String takeServices( Builder builder ) {
            return builder.mServices;
        }

        public static String takeMenuTitle( Builder builder ) {
            return builder.mMenuTitle;
        }

        public static String takeWeatherDescription( Builder builder ) {
            return builder.mWeatherDescription;
        }

        public static String takeRiskDescription( Builder builder ) {
            return builder.mRiskDescription;
        }

        public static String takeHeadline( Builder builder ) {
            return builder.mHeadline;
        }

        public static String takeAvalancheDanger( Builder builder ) {
            return builder.mAvalancheDanger;
        }

        public static String takeHighlights( Builder builder ) {
            return builder.mHighlights;
        }

        public static String takeSnowpackStructure( Builder builder ) {
            return builder.mSnowpackStructure;
        }

        public static String takeTrend( Builder builder ) {
            return builder.mTrend;
        }

        public static String takeRules( Builder builder ) {
            return builder.mRules;
        }

        public static String takePrizes( Builder builder ) {
            return builder.mPrizes;
        }

        public static String takeSurroundingsDescription( Builder builder ) {
            return builder.mSurroundingsDescription;
        }

        public static String takeWellnessDescription( Builder builder ) {
            return builder.mWellnessDescription;
        }

        public static String takeRoomsDescription( Builder builder ) {
            return builder.mRoomsDescription;
        }

        public static String takeKitchenDescription( Builder builder ) {
            return builder.mKitchenDescription;
        }

        public static String takePlaceOfStartActivity( Builder builder ) {
            return builder.mPlaceOfStartActivity;
        }

        /**
         * Last take* accessor. Every Texts field needs its own final field, constructor line,
         * read* accessor and getter, plus a Builder field, copy line, take* accessor and annotated
         * setter. If any of these is missing, that field is dropped when building, copying or
         * mapping JSON.
         */
        public static String takeOnCompletionText( Builder builder ) {
            return builder.mOnCompletionText;
        }

        /**
         * Sets short text
         *
         * @param shortText short text
         * @return builder
         */
        @JsonProperty( "short" )
        public Builder shortText( String shortText ) {
            // JsonProperty binds the JSON key "short" to this setter. The method cannot be named
            // short because short is a Java keyword, so the annotation alone ties the key to
            // shortText.
            mShort = shortText;
            return this;
        }

        /**
         * sets long text
         *
         * @param longText long text
         * @return builder
         */
        @JsonProperty( "long" )
        public Builder longText( String longText ) {
            // Same keyword case as shortText: long cannot name a method, so the annotation maps
            // the JSON key "long" to longText.
            mLong = longText;
            return this;
        }

        /**
         * sets directions
         *
         * @param directions directions
         * @return builder
         */
        @JsonProperty( "directions" )
        public Builder directions( String directions ) {
            // Setters assign without any check, so passing null clears an earlier value. Example:
            // directions("A").directions(null) leaves the field null when build() runs.
            mDirections = directions;
            return this;
        }

        /**
         * Sets public transits
         *
         * @param publicTransit public transit
         * @return builder
         */
        @JsonProperty( "publicTransit" )
        public Builder publicTransit( String publicTransit ) {
            // Here the key matches the method name, but the annotation fixes the key as
            // "publicTransit". Renaming the method would not change which JSON key it reads.
            mPublicTransit = publicTransit;
            return this;
        }

        /**
         * set getting there text
         *
         * @param gettingThere getting there text
         * @return builder
         */
        @JsonProperty( "gettingThere" )
        public Builder gettingThere( String gettingThere ) {
            mGettingThere = gettingThere;
            return this;
        }

        /**
         * set parking text
         *
         * @param parking parking text
         * @return builder
         */
        @JsonProperty( "parking" )
        public Builder parking( String parking ) {
            mParking = parking;
            return this;
        }

        /**
         * sets staring point
         *
         * @param startingPoint starting point
         * @return builder
         */
        @JsonProperty( "startingPoint" )
        public Builder startingPoint( String startingPoint ) {
            mStartingPoint = startingPoint;
            return this;
        }

        /**
         * sets safety guidelines
         *
         * @param safetyGuidelines safety guidelines
         * @return builder
         */
        @JsonProperty( "safetyGuidelines" )
        public Builder safetyGuidelines( String safetyGuidelines ) {
            mSafetyGuidelines = safetyGuidelines;
            return this;
        }

        /**
         * sets equipment
         *
         * @param equipment equipment
         * @return builder
         */
        @JsonProperty( "equipment" )
        public Builder equipment( String equipment ) {
            mEquipment = equipment;
            return this;
        }

        /**
         * sets tips
         *
         * @param tip tip
         * @return builder
         */
        @JsonProperty( "tip" )
        public Builder tip( String tip ) {
            mTip = tip;
            return this;
        }

        /**
         * sets additional information
         *
         * @param additionalInformation additional information
         * @return builder
         */
        @JsonProperty( "additionalInformation" )
        public Builder additionalInformation( String additionalInformation ) {
            mAdditionalInformation = additionalInformation;
            return this;
        }

        /**
         * sets destination
         *
         * @param destination destination
         * @return builder
         */
        @JsonProperty( "destination" )
        public Builder destination( String destination ) {
            mDestination = destination;
            return this;
        }

        /**
         * sets ground description
         *
         * @param groundDescription ground description
         * @return builder
         */
        @JsonProperty( "groundDescription" )
        public Builder groundDescription( String groundDescription ) {
            mGroundDescription = groundDescription;
            return this;
        }

        /**
         * sets crest description
         *
         * @param crestDescription crest description
         * @return builder
         */
        @JsonProperty( "crestDescription" )
        public Builder crestDescription( String crestDescription ) {
            mCrestDescription = crestDescription;
            return this;
        }

        /**
         * sets business hours
         *
         * @param businessHours business hours
         * @return builder
         */
        @JsonProperty( "businessHours" )
        public Builder businessHours( String businessHours ) {
            // Stored as plain text with no parsing or format check, so any string the JSON
            // supplies reaches getBusinessHours() unchanged.
            mBusinessHours = businessHours;
            return this;
        }

        /**
         * sets nordic text
         *
         * @param nordicText nordic text
         * @return builder
         */
        @JsonProperty( "nordicText" )
        public Builder nordicText( String nordicText ) {
            mNordicText = nordicText;
            return this;
        }

        /**
         * sets ski text
         *
         * @param skiText ski text
         * @return builder
         */
        @JsonProperty( "skiText" )
        public Builder skiText( String skiText ) {
            mSkiText = skiText;
            return this;
        }

        /**
         * sets reachability text
         *
         * @param reachabilityText reachability text
         * @return builder
         */
        @JsonProperty( "reachabilityText" )
        public Builder reachabilityText( String reachabilityText ) {
            mReachabilityText = reachabilityText;
            return this;
        }

        /**
         * sets recommended maps
         *
         * @param recommendedMaps recommended maps
         * @return builder
         */
        @JsonProperty( "recommendedMaps" )
        public Builder recommendedMaps( String recommendedMaps ) {
            mRecommendedMaps = recommendedMaps;
            return this;
        }

        /**
         * sets recommended literature
         *
         * @param recommendedLiterature recommended literature
         * @return builder
         */
        @JsonProperty( "recommendedLiterature" )
        public Builder recommendedLiterature( String recommendedLiterature ) {
            mRecommendedLiterature = recommendedLiterature;
            return this;
        }

        /**
         * Jackson matches JSON keys against these annotated setters. A key with no annotated
         * setter here is not stored, and whether such a key raises an error depends on how the
         * ObjectMapper is configured.
         */
        @JsonProperty( "aboutMe" )
        public Builder aboutMe( String mAboutMe ) {
            // From here on each setter's parameter shares its field's name and shadows it. The
            // this prefix makes the assignment reach the field; without it the value would go to
            // the parameter, and the field would stay null at build time.
            this.mAboutMe = mAboutMe;
            return this;
        }

        /**
         * Key "keyDesc" here and getter getKeyDesc name the same property, so JSON written from a
         * Texts and JSON read by this Builder agree on the key.
         */
        @JsonProperty( "keyDesc" )
        public Builder keyDesc( String mKeyDesc ) {
            this.mKeyDesc = mKeyDesc;
            return this;
        }

        @JsonProperty( "seminarDesc" )
        public Builder seminarDesc( String mSeminarDesc ) {
            this.mSeminarDesc = mSeminarDesc;
            return this;
        }

        @JsonProperty( "winterRoomDesc" )
        public Builder winterRoomDesc( String mWinterRoomDesc ) {
            this.mWinterRoomDesc = mWinterRoomDesc;
            return this;
        }

        @JsonProperty( "fee" )
        public Builder fee( String mFee ) {
            this.mFee = mFee;
            return this;
        }

        @JsonProperty( "welcomeText" )
        public Builder welcomeText( String mWelcomeText ) {
            this.mWelcomeText = mWelcomeText;
            return this;
        }

        @JsonProperty( "locationDescription" )
        public Builder locationDescription( String mLocationDescription ) {
            this.mLocationDescription = mLocationDescription;
            return this;
        }

        @JsonProperty( "pricing" )
        public Builder pricing( String mPricing ) {
            this.mPricing = mPricing;
            return this;
        }

        @JsonProperty( "terms" )
        public Builder terms( String mTerms ) {
            this.mTerms = mTerms;
            return this;
        }

        @JsonProperty( "services" )
        public Builder services( String mServices ) {
            this.mServices = mServices;
            return this;
        }

        @JsonProperty( "menuTitle" )
        public Builder menuTitle( String mMenuTitle ) {
            this.mMenuTitle = mMenuTitle;
            return this;
        }

        @JsonProperty( "weatherDescription" )
        public Builder weatherDescription( String mWeatherDescription ) {
            this.mWeatherDescription = mWeatherDescription;
            return this;
        }

        @JsonProperty( "riskDescription" )
        public Builder riskDescription( String mRiskDescription ) {
            this.mRiskDescription = mRiskDescription;
            return this;
        }

        @JsonProperty( "headline" )
        public Builder headline( String mHeadline ) {
            this.mHeadline = mHeadline;
            return this;
        }

        @JsonProperty( "avalancheDanger" )
        public Builder avalancheDanger( String mAvalancheDanger ) {
            this.mAvalancheDanger = mAvalancheDanger;
            return this;
        }

        @JsonProperty( "highlights" )
        public Builder highlights( String mHighlights ) {
            this.mHighlights = mHighlights;
            return this;
        }

        @JsonProperty( "snowpackStructure" )
        public Builder snowpackStructure( String mSnowpackStructure ) {
            this.mSnowpackStructure = mSnowpackStructure;
            return this;
        }

        @JsonProperty( "trend" )
        public Builder trend( String mTrend ) {
            this.mTrend = mTrend;
            return this;
        }

        @JsonProperty( "rules" )
        public Builder rules( String mRules ) {
            this.mRules = mRules;
            return this;
        }

        @JsonProperty( "prizes" )
        public Builder prizes( String mPrizes ) {
            this.mPrizes = mPrizes;
            return this;
        }

        /**
         * These four setters are declared in yet another order than their fields. Each one writes
         * only its own field, so the order has no effect.
         */
        @JsonProperty( "wellnessDescription" )
        public Builder wellnessDescription( String mWellnessDescription ) {
            this.mWellnessDescription = mWellnessDescription;
            return this;
        }

        @JsonProperty( "surroundingsDescription" )
        public Builder surroundingsDescription( String mSurroundingsDescription ) {
            this.mSurroundingsDescription = mSurroundingsDescription;
            return this;
        }

        @JsonProperty( "kitchenDescription" )
        public Builder kitchenDescription( String mKitchenDescription ) {
            this.mKitchenDescription = mKitchenDescription;
            return this;
        }

        @JsonProperty( "roomsDescription" )
        public Builder roomsDescription( String mRoomsDescription ) {
            this.mRoomsDescription = mRoomsDescription;
            return this;
        }

        @JsonProperty( "placeOfStartActivity" )
        public Builder placeOfStartActivity( String mPlaceOfStartActivity ) {
            this.mPlaceOfStartActivity = mPlaceOfStartActivity;
            return this;
        }

        @JsonProperty( "onCompletionText" )
        public Builder onCompletionText( String mOnCompletionText ) {
            // Last setter. Like the others it overwrites any earlier value, including one copied
            // in by the copy constructor, so newBuilder().onCompletionText(x) replaces only this
            // field.
            this.mOnCompletionText = mOnCompletionText;
            return this;
        }

        /**
         * Jackson calls this method after applying all keys, since build is its default
         * build-method name. It passes this Builder to the private constructor, which copies the
         * values, so the Builder can be changed or built again afterwards without affecting the
         * returned Texts.
         */
        public Texts build() {
            return new Texts( this );
        }
    }
}
