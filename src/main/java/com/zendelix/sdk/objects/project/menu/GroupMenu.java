/*
 * Represents a menu node whose content is a list of child menus, which may themselves be group
 * menus, so menus form a tree. Jackson builds it through Builder, whose constructor sets the menu
 * type to GROUP before any JSON field is applied. build() hands the builder to the private
 * constructor, where Menu's constructor reads the shared fields and the item list is copied
 * through CollectionUtils.safeCopy. apply() lets a MenuAction visit this node through its
 * GroupMenu overload.
 */
package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Representation of a group menu. Group menus have the menu type
 * {@link Menu.MenuType#GROUP}.
 */
@JsonDeserialize(builder = GroupMenu.Builder.class)
@SuppressWarnings("unused")
public class GroupMenu extends Menu
{
    private final List<Menu> mItems;

    /**
     * A well-known top level group name.
     */
    public enum Name
    {
        /**
         * Production and testing names are separate constants, so a testing raw value resolves
         * only to its testing constant.
         */
        TOP_MENU("menu-header-1"),
        TILE_MENU("menu-header-2"),
        HAMBURGER_MENU("menu-header-3"),
        FOOTER_MENU("menu-footer"),

        TOP_MENU_TESTING("menu-header-1-testing"),
        TILE_MENU_TESTING("menu-header-2-testing"),
        HAMBURGER_MENU_TESTING("menu-header-3-testing"),
        FOOTER_MENU_TESTING("menu-footer-testing");

        public final String mRawValue;

        Name(String rawValue)
        {
            this.mRawValue = rawValue;
        }

        /**
         * @return A valid {@link Name} instance, or null.
         */
        public static Name from(String name)
        {
            // Linear search by exact, case-sensitive match on the raw value; a null or unknown
            // name such as "menu-header-4" falls through to null.
            for (Name groupName : values()) {
                if (groupName.mRawValue.equals(name)) {
                    return groupName;
                }
            }
            return null;
        }
    }

    public static class Builder extends MenuBaseBuilder<Builder, GroupMenu>
    {
        private List<Menu> mItems;

        public Builder()
        {
            // Set here so the type is already GROUP before Jackson calls any setter.
            menuType(MenuType.GROUP);
        }

        public Builder(GroupMenu menu)
        {
            super(menu);
            mItems = CollectionUtils.safeCopy(menu.mItems);
        }

        // Helper, because it is not accessible from outside
        private static List<Menu> extractItems(Builder builder)
        {
            return builder.mItems;
        }

        @JsonProperty("items")
        public Builder items(List<Menu> items)
        {
            // Stores the caller's list as given; the copy is made only when build() runs the
            // GroupMenu constructor.
            this.mItems = items;
            return self();
        }

        @Override
        public Builder self()
        {
            return this;
        }

        @Override
        public GroupMenu build()
        {
            return new GroupMenu(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    private GroupMenu(Builder builder)
    {
        super(builder);

        this.mItems = CollectionUtils.safeCopy(Builder.extractItems(builder));
    }

    @Override
    public void apply(MenuAction menuAction)
    {
        // Passing this as a GroupMenu selects the MenuAction overload for group menus.
        menuAction.handle(this);
    }

    /**
     * @return A valid group name or null.
     */
    @JsonIgnore
    public Name getGroupName()
    {
        // Derived from the menu name on each call rather than stored, and @JsonIgnore keeps it out
        // of JSON.
        return Name.from(getName());
    }

    /**
     * @return The items in this group menu.
     */
    public List<Menu> getItems()
    {
        return mItems;
    }

    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }
}
