/*
 * Turns a list of page widget items into fragments and adds them to one vertical container inside
 * a single fragment transaction. Each public entry point forwards to addWidgetsToTransaction,
 * which walks the items in order. For each item, createFragment asks a fresh
 * PageWidgetFragmentAction to build the fragment. Around each widget the loop also inserts spacer
 * fragments and, when ads are enabled, banner fragments. The transaction is returned uncommitted,
 * so the caller decides when to commit it.
 */
package app.list

import android.content.Context
import android.widget.LinearLayout
import androidx.annotation.IdRes
import androidx.annotation.Nullable
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.gallery.ImageSliderFragment
import app.gallery2.SnippetGalleryFragment
import app.gallery2.SnippetListFragment
import app.ui.fragments.AdBannerFragment
import app.ui.fragments.AdLoader
import app.ui.fragments.DividerFragment
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.sdk.objects.project.PageWidgetDatalistItem
import com.zendelix.sdk.objects.project.PageWidgetDividerItem
import com.zendelix.sdk.objects.project.PageWidgetGalleryItem
import com.zendelix.sdk.objects.project.PageWidgetImageItem
import com.zendelix.sdk.objects.project.PageWidgetItem
import com.zendelix.sdk.objects.project.PageWidgetItemAction
import com.zendelix.sdk.objects.project.PageWidgetMapItem
import com.zendelix.sdk.objects.project.PageWidgetTeaserItem
import com.zendelix.sdk.objects.project.PageWidgetTextItem
import com.zendelix.sdk.objects.project.ProjectPage
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.RecyclerConfig
import pagewidget.ButtonWidgetFragment
import pagewidget.DividerWidgetFragment
import pagewidget.StaticMapWidgetFragment
import pagewidget.TeaserWidgetFragment
import kotlin.jvm.JvmStatic

public object PageWidgetFragments {

