package app.loader;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;

import java.util.List;

import kotlin.Unit;

import app.ui.fragments.Logger2;
import session.SessionCleaner;
import app.shell.ShareTokenCache;

/**
 * Collection of helpers to handle Loaders via the {@link LoaderManager}.
 */
public class LoaderHelper {

    /**
     * Starts or reconnects to the auto login loader (loader id 10).
     */
    public static void loadAutoLogin(Fragment fragment, ResultListener<JavaResult<Session>> listener) {
        // The ids used here are 9 login, 10 auto login, 11 logout, 14 resend and 15
        // qualifications. They must stay distinct within one LoaderManager, or initLoader
        // reconnects to another request's loader.
        initLoader(fragment.getLoaderManager(), 10, null,
                new RequestCallbacks<JavaResult<Session>>(fragment.getContext(), listener) {
                    @Override
                    public Loader<JavaResult<Session>> createLoader(Context context, Bundle args) {
                        return UserLoaders.autoLoginLoader(context);
                    }
                });
    }

    /**
     * Tries to connect to an existing loader or initiates a new one with the given bundle.
     */
    public static <T> Loader<T> initLoader(LoaderManager loaderManager, int loaderId, Bundle bundle, RequestCallbacks<T> callbacks) {
        // If a loader with this id already exists, it is reused: the new bundle and callbacks'
        // createLoader are not consulted, and a cached result is delivered again.
        return startLoader(loaderManager, loaderId, bundle, callbacks, false);
    }

    /**
     * With forceNewLoader set, restartLoader discards any existing loader with this id and creates
     * a new one from the bundle.
     */
    public static <T> Loader<T> startLoader(LoaderManager loaderManager, int loaderId, Bundle bundle, RequestCallbacks<T> callbacks, boolean forceNewLoader) {
        if (forceNewLoader) {
            Logger2.log(LoaderHelper.class.getName(), "calling restartLoader for Loader#" + loaderId);
            return loaderManager.restartLoader(loaderId, bundle, callbacks);
        } else {
            Logger2.log(LoaderHelper.class.getName(), "calling initLoader for Loader#" + loaderId);
            return loaderManager.initLoader(loaderId, bundle, callbacks);
        }
    }

    public static void loadLogin(Fragment fragment, Bundle args, ResultListener<JavaResult<Session>> listener) {
        // Uses initLoader, so an existing login loader keeps its old credentials and session. The
        // created loader can be null when args lack both credential pairs.
        initLoader(fragment.getLoaderManager(), 9, args,
                new RequestCallbacks<JavaResult<Session>>(fragment.getContext(), listener) {
                    @Override
                    public Loader<JavaResult<Session>> createLoader(Context context, Bundle args) {
                        return UserLoaders.loginLoader(context, args);
                    }
                });
    }

    public static void logout(Fragment fragment, ResultListener<JavaResult<Unit>> listener) {
        // Local tokens and session data are cleared before the logout request starts, so they are
        // gone whatever the request's outcome.
        ShareTokenCache.clearTokens(fragment.getContext());
        if (fragment.getContext() != null) {
            new SessionCleaner(fragment.getContext()).clear();
        }

        // A second logout in the same LoaderManager reconnects to loader 11 and receives its
        // cached result instead of a new request.
        initLoader(fragment.getLoaderManager(), 11, null,
                new RequestCallbacks<JavaResult<Unit>>(fragment.getContext(), listener) {
                    @Override
                    public Loader<JavaResult<Unit>> createLoader(Context context, Bundle args) {
                        return UserLoaders.logoutLoader(context);
                    }
                });
    }

    public static void loadQualifications(Fragment fragment, Bundle args,
            ResultListener<List<OutdoorQualificationCountry>> listener) {
        loadQualificationsForce(fragment, args, false, listener);
    }

    public static void loadQualificationsForce(Fragment fragment, Bundle args, boolean forceNewLoader,
            ResultListener<List<OutdoorQualificationCountry>> listener) {
        startLoader(fragment.getLoaderManager(), 15, args,
                new RequestCallbacks<List<OutdoorQualificationCountry>>(fragment.getContext(), listener) {
                    @Override
                    public Loader<List<OutdoorQualificationCountry>> createLoader(Context context, Bundle args) {
                        return UserLoaders.qualificationsLoader(context);
                    }
                }, forceNewLoader);
    }

    public static void loadResendActivation(Fragment fragment, Bundle args, boolean forceNewLoader,
            ResultListener<JavaResult<Unit>> listener) {
        startLoader(fragment.getLoaderManager(), 14, args,
                new RequestCallbacks<JavaResult<Unit>>(fragment.getContext(), listener) {
                    @Override
                    public Loader<JavaResult<Unit>> createLoader(Context context, Bundle args) {
                        return UserLoaders.resendActivationLoader(context, args);
                    }
                }, forceNewLoader);
    }

    /**
     * Callback implementation so that clients can only listen to callbacks.
     * <p>
     * This is a concrete child class of {@link LoaderManager.LoaderCallbacks} that provides the callback
     * to listen to but hides all management of the loader.  Create the appropriate loader using the given
     * Context and config args and return the result in the {@link #onLoadFinished} callback.
     */
    public abstract static class RequestCallbacks<T> implements LoaderManager.LoaderCallbacks<T> {

        /**
         * Captured once at construction; Fragment.getContext() is null when the fragment is not
         * attached.
         */
        public final Context context;
        public final ResultListener<T> listener;

        public RequestCallbacks(Context context, ResultListener<T> listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * The concrete loader invokes this callback.
         *
         * @param context Context for the loader
         * @param args    Bundle passed as arguments for the loader
         * @return Loader to load the request
         */
        public abstract Loader<T> createLoader(Context context, Bundle args);

        /**
         * Passes the created loader to this child class...
         */
        @Override
        public Loader<T> onCreateLoader(int loaderId, Bundle args) {
            // The loader id is not used; each subclass decides which loader to build.
            return createLoader(context, args);
        }

        /**
         * This callback receives the data from the loader when load is complete.
         *
         * @param loader Loader that has loaded the data
         * @param data   The data that has been received
         */
        @Override
        public void onLoadFinished(Loader<T> loader, T data) {
            // Notify the listener, if any
            if (listener != null) {
                // With no listener, results are dropped.
                listener.onResult(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<T> loader) {
            // Do Nothing...
        }
    }

}
