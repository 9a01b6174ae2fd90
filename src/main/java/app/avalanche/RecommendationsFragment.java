/*
 * Shows literature and map recommendations for tours and regions. Free-text recommendations become
 * header views, and two tagged child gallery fragments show snippets loaded by id. `onCreate`
 * reads both id lists from the arguments, and `onCreateView` adds a loading view.
 * `onActivityCreated` then requests snippets for literature ids followed by map ids.
 * `onSnippetsLoaded` stores the result and re-applies the detail object, so `handle` renders once
 * data exists. The galleries split the result by position, which relies on it keeping request
 * order and one entry per id.
 */
package app.avalanche;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.action2.OoiIdExtractor;
import app.display.DimensionUtils;
import app.display.StringUtils;
import app.gallery2.SnippetGalleryFragment;
import app.gallery2.SnippetListFragment;
import app.menu.Navigator;
import app.ui.fragments.DividerFragment;
import app.viewmodel.SnippetsViewModel;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.content.verbose.views.HeaderDescriptionView;
import com.zendelix.showcase.framework.RecyclerConfig;
import com.zendelix.showcase.framework.ViewLayoutUtils;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.extensions.FragmentExtensionsKt;

public class RecommendationsFragment extends OoiDetailFragment implements SnippetListFragment.OnItemClickListener {

    /**
     * Obtained in `onCreate`, scoped to this fragment. It loads snippets and reloads them on
     * retry.
     */
    public SnippetsViewModel snippetsViewModel;
    /**
     * Null until the first successful load, and `handle` renders nothing while it is null.
     */
    public List<OoiSnippet> snippets;

    /**
     * Set to non-null, possibly empty, lists in `onCreate` and never reassigned.
     */
    public List<String> literatureIds;
    public List<String> mapIds;
    /**
     * Created in `onCreateView`. It shows BUSY while loading, IDLE once rendered and ERRONEOUS
     * after a null result.
     */
    public LoadingStateView loadingView;


    @Override
    public void handle(Tour tour) {
        // `handle` can run before snippets arrive. It then does nothing, and `onSnippetsLoaded`
        // calls it again later.
        if (snippets != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            boolean hasTextSection = false;
            if (tour.getTexts() != null) {
                Texts texts = tour.getTexts();
                HeaderDescriptionView literatureView = ViewLayoutUtils.addHeaderDescription(requireContext(), getContainer(),
                        R.string.bookRecommendations_author, texts.getRecommendedLiterature());
                HeaderDescriptionView mapsView = ViewLayoutUtils.addHeaderWithSeparator(requireContext(), getContainer(),
                        R.string.mapRecommendations_author, texts.getRecommendedMaps(), literatureView.hasDescription());
                // Decides whether a divider precedes the first gallery.
                hasTextSection = literatureView.hasDescription() || mapsView.hasDescription();
            }

            if (!literatureIds.isEmpty()) {
                SnippetGalleryFragment literatureFragment = getOrAddSection(R.string.bookRecommendations, "literature_fragment", hasTextSection);
                if (literatureFragment != null) {
                    // Literature takes the first entries. For example, with 2 literature ids and 3
                    // map ids, snippets 0–1 go here and 2–4 to maps. Both are views backed by
                    // `snippets`.
                    literatureFragment.setSnippets(snippets.subList(0, literatureIds.size()));
                }
            }
            if (!mapIds.isEmpty()) {
                // The maps gallery gets a divider whenever any text section or a literature
                // gallery sits above it.
                SnippetGalleryFragment mapsFragment = getOrAddSection(R.string.mapRecommendations, "maps_fragment", hasTextSection || !literatureIds.isEmpty());
                if (mapsFragment != null) {
                    mapsFragment.setSnippets(snippets.subList(literatureIds.size(), snippets.size()));
                }
            }
        }
    }

    @Override
    public void handle(Region region) {
        // Same rendering as the tour handler, driven by the region's texts and the same id lists.
        if (snippets != null) {
            loadingView.setState(LoadingStateView.State.IDLE);

            boolean hasTextSection = false;
            if (region.getTexts() != null) {
                Texts texts = region.getTexts();
                HeaderDescriptionView literatureView = ViewLayoutUtils.addHeaderDescription(requireContext(), getContainer(),
                        R.string.bookRecommendations_author, texts.getRecommendedLiterature());
                HeaderDescriptionView mapsView = ViewLayoutUtils.addHeaderWithSeparator(requireContext(), getContainer(),
                        R.string.mapRecommendations_author, texts.getRecommendedMaps(), literatureView.hasDescription());
                hasTextSection = literatureView.hasDescription() || mapsView.hasDescription();
            }

            if (!literatureIds.isEmpty()) {
                SnippetGalleryFragment literatureFragment = getOrAddSection(R.string.bookRecommendations, "literature_fragment", hasTextSection);
                if (literatureFragment != null) {
                    literatureFragment.setSnippets(snippets.subList(0, literatureIds.size()));
                }
            }
            if (!mapIds.isEmpty()) {
                SnippetGalleryFragment mapsFragment = getOrAddSection(R.string.mapRecommendations, "maps_fragment", hasTextSection || !literatureIds.isEmpty());
                if (mapsFragment != null) {
                    mapsFragment.setSnippets(snippets.subList(literatureIds.size(), snippets.size()));
                }
            }
        }
    }

