/*
 * Hosts a snippet list as a child fragment and handles clicks on its items. Both factories add a
 * title, either as a string or as a resource id, to the Bundle produced by the list builder.
 * onCreateView rebuilds the child list from those same arguments. A click goes to the delegated
 * listener when one is set, and otherwise opens the snippet through Navigator.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.binding.LayoutHolder;
import app.extensions.FragmentExtensionsKt;
import app.gallery2.SnippetListFragment;
import app.menu.Navigator;
import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;

public class OoiListFragment extends MapContainerFragment implements SnippetListFragment.OnItemClickListener {

	/**
	 * When non-null, receives every item click in place of the default navigation to the snippet.
	 */
	@BaseFragment.Delegation
	public SnippetListFragment.OnItemClickListener itemClickListener;

	public static OoiListFragment newInstance(String moduleTitle, SnippetListFragment.Builder builder) {
		OoiListFragment fragment = new OoiListFragment();
		// The title is added to the builder's own Bundle, so one set of arguments carries both the
		// title and everything newBuilderFrom needs to rebuild the child list.
		Bundle args = builder.buildArguments();
		args.putString("module_title", moduleTitle);
		fragment.setArguments(args);
		return fragment;
	}

	public static OoiListFragment newInstanceWithTitleId(int titleId, SnippetListFragment.Builder builder) {
		OoiListFragment fragment = new OoiListFragment();
		Bundle args = builder.buildArguments();
		args.putInt("module_title_id", titleId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onItemClick(SnippetListFragment list, OoiSnippet ooiSnippet) {
		if (itemClickListener != null) {
			itemClickListener.onItemClick(list, ooiSnippet);
			return;
		}

		// Navigates from the child list fragment it was given, not from this fragment.
		Navigator.showOoi(list, ooiSnippet);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutHolder layout = LayoutHolder.inflate(R.layout.fragment_ooi_list_module, inflater, container);

		setupToolbar(layout.<Toolbar>findView(R.id.toolbar));

		// Adds the child only when the container is empty, so a child restored after recreation is
		// kept rather than duplicated. It also requires the extension check to allow a
		// transaction. commitNow attaches the child before the view is returned.
		if (getChildFragmentManager().findFragmentById(R.id.fragment_container) == null && FragmentExtensionsKt.canExecuteTransaction(this)) {
			Fragment snippetListFragment = SnippetListFragment.newBuilderFrom(getArguments()).build();
			getChildFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, snippetListFragment)
					.commitNow();
		}

		markInsetsDirty(layout.findView(R.id.fragment_container));

		return layout.getView();
	}
}
