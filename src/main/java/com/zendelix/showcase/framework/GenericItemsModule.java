/*
 * Shows a list of tappable entries, each of which opens a fragment or dialog class. newInstance
 * packs the title and the ModuleItem array into the fragment arguments. onCreateView unpacks the
 * array into an ItemAdapter on a RecyclerView. A tap passes the item to showItem, which
 * instantiates the class by reflection and either hands it to the host delegate or shows it as a
 * dialog. ModuleItem is Parcelable so the entries can live inside the arguments Bundle.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.DividerDecoration;
import app.binding.LayoutHolder;

import com.zendelix.gozo.R;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.utils.CollectionUtils;

import dialog.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class GenericItemsModule extends MapContainerFragment {

  /**
   * Both factories build the same ModuleItem; their parameter types only restrict which kind of
   * class can be passed.
   */
  public static ModuleItem newFragmentItem(String title, String imageUrl, Class<? extends MapContainerFragment> fragment, Bundle arguments, boolean clearStack) {
    return new ModuleItem(title, imageUrl, fragment, arguments, clearStack);
  }

  public static ModuleItem newDialogItem(String title, String imageUrl, Class<? extends BaseDialogFragment> dialog, Bundle arguments, boolean clearStack) {
    return new ModuleItem(title, imageUrl, dialog, arguments, clearStack);
  }

  public static GenericItemsModule newInstance(String moduleTitle, List<ModuleItem> moduleItems) {
    Bundle arguments = new Bundle();
    arguments.putString("module_title", moduleTitle);
    // Stored as a Parcelable array under "items", the key onCreateView reads back. An empty list
    // gives an empty array and an empty screen.
    arguments.putParcelableArray("items", moduleItems.toArray(new ModuleItem[moduleItems.size()]));
    GenericItemsModule fragment = new GenericItemsModule();
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * One list entry: title, optional image URL, the class to open, its arguments and whether to
   * clear the back stack first. The class is parcelled through writeSerializable, which works
   * because Class objects are Serializable.
   */
  public static class ModuleItem implements Parcelable {

    public static final Creator<ModuleItem> CREATOR = new Creator<ModuleItem>() {
      @Override
      public ModuleItem createFromParcel(Parcel source) {
        return new ModuleItem(source);
      }

      @Override
      public ModuleItem[] newArray(int size) {
        return new ModuleItem[size];
      }
    };

    public final String title;
    public final String imageUrl;
    public final Class<? extends Fragment> fragmentClass;
    public final Bundle arguments;
    public final boolean clearStack;

    public ModuleItem(String title, String imageUrl, Class<? extends Fragment> fragmentClass, Bundle arguments, boolean clearStack) {
      this.title = title;
      this.imageUrl = imageUrl;
      this.fragmentClass = fragmentClass;
      this.arguments = arguments;
      this.clearStack = clearStack;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every later field. The arguments Bundle is read with this class's loader so
     * its contents can be unmarshalled.
     */
    public ModuleItem(Parcel in) {
      this.title = in.readString();
      this.imageUrl = in.readString();
      //noinspection unchecked
      this.fragmentClass = (Class<? extends Fragment>) in.readSerializable();
      this.arguments = in.readBundle(getClass().getClassLoader());
      // clearStack travels as a byte, 1 for true and 0 for false, so any non-zero byte reads as
      // true.
      this.clearStack = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.title);
      dest.writeString(this.imageUrl);
      dest.writeSerializable(this.fragmentClass);
      dest.writeBundle(this.arguments);
      dest.writeByte(this.clearStack ? (byte) 1 : (byte) 0);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_generic_items_module, inflater, container);
    setupToolbar((Toolbar) holder.findView(R.id.toolbar));

    List<ModuleItem> moduleItems = new ArrayList<>();

    //get arguments
    Parcelable[] parcels = getArguments() != null ?
        getArguments().getParcelableArray("items") : null;

    // Missing arguments or a missing "items" array leave the list empty instead of failing.
    if (parcels != null) {
      for (Parcelable parcelable : parcels) {
        // Each entry must be a ModuleItem; any other Parcelable in the array throws
        // ClassCastException.
        ModuleItem moduleItem = (ModuleItem) parcelable;
        moduleItems.add(moduleItem);
      }
    }

    ItemAdapter adapter = new ItemAdapter(moduleItems);

    RecyclerView recyclerView = (RecyclerView) holder.findView(R.id.recycler_view);
    // Only the divider and a spacing of 1 are set. RecyclerConfig then resolves the rest, so
    // spanCount becomes 1 and the divider colour falls back to R.color.oa_gray_divider.
    recyclerView.addItemDecoration(new DividerDecoration(
        requireContext(),
        RecyclerConfig
            .newBuilder()
            .setShowDivider(true)
            .setSpacing(1)
            .build()));
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setAdapter(adapter);

    View view = holder.getView();
    markInsetsDirty(view);
    return view;
  }

  /**
   * Returns true only when the class could be created and was a MapContainerFragment, opened
   * through the delegate, or a BaseDialogFragment, shown on the activity's fragment manager. A
   * null class, another fragment type, or a class without an accessible no-argument constructor
   * gives false, shows nothing and leaves the back stack alone.
   */
  public static boolean showItem(FragmentActivity activity, BaseFragment.HostDelegate delegate,
                                 ModuleItem item) {
    if (item.fragmentClass == null) {
      return false;
    }

    boolean openModule = true;

    try {
      Fragment fragment = item.fragmentClass.newInstance();
      if (item.arguments != null) {
        fragment.setArguments(item.arguments);
      }

      if (fragment instanceof MapContainerFragment) {
        if (item.clearStack) {
          // The stack is cleared before opening, so the new fragment lands on the cleared stack
          // instead of being cleared with it.
          delegate.clearBackStack();
        }
        delegate.openFragmentWithTransitions((MapContainerFragment) fragment, null);
      } else if (fragment instanceof BaseDialogFragment) {
        if (item.clearStack) {
          delegate.clearBackStack();
        }
        ((BaseDialogFragment) fragment).show(activity.getSupportFragmentManager(), fragment.getClass().getName());
      } else {
        openModule = false;
      }
    } catch (java.lang.InstantiationException | IllegalAccessException e) {
      e.printStackTrace();
      openModule = false;
    }

    return openModule;
  }

  public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public final List<ModuleItem> items;

    public ItemAdapter(List<ModuleItem> moduleItems) {
      items = CollectionUtils.safeCopy(moduleItems);
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Uses the enclosing fragment's activity and delegate at click time; requireActivity throws
     * IllegalStateException if the fragment is detached by then.
     */
    public final void onItemClicked(ModuleItem item, View view) {
      showItem(requireActivity(), getDelegate(), item);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
      ModuleItem item = items.get(position);
      holder.titleView.setText(item.title);
      // Visibility is set on both branches because holders are recycled; a row without an image
      // URL must not keep a visible image from its previous row.
      if (item.imageUrl != null) {
        holder.imageView.setVisibility(View.VISIBLE);
        OAGlide.with(requireContext())
            .load(item.imageUrl)
            .into(holder.imageView);
      } else {
        holder.imageView.setVisibility(View.GONE);
      }
      // A new listener is set on every bind, replacing the one from the holder's previous row.
      holder.itemView.setOnClickListener((view) -> onItemClicked(item, view));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because the RecyclerView adds the row view itself.
      return new ItemViewHolder(LayoutInflater.from(parent.getContext())
          .inflate(R.layout.list_item_generic_items_module, parent, false));
    }
  }

  public class ItemViewHolder extends RecyclerView.ViewHolder {

    public final ImageView imageView;
    public final TextView titleView;

    public ItemViewHolder(View itemView) {
      super(itemView);
      imageView = itemView.findViewById(com.huawei.wearengine.R.id.image);
      titleView = itemView.findViewById(com.huawei.wearengine.R.id.text);
    }
  }
}