    /**
     * Returns null when `FragmentExtensionsKt.canExecuteTransaction` reports false, and callers
     * then skip filling the gallery. An existing fragment with the tag is reused without adding
     * another divider. Otherwise an optional divider fragment and a new gallery are added to the
     * linear container in one transaction.
     */
    public final SnippetGalleryFragment getOrAddSection(int headerTextResId, String tag, boolean addDivider) {
        if (!FragmentExtensionsKt.canExecuteTransaction(this)) {
            return null;
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        SnippetGalleryFragment snippetListFragment;
        if (fragment == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();

            if (addDivider) {
                // Section dividers
                RecyclerConfig recyclerConfig = RecyclerConfig.newBuilder().height(64).enabled(true).margin(16).build();
                DividerFragment dividerFragment = DividerFragment.newInstance(recyclerConfig);
                ft.add(R.id.linear_layout_container, dividerFragment);
            }

            // The gallery shows at most 5 items and uses orientation value 0 for its list.
            snippetListFragment = SnippetGalleryFragment.newBuilder()
                                      .setTitle(getString(headerTextResId))
                                      .setDisplay(SnippetListFragment.newBuilder()
                                             .setMaxVisibleItems(5)
                                             .setOrientation(0)
                                         )
                                      .build();
            ft.add(R.id.linear_layout_container, snippetListFragment, tag);
            // `commitNow` applies the transaction at once, so the caller can set snippets right
            // away and a later lookup by tag finds the fragment.
            ft.commitNow();
        }
        else {
            snippetListFragment = (SnippetGalleryFragment) fragment;
        }

        return snippetListFragment;
    }

    @Override
    public void onItemClick(SnippetListFragment fragment, OoiSnippet snippet) {
        // A gallery item click opens that snippet through the navigator.
        Navigator.openSnippet(fragment, snippet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Adds 16 dp of top padding to the container that both views and galleries are added to.
        if (view != null) {
            LinearLayout containerLayout = view.findViewById(R.id.linear_layout_container);
            containerLayout.setPadding(0, DimensionUtils.dpToPixelSize(requireContext(), 16.0f), 0, 0);
        }

        loadingView = new LoadingStateView(getContext());
        loadingView.setPaddingRelative(0, (int) getResources().getDimension(R.dimen.activity_vertical_margin), 0, 0);
        // A reload sets BUSY and refreshes the view model. New data arrives through the same
        // observer set in `onActivityCreated`.
        loadingView.setOnReloadClickListener(this::onReload);
        addContainerView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return view;
    }

    private void onReload(View view) {
        loadingView.setState(LoadingStateView.State.BUSY);
        snippetsViewModel.refresh();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Shows BUSY before the request so the user sees loading until the observer fires.
        loadingView.setState(LoadingStateView.State.BUSY);

        List<String> ooiIds = new ArrayList<>();
        // Literature ids go before map ids. This order is what the subList split in `handle`
        // depends on.
        ooiIds.addAll(literatureIds);
        ooiIds.addAll(mapIds);

        // Observed with the fragment's lifecycle owner, so results arrive only while it is active.
        snippetsViewModel.loadSnippets(ooiIds).observe(getLifecycleOwner(), this::onSnippetsLoaded);
    }

    public final void onSnippetsLoaded(List<OoiSnippet> result) {
        // A null result means failure and shows the error state. A non-null one is kept and
        // triggers rendering via the detail object, if it is already set.
        if (result != null) {
            snippets = result;

            if (getDetailed() != null) {
                getDetailed().apply(this);
            }
        }
        else {
            loadingView.setState(LoadingStateView.State.ERRONEOUS);
        }
    }


    /**
     * Both lists are stored as string arrays under "literature_ids" and "maps_ids". They must not
     * be null, since `toArray` is called on them.
     */
    public static RecommendationsFragment newInstance(Context context, List<String> literatureIds, List<String> mapIds) {
        Bundle args = new Bundle();
        args.putInt("module_title_id", R.string.literature);

        String[] literatureArray = literatureIds.toArray(new String[0]);
        args.putStringArray("literature_ids", literatureArray);

        String[] mapsIdArrays = mapIds.toArray(new String[0]);
        args.putStringArray("maps_ids", mapsIdArrays);

        RecommendationsFragment fragment = new RecommendationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True when either recommendation text is non-blank, or when the item carries any literature
     * or map ids.
     */
    public static boolean hasRecommendations(OoiDetailed item) {

        if (item.getTexts() != null) {
            if (StringUtils.isNotBlank(item.getTexts().getRecommendedLiterature()) ||
                StringUtils.isNotBlank(item.getTexts().getRecommendedMaps())) {
                return true;
            }
        }

        List<String> literatureIds = OoiIdExtractor.getLiteratureIds(item);
        List<String> mapIds = OoiIdExtractor.getMapIds(item);

        return !literatureIds.isEmpty() || !mapIds.isEmpty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.snippetsViewModel = new ViewModelProvider(this).get(SnippetsViewModel.class);

        // Starting with empty lists means missing arguments or empty arrays leave them empty
        // rather than null.
        literatureIds = new ArrayList<>();
        mapIds = new ArrayList<>();
        if (getArguments() != null) {
            String[] literatureArray = getArguments().getStringArray("literature_ids");
            if (literatureArray != null && literatureArray.length > 0) {
                literatureIds.addAll(Arrays.asList(literatureArray));
            }

            String[] mapsIdArrays = getArguments().getStringArray("maps_ids");
            if (mapsIdArrays != null && mapsIdArrays.length > 0) {
                mapIds.addAll(Arrays.asList(mapsIdArrays));
            }
        }
    }
}
