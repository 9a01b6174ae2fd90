/*
 * Builds one list row for a comment or a task. The row has a header with the author name, a
 * profile image or task status dot, the source, the creation date and edit and answer buttons,
 * plus a body held in a DetailedContent subclass chosen by object type. The constructor inflates
 * the row layout and tries to create the body for the known type. bind fills the header from the
 * object's meta and decides which buttons show. It then creates the body if it is still missing,
 * binds it, and routes the body's image and author taps back through this view's listeners.
 */
package app.task.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.util.Pair;

import com.bumptech.glide.Priority;
import com.zendelix.gozo.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Task;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;
import app.duration.ResourceTextBuilder;
import app.list.OoiDetailedBinder;
import app.ui.fragments.TextViewHelper;
import app.units.format.DateFormatter;
import app.units.format.FormatterFactory;
import app.extensions.OoiExtensionsKt;

import transitions.ImageUrls;

import androidx.core.view.ViewCompat;

public class CommentItemView extends ConstraintLayout implements OoiDetailedBinder, ImageUrls.SharedElementProvider
{
  // region [View]

  public ImageView authorImage;
  public TextView authorText;
  public ImageView authorProIcon;
  public ImageView sourceImage;
  public TextView sourceText;
  public TextView createdAtText;
  public TextView taskCreatedByText;
  public Button editButton;
  public Button answerButton;
  /**
   * This stays null until inflateContent meets COMMENT or TASK; for any other type the row has no
   * body.
   */
  public DetailedContent contentView;

  // endregion [VIEW]

  // region [MEMBER]

  public boolean showAnswerButton;
  public boolean debugShowIds;

  /**
   * Made from the view's context in setupViews and used for the header creation date; the body
   * gets its own formatter from the factory passed to bind.
   */
  @Nullable
  public DateFormatter dateFormatter;
  @Nullable
  public AuthorClickListener authorClickListener;
  @Nullable
  public ImageClickListener imageClickListener;
  @Nullable
  public OnClickListener editClickListener;
  @Nullable
  public OnClickListener answerClickListener;
  @Nullable
  public OnClickListener showAnswersClickListener;

  // endregion [MEMBER]

  @Override
  public List<Pair<View, String>> getSharedElements(Object... parameters)
  {
    // Body thumbnails come first and the author image last, so callers receive the images in that
    // order.
    List<Pair<View, String>> result = new ArrayList<>();

    if (contentView != null) {
      result.addAll(contentView.getSharedElements(parameters));
    }

    if (authorImage != null) {
      result.add(new Pair<>(authorImage, ViewCompat.getTransitionName(authorImage)));
    }

    return result;
  }

  @SuppressWarnings("SpellCheckingInspection")
  public CommentItemView(@NonNull Context context, @NonNull OoiType knownType)
  {
    super(context);

    // Creating the body here means a row built for a known type needs no inflation during its
    // first bind.
    setupViews(context, knownType);
  }

  public final void inflateContent(Context context, @NonNull OoiType ooiType)
  {
    // A null type leaves contentView null, and bind retries later with the object's own type.
    if (ooiType == null) {
      return;
    }

    @SuppressWarnings("SpellCheckingInspection") ViewGroup contentLayout = findViewById(R.id.content);

    // Only COMMENT and TASK have body layouts; any other type leaves contentView unchanged.
    switch (ooiType) {
      case COMMENT: {
        // The body layout is attached into the content container, and the holder then finds its
        // views inside that same container.
        inflate(context, R.layout.list_item_comment_content_comment, contentLayout);
        contentView = new CommentContent(contentLayout);
        break;
      }
      case TASK: {
        inflate(context, R.layout.list_item_comment_content_task, contentLayout);
        contentView = new TaskViewHolder(contentLayout);
        break;
      }
    }
  }

  public final void setupViews(Context context, @NonNull OoiType ooiType)
  {
    // Inflating with this as the root attaches the row layout directly to this view.
    inflate(context, R.layout.list_item_comment, this);

    setLayoutParams(new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ));

