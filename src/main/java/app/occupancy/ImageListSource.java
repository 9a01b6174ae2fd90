/*
 * Serves an in-memory list of images as pagers, with no repository or network calls. createPager
 * takes the images, optionally cut to a limit, and gives the Pager two callbacks over that same
 * list: one resolves requested ids back to images, the other pages out ids by offset. Both fetch
 * methods hand back a Pager.copy of that pager and ignore the OAX instance and caching options.
 * Images are parceled inside a Bundle under the "images" key.
 */
package app.occupancy;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A {@link DataSource2} implementation for a list of images
 */
public class ImageListSource extends DataSource2 {

    public final List<Image> images;

    public ImageListSource(@NonNull List<Image> images) {
        this.images = CollectionUtils.safeCopy(images);
    }

    /**
     * Keeps the images, in their own list order, whose id appears in ids. The order of ids does
     * not matter. For example, images [a, b, c] with ids [c, a] give [a, c].
     */
    public static BaseRequest createImageRequestByIds(List<Image> images, List<String> ids) {
        final List<Image> result = new ArrayList<>();

        for (Image image : images) {
            if (new HashSet<>(ids).contains(image.getId())) {
                result.add(image);
            }
        }

        return RequestFactory.createResultRequest(result);
    }

    /**
     * Takes the slice that starts at nextOffset and holds at most nextPageSize images, stopping at
     * the end of the list. For example, with 10 images, offset 8 and page size 5, it takes images
     * 8 and 9. The response then carries those 2 ids, offset 8, count 2 and total 10. An offset
     * past the list size makes subList throw.
     */
    public static BaseRequest createImagesPageRequest(List<Image> images, int nextPageSize, int nextOffset) {
        final List<String> ids = CollectionUtils.asIdList(
                images.subList(nextOffset, nextOffset + Math.min(nextPageSize, images.size() - nextOffset))
        );
        return RequestFactory.createResultRequest(new IdListResponse.Simple(ids, nextOffset, ids.size(), images.size()));
    }

    @NonNull
    public final Pager<Image> createPager(int startIndex, int limit) {
        // Same limit rule as elsewhere: -1 keeps every image, and any other limit keeps the first
        // min(limit, size).
        final List<Image> limitedImages = limit != -1 ? images.subList(0, Math.min(limit, images.size())) : images;

        final List<Image> referenceImages = CollectionUtils.safeCopy(limitedImages);

        // The list size is passed for both count arguments. The id lookup and the page lambdas
        // both close over referenceImages, so they always read the same list.
        return new Pager<>(startIndex,
                limit,
                referenceImages.size(),
                referenceImages.size(),
                ids -> createImageRequestByIds(referenceImages, ids),
                (nextPageSize, nextOffset) -> createImagesPageRequest(referenceImages, nextPageSize, nextOffset));
    }

    @Nullable
    @Override
    public IntentFilter[] createIntentFilters() {
        return new IntentFilter[0];
    }

    @Override
    public DataSourceType getType() {
        return DataSourceType.IMAGES;
    }

    @Override
    public void fetchDetailed(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiDetailed>> resultListener) {

        // Pager.copy adapts the image pager to the listener's pager type. The OAX instance and
        // caching options are unused.
        resultListener.onResult(Pager.copy(createPager(startIndex, limit)));
    }

    @Override
    public void fetchSnippets(@NonNull OAX oax,
                              int startIndex,
                              int limit,
                              @Nullable CachingOptions cachingOptions,
                              @NonNull ResultListener<Pager<OoiSnippet>> resultListener) {

        resultListener.onResult(Pager.copy(createPager(startIndex, limit)));
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);

        Bundle bundle = new Bundle();
        // The "images" key must match the key read back with BundleUtils.getImages in the parcel
        // constructor.
        BundleUtils.put(bundle, "images", images);
        parcel.writeBundle(bundle);
    }

    public static final Parcelable.Creator<ImageListSource> CREATOR = new Parcelable.Creator<ImageListSource>() {
        @Override
        public ImageListSource createFromParcel(Parcel parcel) {
            // Discards one int ahead of the parcel constructor. This keeps later reads aligned
            // with what writeToParcel produced.
            parcel.readInt();
            return new ImageListSource(parcel);
        }

        @Override
        public ImageListSource[] newArray(int size) {
            return new ImageListSource[size];
        }
    };

    public ImageListSource(@NonNull Parcel parcel) {
        super(parcel);

        // Reads the bundle with the Image class loader so the stored images can be restored. If
        // the bundle is missing, the source falls back to an empty list.
        Bundle bundle = parcel.readBundle(Image.class.getClassLoader());
        this.images = bundle != null ? CollectionUtils.safeCopy(BundleUtils.getImages(bundle, "images")) : new ArrayList<>();
    }
}
