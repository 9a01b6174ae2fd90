/*
 * Holds a task snippet's related content list, teaser text, open flag, inspection, due and closed
 * times as strings, assignees and the closing user, plus a fluent builder that Jackson or code
 * fills. The snippet constructor pulls every field from the builder through the builder's static
 * accessors. The builder's copy constructor pulls them back through the snippet's accessors, so
 * newBuilder() turns a snippet into an editable builder. The snippet also changes base behaviour:
 * it reports no community info and no primary region, and it falls back to related content for its
 * title, which isValid relies on.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A lightweight representation (i.e. a snippet) of an {@link Ooi} object of type
 * {@link OoiType#TASK}.
 */
@JsonDeserialize(builder = TaskSnippet.Builder.class)
public class TaskSnippet extends Ooi {

    private final List<RelatedOoi> mForContentList;

    private final String mTeaserText;

    private final boolean mIsOpen;

    private final String mDateOfInspection;

    private final String mDueAt;

    private final List<UserSnippet> mAssignees;

    private final String mClosedAt;

    private final UserSnippet mClosedBy;

    /**
     * Both lists pass through CollectionUtils.safeCopy; the strings, the closing user and the open
     * flag are taken as the builder holds them, so an isOpen never set arrives as false.
     */
    public TaskSnippet(TaskBaseBuilder<?, ? extends TaskSnippet> baseBuilder) {
        super(baseBuilder);

        mForContentList = CollectionUtils.safeCopy(TaskBaseBuilder.forContentListOf(baseBuilder));
        mTeaserText = TaskBaseBuilder.teaserTextOf(baseBuilder);
        mIsOpen = TaskBaseBuilder.isOpenOf(baseBuilder);
        mDateOfInspection = TaskBaseBuilder.dateOfInspectionOf(baseBuilder);
        mDueAt = TaskBaseBuilder.dueAtOf(baseBuilder);
        mAssignees = CollectionUtils.safeCopy(TaskBaseBuilder.assigneesOf(baseBuilder));
        mClosedAt = TaskBaseBuilder.closedAtOf(baseBuilder);
        mClosedBy = TaskBaseBuilder.closedByOf(baseBuilder);
    }

    /* Accessors used by the builder */

    public static List assigneesOf(TaskSnippet snippet) {
        return snippet.mAssignees;
    }

    public static String closedAtOf(TaskSnippet snippet) {
        return snippet.mClosedAt;
    }

    public static UserSnippet closedByOf(TaskSnippet snippet) {
        return snippet.mClosedBy;
    }

    public static String dateOfInspectionOf(TaskSnippet snippet) {
        return snippet.mDateOfInspection;
    }

    public static String dueAtOf(TaskSnippet snippet) {
        return snippet.mDueAt;
    }

    public static List forContentListOf(TaskSnippet snippet) {
        return snippet.mForContentList;
    }

    public static boolean isOpenOf(TaskSnippet snippet) {
        return snippet.mIsOpen;
    }

    public static String teaserTextOf(TaskSnippet snippet) {
        return snippet.mTeaserText;
    }

