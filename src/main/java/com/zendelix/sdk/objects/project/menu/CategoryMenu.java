package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Representation of a menu that refers to a category. Category menus have the
 * menu type {@link Menu.MenuType#CATEGORY}.
 */
@JsonDeserialize(builder = CategoryMenu.Builder.class)
@SuppressWarnings("unused")
public class CategoryMenu extends Menu
{
    private final ContentReference mReference;

    public static class Builder extends MenuBaseBuilder<Builder, CategoryMenu>
    {
        private ContentReference mReference;

        public Builder()
        {
            // The default builder presets the CATEGORY type so that deserialized instances carry
            // it without reading a type field.
            menuType(MenuType.CATEGORY);
        }

        public Builder(CategoryMenu menu)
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
        public CategoryMenu build()
        {
            return new CategoryMenu(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private CategoryMenu(Builder builder)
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
     * @return {@link ContentReference} information.
     */
    public ContentReference getReference()
    {
        return mReference;
    }

    /**
     * A valid category menu has a reference.
     *
     * @return <code>true</code> if this category menu is valid, otherwise <code>false</code>
     */
    @Override
    public boolean isValid()
    {
        // Only the presence of the reference is checked; whether the reference itself is valid is
        // not checked here.
        return super.isValid()
                && mReference != null;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
