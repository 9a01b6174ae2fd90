/*
 * Shows OoiDetailed items in a RecyclerView as CommentItemView rows, with one view type per
 * OoiType. The base adapter asks getItemCategory for an item's category, and createOtherViewHolder
 * turns that number back into an OoiType to build a row. bindItem fills the row and wires its
 * clicks. Each click goes through a dispatch method to the one ItemClickListener set by
 * setClickListener, together with the item bound to that row.
 */
package app.related;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.BaseFragment;

import app.list.OoiDetailedBinder;
import app.list.SelectableSnippetAdapter;
import app.task.ui.CommentItemView;
import app.units.format.FormatterFactory;

public class RelatedContentAdapter extends SelectableSnippetAdapter<OoiDetailed> {

    public final GlideRequests glide;

    public final boolean showAnswers;

    /**
     * Receives every row click. The dispatch methods call it directly, so setClickListener must
     * run before the first row can be clicked.
     */
    public ItemClickListener clickListener;

    public interface ItemClickListener {
        void onImageClicked(OoiDetailed item, int index);

        void onAuthorClicked(OoiDetailed item, Author author);

        void onShowAnswersClicked(OoiDetailed comment);

        void onEditClicked(OoiDetailed item);

        void onAnswerClicked(OoiDetailed item);
    }

    public RelatedContentAdapter(BaseFragment fragment, boolean showAnswers) {
        super(fragment, null);

        this.showAnswers = showAnswers;
        this.glide = OAGlide.with(fragment);

        // Items are ordered by last modification time through the base adapter's comparator.
        setComparator(new SelectableSnippetAdapter.LastModifiedComparator<>());
    }

    @Override
    public int getItemCategory(OoiDetailed item) {
        // The ordinal doubles as the view type, and createOtherViewHolder rebuilds the OoiType
        // from it, so both methods stay in step even if the constants are reordered.
        return item.getType().ordinal();
    }

    @Override
    public RecyclerView.ViewHolder createOtherViewHolder(ViewGroup parent, int viewType) {
        // viewType must be a valid OoiType ordinal, as getItemCategory produces; any other value
        // throws ArrayIndexOutOfBoundsException.
        OoiType type = OoiType.values()[viewType];

        return new RelatedContentViewHolder(new CommentItemView(parent.getContext(), type));
    }

    @Override
    public void bindItem(final OoiDetailed item, RecyclerView.ViewHolder holder) {
        // Holders of other kinds created by the base adapter are left as they are.
        if (!(holder instanceof RelatedContentViewHolder)) {
            return;
        }

        RelatedContentViewHolder vh = (RelatedContentViewHolder) holder;
        // Ids are shown on rows only while selection mode is on.
        vh.setDebugShowIds(isSelectionEnabled());

        vh.setAnswersVisible(showAnswers);
        vh.bind(getOax(), glide, getFormatterFactory(), item);
        // Listeners are set again on every bind because holders are recycled. Each lambda captures
        // the item for this position, so a reused row reports its new item and not the one it
        // showed before.
        vh.setAuthorClickListener(a -> dispatchAuthorClick(item, a));
        vh.setImageClickListener(i -> dispatchImageClick(item, i));
        vh.setEditClickListener(v -> dispatchEditClick(item, v));
        vh.setAnswerClickListener(v -> dispatchAnswerClick(item, v));
        vh.setShowAnswersClickListener(v -> dispatchShowAnswersClick(item, v));
    }

    public final void dispatchAuthorClick(OoiDetailed item, Author author) {
        clickListener.onAuthorClicked(item, author);
    }

    public final void dispatchImageClick(OoiDetailed item, int index) {
        clickListener.onImageClicked(item, index);
    }

    /**
     * The clicked view is dropped; only the item reaches the listener.
     */
    public final void dispatchAnswerClick(OoiDetailed comment, View clickedView) {
        clickListener.onAnswerClicked(comment);
    }

    public final void dispatchShowAnswersClick(OoiDetailed comment, View clickedView) {
        clickListener.onShowAnswersClicked(comment);
    }

    public final void dispatchEditClick(OoiDetailed item, View clickedView) {
        clickListener.onEditClicked(item);
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Forwards every setter and bind to its CommentItemView, which does the display work.
     */
    public static class RelatedContentViewHolder extends RecyclerView.ViewHolder implements OoiDetailedBinder {

        public final CommentItemView itemView;

        public RelatedContentViewHolder(CommentItemView itemView) {
            super(itemView);

            this.itemView = itemView;
        }

        public void setDebugShowIds(boolean debugShowIds) {
            itemView.setDebugShowIds(debugShowIds);
        }

        public void setAnswerClickListener(View.OnClickListener l) {
            itemView.setOnAnswerClickListener(l);
        }

        public void setAuthorClickListener(CommentItemView.AuthorClickListener l) {
            itemView.setOnAuthorClickListener(l);
        }

        public void setEditClickListener(View.OnClickListener l) {
            itemView.setOnEditClickListener(l);
        }

        public void setImageClickListener(CommentItemView.ImageClickListener l) {
            itemView.setOnImageClickListener(l);
        }

        public void setShowAnswersClickListener(View.OnClickListener l) {
            itemView.setOnShowAnswersClickListener(l);
        }

        public void setAnswersVisible(final boolean visible) {
            itemView.setShowAnswerButton(visible);
        }

        @Override
        public void bind(OAX oax, GlideRequests glide, FormatterFactory formatterFactory, OoiDetailed item) {
            itemView.bind(oax, glide, formatterFactory, item);
        }
    }
}
