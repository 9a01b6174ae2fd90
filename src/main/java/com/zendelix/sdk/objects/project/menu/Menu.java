package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;

/**
 * Representation of a menu entry.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "menuType",
        visible = true,
        defaultImpl = NoClass.class)
@JsonSubTypes(
        {
                // The menuType value picks the subclass; since the property is visible it is also
                // passed to menuType() on the builder, and any other value falls back to NoClass.
                @JsonSubTypes.Type(value = GroupMenu.class, name = "group"),
                @JsonSubTypes.Type(value = AppMenu.class, name = "app"),
                @JsonSubTypes.Type(value = LinkMenu.class, name = "link"),
                @JsonSubTypes.Type(value = ContentMenu.class, name = "content"),
                @JsonSubTypes.Type(value = CategoryMenu.class, name = "category"),
        })
public abstract class Menu extends IdObject {

    /**
     * The MenuType.
     */
    public enum MenuType {
        /**
         * These names must match the subtype names above, or a parsed entry would get a subclass
         * but a different or missing MenuType.
         */
        @JsonProperty("group")
        GROUP,
        @JsonProperty("app")
        APP,
        @JsonProperty("link")
        LINK,
        @JsonProperty("content")
        CONTENT,
        @JsonProperty("category")
        CATEGORY
    }

    private final String mTitle;
    private final String mName;
    private final MenuType mMenuType;
    private final MenuIcon mIcon;
    private final Meta mMeta;

    // Copies every field from the builder, so later changes to the builder do not affect this
    // entry.
    public Menu(MenuBaseBuilder<?, ? extends Menu> builder) {
        super(builder);

        this.mTitle = builder.mTitle;
        this.mName = builder.mName;
        this.mMenuType = builder.mMenuType;
        this.mIcon = builder.mIcon;
        this.mMeta = builder.mMeta;
    }

    /**
     * Returns the MenuIcon if set, otherwise <tt>null</tt>.
     *
     * @return the MenuIcon, may be <tt>null</tt>
     */
    public MenuIcon getIcon() {
        return this.mIcon;
    }

    /**
     * Returns the MenuType if set, otherwise <tt>null</tt>.
     *
     * @return the MenuType, may be <tt>null</tt>
     */
    public MenuType getMenuType() {
        return this.mMenuType;
    }

    /**
     * Returns the Meta data if set, otherwise <tt>null</tt>.
     *
     * @return the Meta data, may be <tt>null</tt>
     */
    public Meta getMeta() {
        return this.mMeta;
    }

    /**
     * Returns the name, if set, otherwise <tt>null</tt>.
     *
     * @return the name, or <tt>null</tt>
     */
    public String getName() {
        return this.mName;
    }

    /**
     * Returns the title, if set, otherwise <tt>null</tt>.
     *
     * @return the title, or <tt>null</tt>
     */
    public String getTitle() {
        return this.mTitle;
    }

    /**
     * @return a new builder with the values of this object.
     */
    @Override
    public abstract MenuBaseBuilder<?, ? extends Menu> newBuilder();

    /**
     * Use this <tt>MenuAction</tt> to dispatch the menu subtypes.
     *
     * @param menuAction the MenuAction
     */
    public abstract void apply(MenuAction menuAction);

    // An entry needs a type and a title to count as valid; name, icon and meta may stay null.
    @Override
    public boolean isValid() {
        return super.isValid()
                && this.mMenuType != null
                && this.mTitle != null;
    }

    // T is the concrete builder type, so chained setters from this class still return the subclass
    // builder.
    public static abstract class MenuBaseBuilder<T extends MenuBaseBuilder<T, V>, V extends Menu>
            extends IdObject.BaseBuilder<T, V> {

        private String mTitle;

        private String mName;

        private MenuType mMenuType;

        private MenuIcon mIcon;

        private Meta mMeta;

        public MenuBaseBuilder() {
        }

        /**
         * Starts from the values of an existing entry, so callers can change one field and build a
         * new entry.
         */
        public MenuBaseBuilder(Menu menu) {
            super(menu);

            this.mTitle = menu.mTitle;
            this.mName = menu.mName;
            this.mMenuType = menu.mMenuType;
            this.mIcon = menu.mIcon;
            this.mMeta = menu.mMeta;
        }

        /**
         * The icon as found in the menu object.
         *
         * @param icon the icon
         *
         * @return the builder
         */
        @JsonProperty("icon")
        public T icon(MenuIcon icon) {
            this.mIcon = icon;
            return self();
        }

        /**
         * The menu type.
         *
         * @param menuType the menu type
         *
         * @return the builder
         */
        @JsonProperty("menuType")
        public T menuType(MenuType menuType) {
            this.mMenuType = menuType;
            return self();
        }

        /**
         * The meta data from the menu object.
         *
         * @param meta the meta data
         *
         * @return the builder
         */
        @JsonProperty("meta")
        public T meta(Meta meta) {
            this.mMeta = meta;
            return self();
        }

        /**
         * The name of the menu entry.
         *
         * @param name the name
         *
         * @return the builder
         */
        @JsonProperty("name")
        public T name(String name) {
            this.mName = name;
            return self();
        }

        /**
         * The title of the menu entry.
         *
         * @param title the title
         *
         * @return the builder
         */
        @JsonProperty("title")
        public T title(String title) {
            this.mTitle = title;
            return self();
        }
    }

}
