package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A link {@link Menu} is a menu that has a menu url. Link menus have the
 * {@link MenuType} {@link MenuType#LINK}.
 */
@JsonDeserialize(builder = LinkMenu.Builder.class)
@SuppressWarnings("unused")
public class LinkMenu extends Menu
{
    private final String mMenuUrl;

    public static class Builder extends MenuBaseBuilder<Builder, LinkMenu>
    {
        private String mMenuUrl;

        public Builder()
        {
            // The default builder presets the LINK menu type, which Jackson relies on during
            // deserialization.
            menuType(MenuType.LINK);
        }

        public Builder(LinkMenu menu)
        {
            super(menu);
            mMenuUrl = menu.mMenuUrl;
        }

        // Helper, because it is not accessible from outside
        private static String extractMenuUrl(Builder builder)
        {
            return builder.mMenuUrl;
        }

        @JsonProperty("menuUrl")
        public Builder menuUrl(String menuUrl)
        {
            this.mMenuUrl = menuUrl;
            return self();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public LinkMenu build()
        {
            return new LinkMenu(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private LinkMenu(Builder builder)
    {
        super(builder);

        this.mMenuUrl = Builder.extractMenuUrl(builder);
    }

    @Override
    public void apply(MenuAction menuAction)
    {
        menuAction.handle(this);
    }

    /**
     * @return A valid menu URL or null.
     */
    public String getMenuUrl()
    {
        return mMenuUrl;
    }

    /**
     * A valid link menu has a menu url.
     *
     * @return <code>true</code> if this link menu is valid, otherwise <code>false</code>
     */
    @Override
    public boolean isValid()
    {
        // Only non-null is required; an empty or malformed URL string still counts as valid.
        return super.isValid()
                && mMenuUrl != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
