/*
 * Declares the read side of a paged id list: ids, start index, total count, remaining count and
 * extra context data. Simple is a plain in-memory implementation for callers that already hold the
 * ids.
 */
package com.zendelix.sdk.api;

import java.util.List;
import java.util.Map;

/**
 * A {@code IdListResponse} is a generic response, which contains a list
 * of ids plus paging information.
 *
 * @see BaseIdListAnswer
 */
public interface IdListResponse {
    Map<String, Object> getContextData();

    List<String> getIds();

    int getRemaining();

    int getStartIndex();

    int getTotalCount();

    class Simple implements IdListResponse {
        private final List<String> mIdList;
        private final int mStartIndex;
        private final int mCount;
        private final int mTotalCount;

        /**
         * Treats the list as the whole result, with start 0 and total equal to its size; a null
         * list throws NullPointerException from size().
         */
        public Simple(List<String> ids) {
            mIdList = ids;
            mStartIndex = 0;
            mCount = ids.size();
            mTotalCount = ids.size();
        }

        public Simple(List<String> ids, int startIndex, int count, int totalCount) {
            mIdList = ids;
            mStartIndex = startIndex;
            mCount = count;
            mTotalCount = totalCount;
        }

        public static Simple create(List<String> ids) {
            return new Simple(ids);
        }

        @Override
        public Map<String, Object> getContextData() {
            // Simple has no context data, so callers must accept null here.
            return null;
        }

        @Override
        public List<String> getIds() {
            return mIdList;
        }

        @Override
        public int getRemaining() {
            // Remaining counts from the start index up to the total, e.g. total 10 and start 4
            // give 6.
            return mTotalCount - mStartIndex;
        }

        @Override
        public int getStartIndex() {
            return mStartIndex;
        }

        @Override
        public int getTotalCount() {
            return mTotalCount;
        }
    }
}
