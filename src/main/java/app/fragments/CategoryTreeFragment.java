/*
 * Shows category trees that are loaded through a view model from (type, id) pairs kept in the
 * fragment arguments. The factory methods flatten the pairs into a string array in the Bundle.
 * onCreate rejects arguments without that array, and onActivityCreated reads the array back and
 * observes the view model's result with this fragment as observer. onChanged updates the loading
 * view and fills the adapter. When exactly one tree arrives, it lists that tree's child categories
 * instead, or opens the tree directly if it has none. Item clicks go through Navigator, and the
 * reload button goes back to the view model.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.LayoutHolder;
import app.categorypicker.CategoryTreeAdapter;
import app.menu.Navigator;
import app.viewmodel.CategoryTreeViewModel2;
import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.List;

public class CategoryTreeFragment extends MapContainerFragment implements CategoryTreeAdapter.ItemClickListener, Observer<List<CategoryTree>> {


	/**
	 * Created in onCreate and scoped to this fragment through ViewModelProvider(this).
	 */
	public CategoryTreeViewModel2 categoryTreeViewModel;

	public LoadingStateView loadingStateView;
	public RecyclerView categoryTreeList;
	public CategoryTreeAdapter categoryTreeAdapter;

	/**
	 * Working copy of the last non-empty list given to onChanged; for a single tree it holds that
	 * tree's children instead.
	 */
	public List<CategoryTree> categoryTrees;

	/**
	 * Shows BUSY again, replacing the ERRONEOUS state that onChanged sets on an empty result,
	 * before loadMissing asks the view model to load.
	 */
	private void reloadCategories(View v) {
		loadingStateView.setState(LoadingStateView.State.BUSY);
		categoryTreeViewModel.loadMissing();
	}

	/**
	 * Creates a new category fragment for loading a single category-tree.
	 *
	 * @param moduleTitle The fragment's title
	 * @param categoryTree The category-tree to load
	 * @return A new instance of CategoryTreeFragment
	 */
	public static CategoryTreeFragment newInstanceFromTree(String moduleTitle, CategoryTree categoryTree) {
		// Only the tree's type and id are kept, so the fragment loads the tree again through the
		// view model rather than holding the object.
		return newInstanceFromOoi(moduleTitle, categoryTree.getOoiType(), categoryTree.getId());
	}

	/**
	 * Creates a new category fragment for loading a single category-tree.
	 *
	 * @param moduleTitle The fragment's title
	 * @param ooiType The category-tree's ooi type
	 * @param categoryId The category-tree's ooi id
	 * @return A new instance of CategoryTreeFragment
	 */
	public static CategoryTreeFragment newInstanceFromOoi(String moduleTitle, OoiType ooiType, String categoryId) {
		// Wraps the single pair in a one-element list, so every factory ends in newInstance with
		// the same argument layout.
		return newInstance(moduleTitle, CollectionUtils.wrap(Pair.create(ooiType, categoryId)));
	}

	/**
	 * Creates a new category fragment for loading a category-tree list.
	 *
	 * @param moduleTitle The fragment's title
	 * @param categoryTrees The category-trees to load
	 * @return A new instance of CategoryTreeFragment
	 */
	public static CategoryTreeFragment newInstance(String moduleTitle, List<Pair<OoiType, String>> categoryTrees) {
		final Bundle args = new Bundle();
		args.putString("module_title", moduleTitle);
		// Stores the pairs under "ooi_type_category_id_pairs"; onCreate requires that key.
		writeOoiPairs(args, categoryTrees);
		final CategoryTreeFragment fragment = new CategoryTreeFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Decodes the flat array written by writeOoiPairs: each even index holds an OoiType constant
	 * name and the next index holds the id. A length-4 array yields two pairs, from indices 0-1
	 * and 2-3. Null arguments or a missing key give an empty list. Enum.valueOf throws
	 * IllegalArgumentException for a name that is not a constant.
	 */
	public static List<Pair<OoiType, String>> readOoiPairs(Bundle args) {
		final List<Pair<OoiType, String>> ooiPairs = new ArrayList<>();

		final String[] extractedOoiPairs = args != null ?
				args.getStringArray("ooi_type_category_id_pairs") : null;
		if (extractedOoiPairs != null) {
			for (int i = 0; i < extractedOoiPairs.length; i += 2) {
				ooiPairs.add(Pair.create(OoiType.valueOf(extractedOoiPairs[i]), extractedOoiPairs[i + 1]));
			}
		}

		return ooiPairs;
	}

	/**
	 * Puts pair i into slots 2i and 2i+1; the enum is stored by name() so readOoiPairs can restore
	 * it with valueOf. An empty list writes a zero-length array, which still passes onCreate's
	 * containsKey check.
	 */
	public static void writeOoiPairs(Bundle out, List<Pair<OoiType, String>> ooiPairs) {
		final String[] ooiPairsToWrite = new String[ooiPairs.size() * 2];
		for (int i = 0; i < ooiPairs.size(); i++) {
			final Pair<OoiType, String> pair = ooiPairs.get(i);
			ooiPairsToWrite[i * 2] = pair.first != null ? pair.first.name() : null;
			ooiPairsToWrite[i * 2 + 1] = pair.second;
		}
		out.putStringArray("ooi_type_category_id_pairs", ooiPairsToWrite);
	}

	/**
	 * Closes the current page through the delegate before showing the tree, unlike onItemClick,
	 * which only navigates.
	 */
	public final void openCategory(CategoryTree categoryTree) {
		getDelegate().closeCurrent();
		Navigator.showCategoryTree(this, categoryTree);
	}

	@Override
	public void onChanged(List<CategoryTree> categoryTrees) {
		// A null or empty result counts as a failed load; the adapter keeps whatever it showed
		// before.
		if (categoryTrees == null || categoryTrees.size() <= 0) {
			loadingStateView.setState(LoadingStateView.State.ERRONEOUS);
			return;
		}

		loadingStateView.setState(LoadingStateView.State.IDLE);
		categoryTreeAdapter.clearItems();

		// Copies the list so the remove and addAll below do not change the list the view model
		// delivered.
		this.categoryTrees = new ArrayList<>(categoryTrees);

		// One tree becomes its children: a single tree with three categories shows three rows, and
		// the tree itself is not listed.
		if (this.categoryTrees.size() == 1) {
			CategoryTree categoryTree = this.categoryTrees.remove(0);
			if (categoryTree.getCategories().isEmpty()) {
				// A tree with no child categories is opened directly. The navigation is posted to
				// the handler so it runs after this observer callback returns.
				getHandler().post(() -> openCategory(categoryTree));
				return;
			}

			this.categoryTrees.addAll(categoryTree.getCategories());
		}

		// Fades the list in from fully transparent each time new items are set.
		categoryTreeList.setAlpha(0.0f);
		categoryTreeList.animate()
				.alpha(1.0f)
				.start();

		categoryTreeAdapter.addItems(this.categoryTrees);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadingStateView.setState(LoadingStateView.State.BUSY);

		// Observed with getLifecycleOwner(), so updates reach onChanged only while that owner's
		// lifecycle allows. The views from onCreateView already exist when this runs.
		categoryTreeViewModel.loadCategories(readOoiPairs(getArguments()))
				.observe(getLifecycleOwner(), this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checks only that the key is present, not what it contains; decoding errors surface later
		// in readOoiPairs.
		if (getArguments() == null || !getArguments().containsKey("ooi_type_category_id_pairs")) {
			throw new IllegalArgumentException("Can't be started with missing or invalid arguments");
		}

		categoryTreeViewModel = new ViewModelProvider(this).get(CategoryTreeViewModel2.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutHolder layout = LayoutHolder.inflate(R.layout.fragment_category_tree_module, inflater, container);

		setupToolbar(layout.<Toolbar>findView(R.id.toolbar));

		categoryTreeList = layout.findView(R.id.category_tree_list);
		categoryTreeList.setLayoutManager(new LinearLayoutManager(getContext()));

		categoryTreeAdapter = new CategoryTreeAdapter();
		categoryTreeAdapter.setItemClickListener(this);
		categoryTreeList.setAdapter(categoryTreeAdapter);

		loadingStateView = layout.findView(R.id.loading_state);
		// The reload button restarts loading without recreating the fragment.
		loadingStateView.setOnReloadClickListener(v -> reloadCategories(v));

		View view = layout.getView();
		markInsetsDirty(view);

		return view;
	}

	@Override
	public void onItemClick(CategoryTree categoryTree) {
		Navigator.showCategoryTree(this, categoryTree);
	}
}
