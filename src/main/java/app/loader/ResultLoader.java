package app.loader;

import android.content.Context;
import android.content.IntentFilter;

import androidx.loader.content.Loader;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;

import app.ui.fragments.Logger2;

/**
 * An extension of {@link Loader} to load {@code T} and transform it to {@code V} which
 * will be returned via the normal Android LoaderCallbacks.
 * <p>
 * Subclasses must implement {@link #transform} and {@link #executeRequest}.
 */
public abstract class ResultLoader<T, V> extends Loader<V> implements ResultListener<T> {

    /**
     * Built from the application context so the loader keeps no Activity alive. It is cancelled in
     * onReset.
     */
    public final OAX oax;
    public final IntentFilter[] intentFilters;

    /**
     * Created on the first start that has filters and kept until onReset, so it is never
     * registered twice.
     */
    public ContentChangeReceiver receiver;
    /**
     * Last delivered value. Null means nothing is loaded yet, so if transform returns null, every
     * start reloads.
     */
    public V result;

    public ResultLoader(Context context) {
        this(context, null);
    }

    public ResultLoader(Context context, IntentFilter[] intentFilters) {
        super(context);

        this.oax = new OAX(context.getApplicationContext());
        this.intentFilters = intentFilters;
    }

    /**
     * Transform {@code T} to {@code V}
     *
     * @param t the element to transform
     * @return the transformed element
     */
    public abstract V transform(T t);

    /**
     * Initialize the request that will deliver {@code T} and call {@link BaseRequest#async(ResultListener)}
     * with this loader as the result listener
     *
     * @param listener the result listener for the request
     */
    public abstract void executeRequest(ResultListener<T> listener);

    public OAX getOax() {
        return oax;
    }

    @Override
    public void deliverResult(V data) {
        Logger2.log("Loader#" + getId(), "deliverResult()");

        if (isReset()) {
            // The Loader has already been reset.
            Logger2.log("Loader#" + getId(), "isReset() -> return");
            return;
        }

        // Cached even while the loader is stopped, so the next onStartLoading can deliver it
        // without a new request.
        this.result = data;

        if (isStarted()) {
            // Only deliver a result if the Loader is started
            Logger2.log("Loader#" + getId(), "isStarted() -> super.deliverResult");
            super.deliverResult(data);
        }
    }

    @Override
    public void onForceLoad() {
        Logger2.log("Loader#" + getId(), "onForceLoad");
        super.onForceLoad();

        // Runs after super so each forced load starts a request with this loader as its listener.
        executeRequest(this);
    }

    @Override
    public void onReset() {
        Logger2.log("Loader#" + getId(), "onReset");
        super.onReset();

        // Cancels outstanding requests. deliverResult also drops anything that still arrives after
        // a reset.
        oax.cancel();

        result = null;

        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onResult(T t) {
        deliverResult(transform(t));
    }

    @Override
    public void onStartLoading() {
        Logger2.log("Loader#" + getId(), "onStartLoading");
        super.onStartLoading();

        // Registration happens once per receiver. RECEIVER_NOT_EXPORTED limits the broadcasts to
        // ones sent from within this app.
        if (receiver == null && intentFilters != null && intentFilters.length > 0) {
            receiver = new ContentChangeReceiver(this);

            for (IntentFilter filter : intentFilters) {
                getContext().registerReceiver(
                        receiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED
                );
            }
        }

        if (result == null) {
            Logger2.log("Loader#" + getId(), "no cached result -> forceLoad");

            forceLoad();
        } else if (takeContentChanged()) {
            Logger2.log("Loader#" + getId(), "takeContentChanged -> forceLoad");

            // A change has been delivered while the Loader was stopped.
            // We need to load new data.
            forceLoad();
        } else {
            Logger2.log("Loader#" + getId(), "cached result -> super.deliverResult");

            // The current Result is still good. Simply deliver it.
            super.deliverResult(result);
        }
    }

    @Override
    public void onStopLoading() {
        Logger2.log("Loader#" + getId(), "onStopLoading");
        super.onStopLoading();
    }

}