    public List<RelatedOoi> getForContentList() {
        return mForContentList;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public String getDateOfInspection() {
        return mDateOfInspection;
    }

    public String getDueAt() {
        return mDueAt;
    }

    public List<UserSnippet> getAssignees() {
        return mAssignees;
    }

    /**
     * Without this annotation Jackson would name the property open, dropping the is-prefix of the
     * getter; the annotation keeps the key isOpen, matching the builder's setter.
     */
    @JsonProperty("isOpen")
    public boolean isOpen() {
        return mIsOpen;
    }

    public String getClosedAt() {
        return mClosedAt;
    }

    public UserSnippet getClosedBy() {
        return mClosedBy;
    }

    /**
     * Reports no community info for tasks, whatever the base object holds.
     */
    @Override
    public CommunityInfo getCommunityInfo() {
        return null;
    }

    /**
     * Likewise reports no primary region for tasks.
     */
    @Override
    public RelatedRegion getPrimaryRegion() {
        return null;
    }

    /**
     * Prefers the base title; otherwise it uses the title of the first related content. With no
     * base title and forContentList [A titled Roof check, B], the result is Roof check; a null or
     * empty list gives null.
     */
    @Override
    public String getTitle() {
        String title = super.getTitle();
        if (title == null) {
            // Fall back to the title of the first related content
            RelatedOoi ooi = mForContentList != null && !mForContentList.isEmpty() ? mForContentList.get(0) : null;
            title = ooi != null ? ooi.getTitle() : null;
        }
        return title;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    /**
     * Goes through getTitle rather than the base title, so a task with no title of its own still
     * passes when its first related content has one; id and type must also be non-null.
     */
    @Override
    public boolean isValid() {
        return getId() != null && getType() != null && getTitle() != null;
    }

    @Override
    public TaskBaseBuilder<?, ? extends TaskSnippet> newBuilder() {
        return new Builder(this);
    }

    public static TaskBaseBuilder<?, ? extends TaskSnippet> builder() {
        return new Builder();
    }

    /* Builder */

    public abstract static class TaskBaseBuilder<T extends TaskBaseBuilder<T, V>, V extends TaskSnippet>
        extends OoiBaseBuilder<T, V> {

        private List<RelatedOoi> mForContentList;

        private String mTeaserText;

        private boolean mIsOpen;

        private String mDateOfInspection;

        private String mDueAt;

        private List<UserSnippet> mAssignees;

        private String mClosedAt;

        private UserSnippet mClosedBy;

        /**
         * Presets the type to TASK, so fresh builders, including those Jackson creates, yield task
         * snippets.
         */
        public TaskBaseBuilder() {
            type(OoiType.TASK);
        }

        /**
         * Stores the list reference as given; CollectionUtils.safeCopy is applied only when the
         * snippet constructor reads it in build().
         */
        @JsonProperty("forContentList")
        public T forContentList(List<RelatedOoi> forContentList) {
            this.mForContentList = forContentList;

            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;

            return self();
        }

        /**
         * Takes a primitive, so on a builder where this is never called the flag stays false, and
         * JSON without isOpen builds a snippet whose isOpen() is false.
         */
        @JsonProperty("isOpen")
        public T isOpen(boolean isOpen) {
            this.mIsOpen = isOpen;

            return self();
        }

        @JsonProperty("dateOfInspection")
        public T dateOfInspection(String dateOfInspection) {
            this.mDateOfInspection = dateOfInspection;

            return self();
        }

        @JsonProperty("dueAt")
        public T dueAt(String dueAt) {
            this.mDueAt = dueAt;

            return self();
        }

        @JsonProperty("assignees")
        public T assignees(List<UserSnippet> assignees) {
            this.mAssignees = assignees;

            return self();
        }

        @JsonProperty("closedAt")
        public T closedAt(String closedAt) {
            this.mClosedAt = closedAt;

            return self();
        }

        @JsonProperty("closedBy")
        public T closedBy(UserSnippet closedBy) {
            this.mClosedBy = closedBy;

            return self();
        }

        /* Accessors used by the snippet */

        public static List forContentListOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mForContentList;
        }

        public static String teaserTextOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mTeaserText;
        }

        public static boolean isOpenOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mIsOpen;
        }

        public static String dateOfInspectionOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mDateOfInspection;
        }

        public static String dueAtOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mDueAt;
        }

        public static List assigneesOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mAssignees;
        }

        public static String closedAtOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mClosedAt;
        }

        public static UserSnippet closedByOf(TaskBaseBuilder<?, ?> builder) {
            return builder.mClosedBy;
        }

        /**
         * Carries over each field from an existing snippet after the base constructor has taken
         * the common ones; both lists go through CollectionUtils.safeCopy, as the snippet
         * constructor does in the other direction.
         */
        public TaskBaseBuilder(TaskSnippet snippet) {
            super(snippet);

            mForContentList = CollectionUtils.safeCopy(TaskSnippet.forContentListOf(snippet));
            mTeaserText = TaskSnippet.teaserTextOf(snippet);
            mIsOpen = TaskSnippet.isOpenOf(snippet);
            mDateOfInspection = TaskSnippet.dateOfInspectionOf(snippet);
            mDueAt = TaskSnippet.dueAtOf(snippet);
            mAssignees = CollectionUtils.safeCopy(TaskSnippet.assigneesOf(snippet));
            mClosedAt = TaskSnippet.closedAtOf(snippet);
            mClosedBy = TaskSnippet.closedByOf(snippet);
        }

    }

    /**
     * Final builder whose self() returns this, so inherited setters chain as TaskSnippet.Builder
     * and build() produces a TaskSnippet.
     */
    public static final class Builder
        extends TaskBaseBuilder<Builder, TaskSnippet> {

        @Override
        public TaskSnippet.Builder self() {
            return this;
        }

        public Builder(TaskSnippet taskSnippet) {
            super(taskSnippet);
        }

        @Override
        public TaskSnippet build() {
            return new TaskSnippet(this);
        }

        public Builder() {}

    }

}
