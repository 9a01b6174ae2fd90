/*
 * Lets a TasksRepositoryQuery travel through an Android Parcel by delegating both directions to
 * the base wrapper's shared data format; the CREATOR is what Android calls to rebuild the wrapper
 * from a Parcel.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;

class TasksRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TasksRepositoryQuery> {

    public static final Parcelable.Creator<TasksRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TasksRepositoryQueryWrapper>() {
        @Override
        public TasksRepositoryQueryWrapper createFromParcel(Parcel source) {return new TasksRepositoryQueryWrapper(source);}

        @Override
        public TasksRepositoryQueryWrapper[] newArray(int size) {return new TasksRepositoryQueryWrapper[size];}
    };

    public TasksRepositoryQueryWrapper(TasksRepositoryQuery obj) {
        super(obj);
    }

    private TasksRepositoryQueryWrapper(Parcel source) {
        super(source);
    }

    @Override
    public TasksRepositoryQuery readParcel(Parcel in) {
        TasksRepositoryQuery.Builder builder = TasksRepositoryQuery.builder();
        // Reads back exactly the fields writeBaseData wrote, in the same order; a new field must
        // be added to both methods, or it will be lost or misread.
        fillWithBaseData(in, builder);
        return builder.build();
    }

    @Override
    public void writeParcel(TasksRepositoryQuery obj, Parcel dest, int flags) {
        writeBaseData(obj, dest, flags);
    }

}
