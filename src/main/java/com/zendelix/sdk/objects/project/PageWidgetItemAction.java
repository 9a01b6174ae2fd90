package com.zendelix.sdk.objects.project;

/**
 * Visitor over the page widget items; each item's apply calls the handle overload for its own
 * class.
 */
public interface PageWidgetItemAction {

    void handle(PageWidgetImageItem imageItem);

    void handle(PageWidgetTextItem textItem);

    void handle(PageWidgetDatalistItem datalistItem);

    void handle(PageWidgetTeaserItem pageWidgetTeaserItem);

    void handle(PageWidgetMapItem pageWidgetMapItem);

    void handle(PageWidgetDividerItem pageWidgetDividerItem);

    void handle(PageWidgetButtonItem pageWidgetButtonItem);

    void handle(PageWidgetGalleryItem pageWidgetGalleryItem);
}
