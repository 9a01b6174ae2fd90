package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Representation of an application menu. Application menus have the menu type
 * {@link Menu.MenuType#APP}.
 */
@JsonDeserialize(builder = AppMenu.Builder.class)
@SuppressWarnings("unused")
public class AppMenu extends Menu
{
    private final String mParams;

    /**
     * Known application types, matched by their raw value.
     */
    public enum Type
    {
        TOUR("tour"),
        CONDITION("condition"),
        STORY("story"),
        HUT("hut"),
        SKIRESORT("skiresort"),
        OFFER("offer"),
        POI("poi"),
        LODGING("lodging"),
        GASTRONOMY("gastro"),
        WEBCAM("webcam"),
        LITERATURE("literature"),
        EVENT("event"),
        /**
         * Several raw values differ from the constant names, for example BASKET is read from
         * "list" and JOINT_TRIP from "teamactivity"; match on mRawValue, not on name().
         */
        BASKET("list"),
        JOINT_TRIP("teamactivity"),
        TOURPLANNER("tourplanner"),
        TRACKRECORDER("trackrecorder"),
        AVALANCHE_REPORT("avalanche"),
        MAP("map"),
        GUIDE("guide"),
        CHALLENGES("challenges"),
        SOCIAL_GROUP("socialgroup");

        public final String mRawValue;

        Type(String rawValue)
        {
            mRawValue = rawValue;
        }

        /**
         * @return A valid {@link Type} instance or null, if the passed string has no matching type.
         */
        public static Type from(String name)
        {
            // The match is exact and case-sensitive, and a null name never matches, so this
            // returns null.
            for (Type type : values()) {
                if (type.mRawValue.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    public static class Builder extends MenuBaseBuilder<Builder, AppMenu>
    {
        private String mParams;

        public Builder()
        {
            // The menu type is fixed when the builder is created; the copy constructor takes it
            // from the source menu instead.
            menuType(MenuType.APP);
        }

        public Builder(AppMenu menu)
        {
            super(menu);
            mParams = menu.mParams;
        }

        // Helper, because it is not accessible from outside
        private static String extractParams(Builder builder)
        {
            return builder.mParams;
        }

        @JsonProperty("params")
        public Builder params(String params)
        {
            this.mParams = params;
            return this;
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public AppMenu build()
        {
            return new AppMenu(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private AppMenu(Builder builder)
    {
        super(builder);

        this.mParams = Builder.extractParams(builder);
    }

    @Override
    public void apply(MenuAction menuAction)
    {
        menuAction.handle(this);
    }

    /**
     * @return The type of this application menu.
     */
    @JsonIgnore
    public Type getAppType()
    {
        // The app type comes from the menu name, not from a separate field, so renaming the menu
        // changes its type.
        return Type.from(getName());
    }

    /**
     * @return The application parameters.
     */
    public String getParams()
    {
        return mParams;
    }

    /**
     * A valid application menu has a name and an application type.
     *
     * @return <code>true</code> if this application menu is valid, otherwise <code>false</code>
     */
    @Override
    public boolean isValid()
    {
        // An unknown or missing name fails validation because getAppType then returns null.
        return super.isValid()
                && getName() != null
                && getAppType() != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