    /**
     * Visitor that PageWidgetItem.apply calls back through exactly one handle overload, chosen by
     * the item's concrete type; that handler stores its result in fragment. The page type is fixed
     * at construction and only changes the datalist output, for challenges pages. createFragment
     * builds a new instance per item, so a stored fragment never leaks from one item to the next.
     */
    private class PageWidgetFragmentAction @JvmOverloads constructor(
        public val projectPageType: ProjectPage.Type? = null
    ) : PageWidgetItemAction {
        /**
         * Stays null when apply reaches no handler, in which case createFragment returns null and
         * no widget fragment is added for that item.
         */
        public var fragment: BaseFragment? = null
            private set

        /**
         * Wraps the single image in a collection, so the slider receives a one-element list built
         * from this item's title, HTML text and collapsible flag.
         */
        override fun handle(imageItem: PageWidgetImageItem) {
            fragment = ImageSliderFragment.newInstance(
                true,
                imageItem.title,
                imageItem.htmlText,
                CollectionUtils.wrap(imageItem.image),
                5,
                imageItem.isCollapsible
            )
        }

        override fun handle(textItem: PageWidgetTextItem) {
            // Uses the same slider fragment as images but passes null for the images and one fewer
            // argument, so a different newInstance overload is reached.
            fragment = ImageSliderFragment.newInstance(
                true,
                textItem.title,
                textItem.htmlText,
                null,
                textItem.isCollapsible
            )
        }

        /**
         * Each local is a val assigned in every branch below, so Kotlin's definite-assignment
         * check forces any new branch to set all seven settings.
         */
        override fun handle(datalistItem: PageWidgetDatalistItem) {
            val spanCount: Int
            val itemPadding: Int
            val adsEnabled: Boolean
            val showButton: Boolean
            val largePadding: Boolean
            val showSnippetTitles: Boolean
            val nestedScrollingEnabled: Boolean

            // A list with exactly one data id takes this fixed setup regardless of its appearance,
            // so the appearance switch below only applies to lists with zero or several ids.
            if (datalistItem.dataIds.size == 1) {
                spanCount = 9
                itemPadding = 0
                showSnippetTitles = false
                adsEnabled = false
                nestedScrollingEnabled = false
                showButton = false
                largePadding = true
            } else {
                val appearance = datalistItem.appearance

                when (appearance) {
                    PageWidgetDatalistItem.Appearance.TILE_SNIPPET, PageWidgetDatalistItem.Appearance.TILE_SLIDER -> {
                        spanCount = 3
                        itemPadding = 0
                        showSnippetTitles = false
                        adsEnabled = false
                        nestedScrollingEnabled = false
                        showButton = true
                        largePadding = false
                    }
                    PageWidgetDatalistItem.Appearance.SINGLE_SLIDER -> {
                        spanCount = 7
                        itemPadding = 0
                        showSnippetTitles = false
                        adsEnabled = false
                        nestedScrollingEnabled = true
                        showButton = false
                        largePadding = false
                    }
                    PageWidgetDatalistItem.Appearance.LIST_SNIPPET -> {
                        // Challenges pages switch to span count 1, hide snippet titles and the
                        // button, and drop the bookmark menu (see setActionMenus below).
                        val challenges = projectPageType == ProjectPage.Type.CHALLENGES_PAGE

                        spanCount = if (challenges) {
                            1
                        } else {
                            10
                        }
                        // The padding is applied to all four item sides in the builder below, so
                        // list snippets get padding 1 on each side while every other case gets 0.
                        itemPadding = 1
                        showSnippetTitles = challenges == false
                        adsEnabled = false
                        nestedScrollingEnabled = false
                        showButton = challenges == false
                        largePadding = false
                    }
                    PageWidgetDatalistItem.Appearance.SNIPPET_SLIDER_LARGE -> {
                        spanCount = 6
                        itemPadding = 0
                        showSnippetTitles = false
                        adsEnabled = false
                        nestedScrollingEnabled = false
                        showButton = true
                        largePadding = false
                    }
                    PageWidgetDatalistItem.Appearance.FLAT_SNIPPET -> {
                        spanCount = 8
                        itemPadding = 0
                        showSnippetTitles = false
                        adsEnabled = false
                        nestedScrollingEnabled = true
                        showButton = false
                        largePadding = false
                    }
                    PageWidgetDatalistItem.Appearance.IMAGE_SNIPPET -> {
                        spanCount = 7
                        itemPadding = 0
                        showSnippetTitles = false
                        adsEnabled = false
                        nestedScrollingEnabled = true
                        showButton = false
                        largePadding = false
                    }
                    else -> {
                        spanCount = 5
                        itemPadding = 0
                        showSnippetTitles = false
                        adsEnabled = false
                        nestedScrollingEnabled = false
                        showButton = true
                        largePadding = false
                    }
                }
            }

            // Combines the outer gallery settings (title, HTML subtitle, button, padding) with an
            // inner list configuration built from the values chosen above. Ads are disabled in
            // every branch, so this widget never shows its own ads.
            fragment = SnippetGalleryFragment.newBuilder()
                .setTitle(datalistItem.title)
                .setSubtitle(datalistItem.htmlText)
                .setShowButton(showButton)
                .setLargePadding(largePadding)
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setMode(spanCount)
                        .setShowSnippetTitles(showSnippetTitles)
                        .setNestedScrollingEnabled(nestedScrollingEnabled)
                        .setEnableAds(adsEnabled)
                        .setActionMenus(
                            *if (projectPageType == ProjectPage.Type.CHALLENGES_PAGE) {
                                intArrayOf()
                            } else {
                                intArrayOf(
                                    R.menu.bookmark_menu
                                )
                            }
                        )
                        .setIds(CollectionUtils.asIdList(datalistItem.dataIds))
                        .setItemPaddingSides(itemPadding, itemPadding, itemPadding, itemPadding)
                ).build()
        }

        /**
         * The remaining simple widget types are delegated whole to their own fragment factories,
         * which receive the item unchanged.
         */
        override fun handle(pageWidgetTeaserItem: PageWidgetTeaserItem) {
            fragment = TeaserWidgetFragment.create(pageWidgetTeaserItem)
        }

