package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A content {@link Menu} is a menu that has a reference to an {@link com.zendelix.sdk.objects.ooi.snippet.OoiSnippet OOI}.
 * Content menus have the {@link MenuType} {@link MenuType#CONTENT}.
 */
@JsonDeserialize(builder = ContentMenu.Builder.class)
@SuppressWarnings("unused")
public class ContentMenu extends Menu
{
    private final ContentReference mReference;

    public static class Builder extends MenuBaseBuilder<Builder, ContentMenu>
    {
        private ContentReference mReference;

        public Builder()
        {
            // The default builder presets the CONTENT type so that Jackson-built instances are
            // typed correctly.
            menuType(MenuType.CONTENT);
        }

        public Builder(ContentMenu menu)
        {
            super(menu);
            mReference = menu.mReference;
        }

        // Helper, because it is not accessible from outside
        private static ContentReference extractReference(Builder builder)
        {
            return builder.mReference;
        }

        @JsonProperty("reference")
        public Builder reference(ContentReference reference)
        {
            this.mReference = reference;
            return self();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public ContentMenu build()
        {
            return new ContentMenu(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private ContentMenu(Builder builder)
    {
        super(builder);

        this.mReference = Builder.extractReference(builder);
    }

    @Override
    public void apply(MenuAction menuAction)
    {
        menuAction.handle(this);
    }

    /**
     * @return A valid {@link ContentReference} instance or null.
     */
    public ContentReference getReference()
    {
        return mReference;
    }

    /**
     * A valid content menu has a reference.
     *
     * @return <code>true</code> if this content menu is valid, otherwise <code>false</code>
     */
    @Override
    public boolean isValid()
    {
        // A reference that is present but invalid still passes this check; only a null reference
        // fails.
        return super.isValid()
                && mReference != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
