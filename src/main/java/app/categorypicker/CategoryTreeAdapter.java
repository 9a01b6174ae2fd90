/*
 * Lists CategoryTree nodes in a RecyclerView as rows that show only the title, with the image
 * hidden, and passes a tapped node to an optional ItemClickListener. The adapter owns its item
 * list; addItems and clearItems change it and redraw the whole list.
 */
package app.categorypicker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.category.CategoryTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CategoryTreeAdapter extends RecyclerView.Adapter<CategoryTreeAdapter.CategoryViewHolder> {

    public interface ItemClickListener {
        void onItemClick(CategoryTree category);
    }

    public ItemClickListener itemClickListener;

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public final ImageView categoryImage;
        public final TextView categoryText;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            this.categoryImage = itemView.findViewById(R.id.image_category);
            this.categoryText = itemView.findViewById(R.id.text_category);
        }

    }

    /**
     * The adapter creates and owns this list, and positions in onBindViewHolder index straight
     * into it.
     */
    public final List<CategoryTree> items;

    public CategoryTreeAdapter() {
        items = new ArrayList<>();
    }

    public void addItems(Collection<CategoryTree> categories) {
        items.addAll(categories);
        // A full data-set change is reported, so every visible row is bound again.
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void onItemClicked(CategoryTree item, View view) {
        // Taps are ignored while no listener is set.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(item);
        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        final CategoryTree item = items.get(position);
 
        // The image is always hidden, so recycled rows never show a stale image.
        holder.categoryImage.setVisibility(View.GONE);
        holder.categoryText.setText(item.getTitle());
        // The listener is set again on each bind, so a recycled row reports the node at its
        // current position.
        holder.itemView.setOnClickListener((view) -> onItemClicked(item, view));
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        return new CategoryViewHolder(layoutInflater.inflate(R.layout.list_item_category_tree, parent, false));
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }
}