    authorImage = findViewById(R.id.image_author);
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    // Resolves the theme's selectable background so that the author image shows press feedback as
    // its foreground.
    theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
    authorImage.setForeground(ContextCompat.getDrawable(context, typedValue.resourceId));
    authorText = findViewById(R.id.text_author);
    authorProIcon = findViewById(R.id.image_author_pro_icon);
    sourceImage = findViewById(R.id.image_source);
    sourceText = findViewById(R.id.text_source);
    createdAtText = findViewById(R.id.text_created_at);
    taskCreatedByText = findViewById(R.id.text_task_created_by);
    editButton = findViewById(R.id.button_edit);
    answerButton = findViewById(R.id.button_answer);
    dateFormatter = FormatterFactory.create(context).createDateFormatter();

    inflateContent(context, ooiType);
  }

  // region [LISTENERS]

  @SuppressWarnings("SpellCheckingInspection")
  public final void onAuthorClick(Author author, View view)
  {
    // Name taps, profile image taps and body author taps all end at this one listener; the tapped
    // view is not used.
    if (authorClickListener != null) {
      authorClickListener.onAuthorClicked(author);
    }
  }

  public final void onProfileImageClick(Author author, View view)
  {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClicked(author);
    }
  }

  public final void onEditClick(View view)
  {
    if (editClickListener != null) {
      editClickListener.onClick(view);
    }
  }

  public final void onAnswerClick(View view)
  {
    if (answerClickListener != null) {
      answerClickListener.onClick(view);
    }
  }

  public final void onShowAnswersClick(View view)
  {
    if (showAnswersClickListener != null) {
      showAnswersClickListener.onClick(view);
    }
  }

  public final void onImageClick(int index)
  {
    // The index comes from the body thumbnails and runs from 0 to 2 in image order.
    if (imageClickListener != null) {
      imageClickListener.onImageClicked(index);
    }
  }

  public final void onAuthorSelected(@NonNull Author author)
  {
    if (authorClickListener != null) {
      authorClickListener.onAuthorClicked(author);
    }
  }

  // endregion [LISTENERS]

  // region [SETTING]

  public void setShowAnswerButton(boolean showAnswerButton)
  {
    this.showAnswerButton = showAnswerButton;
  }

  /**
   * Each branch resets what the other branch sets, such as text colour, click listeners,
   * visibility and image scale, so a reused row does not keep the last object's look.
   */
  @Override
  @SuppressWarnings("SpellCheckingInspection")
  public void bind(@NonNull OAX oax,
                   @NonNull GlideRequests glideRequests,
                   @NonNull FormatterFactory formatterFactory,
                   @NonNull OoiDetailed ooiDetailed)
  {
    // Only comments carry the question label here; a task row is never treated as a question.
    final boolean isQuestion = ooiDetailed.getType() == OoiType.COMMENT && ((Comment) ooiDetailed).hasLabel(Label.QUESTION);

    // Author views
    Meta meta = ooiDetailed.getMeta();

    if (meta != null) {
      Author author = meta.getAuthor();

      if (author != null && author.getName() != null) {
        // Authors with the PRO label get the small icon next to their name.
        authorProIcon.setVisibility(author.hasLabel(Label.PRO) ? View.VISIBLE : View.GONE);

        if (isQuestion) {
          // For a question, the name is placed inside the question headline string instead of
          // being shown alone.
          authorText.setText(ResourceTextBuilder
            .createWithResource(getContext(), R.string.contribution_questionOf)
            .withFirst(author.getName())
            .getText());
        } else {
          authorText.setText(author.getName());
        }

        // An author id turns the name into a link: it gets the link colour and a click listener
        // that reports this author.
        if (author.getId() != null) {
          authorProIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.customer_colors__link));

          if (isQuestion) {
            // The range covers the last name-length characters of the headline, so the name must
            // end the formatted string; with a 20-character headline and the name Anna, characters
            // 16 to 20 are highlighted.
            int start = (authorText.getText().length()) - author.getName().length();
            int end = authorText.getText().length();
            //color and add author in question headline
            authorText.setText(TextViewHelper.highlightRange(authorText.getText(), start, end, ContextCompat.getColor(oax.getContext(), R.color.customer_colors__link)), TextView.BufferType.SPANNABLE);
          } else {
            authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.customer_colors__link));
          }

          // The listener captures this bind's author, and a later bind replaces it.
          authorText.setOnClickListener(view -> onAuthorClick(author, view));
        } else {
          // With no id the name is plain black text with no click, undoing anything a previous
          // author with an id set on this reused row.
          authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.oa_black));
          authorText.setOnClickListener(null);
          authorProIcon.setColorFilter(null);
        }
      } else {
        // This branch covers both a null author and an author without a name.
        authorText.setText(R.string.authorUnknown);
        authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.oa_black));
        authorText.setOnClickListener(null);

        authorProIcon.setVisibility(View.GONE);
      }

      // The line is rebuilt from plain text, so a question highlight set above does not carry
      // over; an object c1 with no author id gives "[c1,no_author_id] " followed by the name.
      if (debugShowIds) {
        String authorId;

        if (author != null && author.getId() != null) {
          authorId = author.getId();
        } else {
          authorId = "no_author_id";
        }

        authorText.setText("[" + ooiDetailed.getId() + "," + authorId + "] " + authorText.getText().toString());
      }

      // Task rows reuse the author image slot for a status dot instead of a profile picture.
      if (ooiDetailed.getType() == OoiType.TASK) {
        Task task = (Task) ooiDetailed;

        taskCreatedByText.setVisibility(View.VISIBLE);

        if (OoiExtensionsKt.isInspection(task)) {
          authorImage.setVisibility(View.INVISIBLE);
          taskCreatedByText.setText(R.string.inspection_created_by);
        } else {
          authorImage.setVisibility(View.VISIBLE);
        }

        // Shrinks the dot to 54 percent; the non-task branch restores a scale of 1 because rows
        // are reused.
        authorImage.setScaleX(0.54f);
        authorImage.setScaleY(0.54f);

        @DrawableRes int iconRes;

        if (task.isOpen()) {
          iconRes = R.drawable.ic_circle_red;
        } else {
          iconRes = R.drawable.ic_circle_green;
        }

        // Cancels any pending Glide load into this view, so a late profile image cannot replace
        // the dot.
        glideRequests.clear(authorImage);
        authorImage.setImageDrawable(getContext().getDrawable(iconRes));
      } else {
        taskCreatedByText.setVisibility(View.GONE);
        authorImage.setVisibility(View.VISIBLE);
        authorImage.setScaleX(1f);
        authorImage.setScaleY(1f);

        // With no author the image id is null, the transition name falls back to user_default, and
        // the placeholder and error drawable both show the default profile image.
        String profileImageId = author != null ? author.getProfileImageId() : null;

        ViewCompat.setTransitionName(
          authorImage,
          ImageUrls.transitionName(profileImageId != null ? profileImageId : "user_default", ooiDetailed.getId())
        );
        // Loads at low priority with a cross-fade and a circular crop; the default image stands in
        // while loading and on failure.
        glideRequests.load(OAImage.builder(profileImageId).smallSquare().build())
          .priority(Priority.LOW)
          .placeholder(R.drawable.user_profile_image_default)
          .error(R.drawable.user_profile_image_default)
          .transition(DrawableTransitionOptions.withCrossFade())
          .circleCrop()
          .into(authorImage);

        // The listener is cleared when this author has no id, because the row may be reused.
        if (author != null && author.getId() != null) {
          authorImage.setOnClickListener(view -> onProfileImageClick(author, view));
        } else {
          authorImage.setOnClickListener(null);
        }
      }

      // The source line shows the source name and shows its favicon only when the favicon has an
      // id.
      if (meta.getSource() != null) {
        sourceText.setVisibility(View.VISIBLE);
        Source source = meta.getSource();
        sourceText.setText(source.getName());

        String faviconId = source.getFavicon() != null ? source.getFavicon().getId() : null;

        if (faviconId != null) {
          sourceImage.setVisibility(View.VISIBLE);
          glideRequests.load(OAImage.builder(faviconId).build())
            .priority(Priority.LOW)
            .into(sourceImage);
        } else {
          sourceImage.setVisibility(View.GONE);
        }
      } else {
        // INVISIBLE rather than GONE keeps the space these views take in the layout.
        sourceText.setVisibility(View.INVISIBLE);
        sourceImage.setVisibility(View.INVISIBLE);
      }

      if (meta.getTimestamp() != null && meta.getTimestamp().getCreatedAt() != null) {
        createdAtText.setVisibility(View.VISIBLE);
        createdAtText.setText(dateFormatter.parseDate(meta.getTimestamp().getCreatedAt()).format(131093));
      } else {
        createdAtText.setVisibility(View.INVISIBLE);
      }
    } else {
      // Without meta, every header part falls back to the unknown-author defaults, and the source
      // and date are hidden.
      authorText.setText(R.string.authorUnknown);
      glideRequests.clear(authorImage);
      authorImage.setImageResource(R.drawable.user_profile_image_default);
      authorImage.setOnClickListener(null);
      authorProIcon.setVisibility(View.GONE);
      authorText.setTextColor(ContextCompat.getColor(oax.getContext(), R.color.oa_black));
      authorText.setOnClickListener(null);
      sourceText.setVisibility(View.INVISIBLE);
      sourceImage.setVisibility(View.INVISIBLE);
      createdAtText.setVisibility(View.INVISIBLE);
    }

    // Edit entry point
    RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
    // Because && binds tighter than ||, edit shows for owned content, or when dms__enabled is
    // true, meta exists and its permissions contain UPDATE.
    if (repositoryManager.utils().isOwnedContent(ooiDetailed) ||
        getContext().getResources().getBoolean(R.bool.dms__enabled) &&
        ooiDetailed.getMeta() != null &&
        ooiDetailed.getMeta().getPermissions().contains(Permission.UPDATE)) {
      editButton.setVisibility(View.VISIBLE);
      editButton.setOnClickListener(this::onEditClick);
    } else {
      editButton.setVisibility(View.GONE);
    }

    // Answer button
    if (showAnswerButton && ooiDetailed.getType() == OoiType.COMMENT) {
      Comment comment = (Comment) ooiDetailed;

      answerButton.setVisibility(View.VISIBLE);

      // With no answers yet, the button offers to answer or comment; otherwise it shows a quantity
      // string for the answer count, for example 3, and opens the answer list.
      if (comment.getAnswers().isEmpty()) {
        answerButton.setText(isQuestion ? R.string.answerOn : R.string.commentOn);
        answerButton.setOnClickListener(this::onAnswerClick);
      } else {
        // Show answers button
        answerButton.setText(ResourceTextBuilder
          .createWithQuantity(getContext(), isQuestion ? R.plurals.answer_quantity : R.plurals.comment_quantity, comment.getAnswers().size())
          .getText());
        answerButton.setOnClickListener(this::onShowAnswersClick);
      }
    } else {
      answerButton.setVisibility(View.GONE);
    }

    // A row constructed with a type that has no body layout gets its body here, from the object's
    // own type.
    if (contentView == null) {
      inflateContent(getContext(), ooiDetailed.getType());
    }

    if (contentView != null) {
      // The body is bound first and then given listeners that forward its image and author taps to
      // this view.
      contentView.bind(oax, glideRequests, formatterFactory, ooiDetailed);
      contentView.setImageClickListener(this::onImageClick);
      contentView.setAuthorClickListener(this::onAuthorSelected);
    }
  }

  public void setDebugShowIds(boolean debugShowIds)
  {
    // Debug author and profile image id
    this.debugShowIds = debugShowIds;
  }

  public void setOnAnswerClickListener(@Nullable OnClickListener answerClickListener)
  {
    this.answerClickListener = answerClickListener;
  }

  public void setOnAuthorClickListener(@Nullable AuthorClickListener authorClickListener)
  {
    this.authorClickListener = authorClickListener;
  }

  public void setOnEditClickListener(@Nullable OnClickListener editClickListener)
  {
    this.editClickListener = editClickListener;
  }

  public void setOnImageClickListener(@Nullable ImageClickListener imageClickListener)
  {
    this.imageClickListener = imageClickListener;
  }

  public void setOnShowAnswersClickListener(@Nullable OnClickListener showAnswersClickListener)
  {
    this.showAnswersClickListener = showAnswersClickListener;
  }

  // endregion [SETTING]

  // region [LISTENER]

  public interface ImageClickListener
  {
    /**
     * Receives the index of the tapped thumbnail, from 0 to 2, within the object's image list.
     */
    void onImageClicked(int index);
  }

  public interface AuthorClickListener
  {
    void onAuthorClicked(@NonNull Author author);
  }

  // endregion [LISTENER]
}