        override fun handle(pageWidgetMapItem: PageWidgetMapItem) {
            fragment = StaticMapWidgetFragment.create(pageWidgetMapItem)
        }

        override fun handle(pageWidgetDividerItem: PageWidgetDividerItem) {
            fragment = DividerWidgetFragment.create(pageWidgetDividerItem)
        }

        override fun handle(pageWidgetButtonItem: PageWidgetButtonItem) {
            fragment = ButtonWidgetFragment.create(pageWidgetButtonItem)
        }

        override fun handle(pageWidgetGalleryItem: PageWidgetGalleryItem) {
            val appearance = pageWidgetGalleryItem.appearance
            val spanCount: Int
            val nestedScrollingEnabled: Boolean
            // This when has no else, so it covers null plus all five listed constants. Because
            // spanCount and nestedScrollingEnabled are vals that must be assigned, a new gallery
            // appearance constant will not compile until it gets a branch here.
            when (appearance) {
                null, PageWidgetGalleryItem.Appearance.DEFAULT,
                PageWidgetGalleryItem.Appearance.GALLERY_SINGLE_SLIDER,
                PageWidgetGalleryItem.Appearance.GALLERY_TEASER_LARGE -> {
                    spanCount = 7
                    nestedScrollingEnabled = true
                }
                PageWidgetGalleryItem.Appearance.GALLERY_SLIDER_MEDIUM -> {
                    spanCount = 6
                    nestedScrollingEnabled = true
                }
                PageWidgetGalleryItem.Appearance.GALLERY_SQUARE_GRID -> {
                    spanCount = 3
                    nestedScrollingEnabled = false
                }
            }
            // Galleries never show a button, an item count subtitle, ads, action menus or item
            // padding; only the title, ids, mode and nested scrolling vary.
            fragment = SnippetGalleryFragment.newBuilder()
                .setTitle(pageWidgetGalleryItem.title)
                .setShowButton(false)
                .setShowCountAsSubtitle(false)
                .setDisplay(
                    SnippetListFragment.newBuilder()
                        .setMode(spanCount)
                        .setNestedScrollingEnabled(nestedScrollingEnabled)
                        .setEnableAds(false)
                        .setIds(CollectionUtils.asIdList(pageWidgetGalleryItem.dataIds))
                        .clearActionMenus()
                        .setItemPaddingSides(0, 0, 0, 0)
                ).build()
        }
    }

    /**
     * Java-callable entry point that always starts a new transaction and passes no page type, so
     * challenges and discover rules never apply. enableAds falls back to the resource default.
     */
    @JvmStatic
    public fun addPageWidgets(
        context: Context,
        items: List<PageWidgetItem>,
        fragmentManager: FragmentManager,
        @IdRes linearLayoutId: Int,
        @Nullable fragmentTagPrefix: String?
    ): FragmentTransaction {
        return addWidgetsToTransaction(
            context,
            items,
            projectPageType = null,
            fragmentManager,
            reuseTransaction = null,
            linearLayoutId,
            fragmentTagPrefix
        )
    }

    /**
     * Like addPageWidgets, but takes the layout itself and uses its id as the container. The page
     * type and an optional existing transaction let callers batch several calls into one commit.
     */
    @JvmStatic @JvmOverloads public fun addPageWidgetsToLayout(
        context: Context,
        items: List<PageWidgetItem>,
        projectPageType: ProjectPage.Type,
        fragmentManager: FragmentManager,
        @Nullable reuseTransaction: FragmentTransaction?,
        linearLayout: LinearLayout,
        fragmentTagPrefix: String,
        enableAds: Boolean = context.resources.getBoolean(R.bool.firebase__admob__enabled)
    ): FragmentTransaction {
        return addWidgetsToTransaction(
            context,
            items,
            projectPageType,
            fragmentManager,
            reuseTransaction,
            linearLayout.id,
            fragmentTagPrefix,
            enableAds
        )
    }

    /**
     * Dispatches through the item's apply method and returns whatever the matching handler stored.
     */
    private fun createFragment(
        item: PageWidgetItem,
        @Nullable projectPageType: ProjectPage.Type?
    ): BaseFragment? {
        val pageWidgetFragmentAction = PageWidgetFragmentAction(projectPageType)
        item.apply(pageWidgetFragmentAction)
        return pageWidgetFragmentAction.fragment
    }

    private fun addWidgetsToTransaction(
        context: Context,
        items: List<PageWidgetItem>,
        @Nullable projectPageType: ProjectPage.Type? = null,
        fragmentManager: FragmentManager,
        @Nullable reuseTransaction: FragmentTransaction?,
        @IdRes linearLayoutId: Int,
        fragmentTagPrefix: String?,
        enableAds: Boolean = context.resources.getBoolean(R.bool.firebase__admob__enabled)
    ): FragmentTransaction {
        // Reusing the caller's transaction lets several widget batches be committed together;
        // otherwise a new one is started on the given manager.
        var fragmentTransaction = reuseTransaction

        if (fragmentTransaction == null) {
            fragmentTransaction = fragmentManager.beginTransaction()
        }

        val length = items.size

        // Starts at 1 and increases only when a banner is actually added, so the first banner on
        // the page gets index 1, the second 2, and so on.
        var adIndex = 1

        for (position in 0 until length) {
            val item = items[position]
            // Only widget fragments get tags, such as "home_2" for prefix "home" at position 2, or
            // "2" with no prefix. Spacers and banners are added untagged.
            val tag = if (fragmentTagPrefix != null) {
                fragmentTagPrefix + "_" + position
            } else {
                Integer.toString(position)
            }
            // If a widget with this tag is already in the manager, the whole position is skipped:
            // no spacer, no new widget and no banner. This keeps a repeat call from adding
            // duplicates, but it also means banners at skipped positions are not re-added.
            if (fragmentManager.findFragmentByTag(tag) != null) {
                continue
            }

            val widgetFragment = createFragment(item, projectPageType)
            val previousItem: PageWidgetItem? = items.getOrNull(position - 1)
            // A spacer goes before the first item and before any item whose predecessor is not
            // TEXT or is a collapsible TEXT. This spacer is added even when createFragment
            // returned null. For example, with [TEXT, IMAGE, collapsible TEXT, GALLERY]: position
            // 0 gets a spacer; position 1 gets none; position 2 gets a spacer; position 3 gets a
            // spacer.
            if (position == 0 || previousItem == null || previousItem.type !== PageWidgetItem.Type.TEXT || previousItem.isCollapsible) {
                // A divider line is drawn only after a collapsible predecessor. At position 0 the
                // predecessor is null, so the line is off.
                val needsDivider = previousItem?.isCollapsible ?: false
                val dividerFragmentArguments = RecyclerConfig.newBuilder()
                    .setSpacing(32)
                    .setShowDivider(needsDivider)
                    .setTopPadding(16)
                    .setBottomPadding(0)
                    .build()
                fragmentTransaction.add(
                    linearLayoutId,
                    DividerFragment.newInstance(dividerFragmentArguments)
                )
            }
            widgetFragment?.let {
                fragmentTransaction.add(linearLayoutId, it, tag)
            }

            // every third widget is followed by an ad banner
            if (enableAds && (position + 1) % 3 == 0) {
                // Discover pages request the DISCOVER banner type; every other page type, and
                // null, gets EXTERNAL. With ads on and nothing skipped, banners follow positions
                // 2, 5 and 8, with indexes 1, 2 and 3.
                val placement = if (projectPageType == ProjectPage.Type.DISCOVER_PAGE) {
                    AdLoader.BannerType.DISCOVER
                } else {
                    AdLoader.BannerType.EXTERNAL
                }
                fragmentTransaction.add(
                    linearLayoutId,
                    AdBannerFragment.newInstance(placement, adIndex++)
                )
            }
        }

        // Fragments are only queued on this transaction; nothing appears until the caller commits
        // it.
        return fragmentTransaction
    }
}
