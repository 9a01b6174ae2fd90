/*
 * Models a navigation sign as a primary code, an alternate code and a text. Jackson reads it
 * through Builder and maps each JSON code string to a Code constant by that constant's
 * @JsonProperty name. build() then copies the three builder fields into final fields. newBuilder()
 * copies them back, so a changed copy can be made while the original stays as it is.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.EnumSet;

@JsonDeserialize(builder = Sign.Builder.class)
public class Sign {

  public enum Code {

    /**
     * LEFT
     */
    @JsonProperty("left135")
    LEFT_135("left135"),
    @JsonProperty("left90")
    LEFT_90("left90"),
    @JsonProperty("left45")
    LEFT_45("left45"),

    /**
     * RIGHT
     */
    @JsonProperty("right45")
    RIGHT_45("right45"),
    @JsonProperty("right90")
    RIGHT_90("right90"),
    @JsonProperty("right135")
    RIGHT_135("right135"),

    /**
     * WAY
     */
    @JsonProperty("keepRight")
    KEEP_RIGHT("keepRight"),
    @JsonProperty("keepLeft")
    KEEP_LEFT("keepLeft"),
    @JsonProperty("follow")
    FOLLOW("follow"),
    @JsonProperty("followKeepRight")
    FOLLOW_KEEP_RIGHT("followKeepRight"),
    @JsonProperty("followKeepLeft")
    FOLLOW_KEEP_LEFT("followKeepLeft"),
    @JsonProperty("straightAhead")
    STRAIGHT_AHEAD("straightAhead"),
    @JsonProperty("streetCrossing")
    STREET_CROSSING("streetCrossing"),
    @JsonProperty("turnaround")
    TURNAROUND("turnaround"),

    /**
     * STARTFINISH
     */
    @JsonProperty("start")
    START("start"),
    @JsonProperty("finish")
    FINISH("finish"),

    /**
     * Roundabout
     */
    @JsonProperty("roundaboutEnter")
    ROUNDABOUT_ENTER("roundaboutEnter"),
    @JsonProperty("roundaboutExit")
    ROUNDABOUT_EXIT("roundaboutExit"),
    @JsonProperty("roundaboutIn")
    ROUNDABOUT_IN("roundaboutIn"),
    /**
     * The roundabout turn codes step by 45 from 45 to 315 on each side. The exit number itself
     * travels separately in Announcement's Roundabout object.
     */
    @JsonProperty("roundaboutRight45")
    ROUNDABOUT_RIGHT_45("roundaboutRight45"),
    @JsonProperty("roundaboutRight90")
    ROUNDABOUT_RIGHT_90("roundaboutRight90"),
    @JsonProperty("roundaboutRight135")
    ROUNDABOUT_RIGHT_135("roundaboutRight135"),
    @JsonProperty("roundaboutRight180")
    ROUNDABOUT_RIGHT_180("roundaboutRight180"),
    @JsonProperty("roundaboutRight225")
    ROUNDABOUT_RIGHT_225("roundaboutRight225"),
    @JsonProperty("roundaboutRight270")
    ROUNDABOUT_RIGHT_270("roundaboutRight270"),
    @JsonProperty("roundaboutRight315")
    ROUNDABOUT_RIGHT_315("roundaboutRight315"),
    @JsonProperty("roundaboutLeft45")
    ROUNDABOUT_LEFT_45("roundaboutLeft45"),
    @JsonProperty("roundaboutLeft90")
    ROUNDABOUT_LEFT_90("roundaboutLeft90"),
    @JsonProperty("roundaboutLeft135")
    ROUNDABOUT_LEFT_135("roundaboutLeft135"),
    @JsonProperty("roundaboutLeft180")
    ROUNDABOUT_LEFT_180("roundaboutLeft180"),
    @JsonProperty("roundaboutLeft225")
    ROUNDABOUT_LEFT_225("roundaboutLeft225"),
    @JsonProperty("roundaboutLeft270")
    ROUNDABOUT_LEFT_270("roundaboutLeft270"),
    @JsonProperty("roundaboutLeft315")
    ROUNDABOUT_LEFT_315("roundaboutLeft315"),

    /**
     * Crossings
     */
    @JsonProperty("bridge")
    BRIDGE("bridge"),
    @JsonProperty("ferry")
    FERRY("ferry"),
    @JsonProperty("tunnel")
    TUNNEL("tunnel"),

    /**
     * TRAFFIC
     */
    @JsonProperty("viaFerrata")
    VIA_FERRATA("viaFerrata"),
    @JsonProperty("mountainPassAheadFirst")
    MOUNTAINPASS_AHEAD_FIRST("mountainPassAheadFirst"),
    @JsonProperty("mountainPassAhead")
    MOUNTAINPASS_AHEAD("mountainPassAhead"),
    @JsonProperty("mountainPass")
    MOUNTAINPASS("mountainPass"),

    /**
     * WAYPOINT
     */
    @JsonProperty("waypointDirLeftComb")
    WAYPOINT_LEFT("waypointDirLeftComb"),
    @JsonProperty("waypointDirRightComb")
    WAYPOINT_RIGHT("waypointDirRightComb"),
    @JsonProperty("waypointDirUpComb")
    WAYPOINT_UP("waypointDirUpComb"),
    @JsonProperty("waypointDirFlagComb")
    WAYPOINT_FLAG("waypointDirFlagComb"),
    @JsonProperty("unkown")
    WAYPOINT_UNKOWN("unknown");

    /**
     * Public and final, so callers read it directly. It is set from the constructor argument and
     * is kept apart from the JSON name that Jackson matches.
     */
    public final String mRawValue;

    Code(String rawValue) {
      mRawValue = rawValue;
    }

    /**
     * Groups the three mountain pass codes so that one contains call tests membership. For
     * example, MOUNTAINPASS_CODES.contains(MOUNTAINPASS_AHEAD) is true and contains(TUNNEL) is
     * false.
     */
    public static EnumSet<Code> MOUNTAINPASS_CODES = EnumSet.of(Code.MOUNTAINPASS, Code.MOUNTAINPASS_AHEAD, Code.MOUNTAINPASS_AHEAD_FIRST);
  }

  public static final class Builder {

    /**
     * The code of the sign which can be an image
     *
     * @see Sign.Code
     */
    @JsonProperty("code")
    public Builder code(Code code) {
      // Null is accepted and stored as given, and nothing in Sign checks that a code was set.
      mCode = code;
      return this;
    }

    /**
     * The code of the alternate sign
     *
     * @see Sign.Code
     */
    @JsonProperty("alternateCode")
    public Builder alternateCode(Code alternateCode) {
      mAlternateCode = alternateCode;
      return this;
    }

    /**
     * The text part of the sign
     */
    @JsonProperty("text")
    public Builder text(String text) {
      mText = text;
      return this;
    }

    /**
     * Builds a new {@link Sign} instance with all changes.
     */
    public Sign build() {
      return new Sign(this);
    }

    /**
     * Copies the three references so that build() can return an edited copy. The source Sign
     * cannot be altered, because its fields are final.
     */
    public Builder(Sign src) {
      mCode = src.mCode;
      mAlternateCode = src.mAlternateCode;
      mText = src.mText;
    }

    public Builder() {
    }

    private Code mCode;
    private Code mAlternateCode;
    private String mText;
  }

  /**
   * All three fields are final and are set only in the private constructor, so a Sign never
   * changes after build().
   */
  private final Code mCode;
  private final Code mAlternateCode;
  private final String mText;

  /**
   * Returns null when no code was given. Unlike Crossing or Speech, Sign has no isValid check to
   * catch that.
   */
  public Code getCode() {
    return mCode;
  }

  public Code getAlternateCode() {
    return mAlternateCode;
  }

  public String getText() {
    return mText;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Create a new Builder to construct a {@link Sign}
   *
   * @return A new Builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Private, so every Sign, including each one Jackson creates, comes from Builder.build().
   */
  private Sign(Builder builder) {
    mCode = builder.mCode;
    mAlternateCode = builder.mAlternateCode;
    mText = builder.mText;
  }
}
