package app.loader;

import android.content.Context;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;

/**
 * A generic implementation of the {@link ResultLoader} to load a {@code T}.
 * <p>
 * {@link #transform} simply returns its argument.
 * <p>
 * Subclasses need to implement {@link #createRequest} to initialize the request.
 */
public abstract class RequestLoader<T> extends ResultLoader<T, T> {

    /**
     * The most recently started request, replaced on every executeRequest.
     */
    public BaseRequest<T> request;

    public RequestLoader(Context context) {
        super(context);
    }

    /**
     * Create the request that should be executed.
     */
    public abstract BaseRequest<T> createRequest(OAX oax);

    @Override
    public T transform(T t) {
        return t;
    }

    @Override
    public void executeRequest(ResultListener<T> listener) {
        // The earlier request is cancelled before a new one takes its place, so two requests do
        // not report to this loader at once.
        if (request != null) {
            request.cancel();
        }

        // createRequest is called again on every load, so subclasses must return a new request
        // each time.
        request = createRequest(getOax());
        request.async(listener);
    }

}
