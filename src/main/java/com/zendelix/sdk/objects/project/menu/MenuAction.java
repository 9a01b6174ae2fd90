package com.zendelix.sdk.objects.project.menu;

/**
 * Set of callbacks to "dispatch" the known menu types.
 */
public interface MenuAction {

    /**
     * Each menu subtype calls the matching overload from its apply(), so adding a subtype means
     * adding a method here.
     */
    void handle(AppMenu menu);

    void handle(CategoryMenu menu);

    void handle(ContentMenu menu);

    void handle(GroupMenu menu);

    void handle(LinkMenu menu);

}
