package app.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Observer;
import androidx.loader.content.Loader;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.SyncStatus;
import com.zendelix.sdk.modules.UtilModule;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import app.shell.FeatureGate;

/**
 * Factory to create Loaders for Auth related requests
 */
@SuppressLint("StaticFieldLeak")
public class UserLoaders {

    /**
     * Create a loader for autoLogin
     */
    public static Loader<JavaResult<Session>> autoLoginLoader(final Context context) {
        return new RequestLoader<JavaResult<Session>>(context) {
            @Override
            public BaseRequest<JavaResult<Session>> createRequest(OAX oax) {
                return JavaResult.from(oax.communityX().user().autoLogin());
            }
        };
    }

    /**
     * Create a loader for logging in.
     *
     * @param args A bundle expected to have either the keys {@code "login_user_name"} and {@code "login_password"}
     *             or the keys {@code "login_single_sign_on_provider"} and {@code "login_single_sign_on_token"}
     */
    public static Loader<JavaResult<Session>> loginLoader(final Context context, Bundle args) {
        // Every value falls back to null, or false for the flag, when args is null.
        String userName = args != null ? args.getString("login_user_name") : null;
        String password = args != null ? args.getString("login_password") : null;
        SingleSignOnProvider singleSignOnProvider = args != null ? (SingleSignOnProvider) args.getSerializable("login_single_sign_on_provider") : null;
        String singleSignOnToken = args != null ? args.getString("login_single_sign_on_token") : null;
        boolean syncAccount = args != null && args.getBoolean("wait_for_profile_sync", false);

        // Returns null unless one complete pair is present, so callers handing this to
        // LoaderManager must cope with a null loader.
        if (!(userName != null && password != null) && !(singleSignOnProvider != null && singleSignOnToken != null)) {
            return null;
        }
        return new RequestLoader<JavaResult<Session>>(context) {
            @Override
            public BaseRequest<JavaResult<Session>> createRequest(OAX oax) {
                BaseRequest<Session> loginRequest;

                // If both pairs are present, user name and password win over single sign-on.
                if (userName != null && password != null) {
                    loginRequest = oax.communityX().user().login(userName, password);
                } else {
                    //noinspection ConstantConditions
                    loginRequest = oax.communityX().user().singleSignOnLogin(singleSignOnProvider, singleSignOnToken);
                }

                // The block runs after the login request completes, and its return value becomes
                // the loader's result. Any waiting below therefore delays delivery.
                return oax.util().after(JavaResult.from(loginRequest), new UtilModule.Block<JavaResult<Session>, JavaResult<Session>>() {
                    @Override
                    public JavaResult<Session> process(JavaResult<Session> result) {
                        RepositoryManager repositoryManager = RepositoryManager.instance(getContext());

                        // start a sync only after a successful login when no complete sync exists yet
                        SyncStatus syncStatus = repositoryManager
                                .getSyncManager().getSyncStatusLiveData().getValue();
                        // Counts as a first sync when there is no status at all or no complete
                        // sync has been recorded yet.
                        boolean isFirstSyncTask = syncStatus == null ||
                                syncStatus.getLastCompleteSyncTimestamp() == null;
                        if (result.isSuccess() && isFirstSyncTask) {
                            // wait (at most 30 seconds) until the user profile has been synced
                            if (syncAccount) {
                                // Count of one: released by the first status that lists the user
                                // profile repository as done. The observer then removes itself.
                                CountDownLatch waitForSyncLatch = new CountDownLatch(1);
                                Observer<SyncStatus> syncStatusObserver = new Observer<SyncStatus>() {
                                    @Override
                                    public void onChanged(SyncStatus syncStatus) {
                                        if (syncStatus.getDoneRepositories().contains(Repository.Type.USER_PROFILE)) {
                                            waitForSyncLatch.countDown();
                                            repositoryManager.getSyncManager().getSyncStatusLiveData().removeObserver(this);
                                        }
                                    }
                                };
                                // The observer is posted for registration on the main thread before the
                                // sync is requested; LiveData delivers its latest value on registration,
                                // so an early profile-done update is not missed.
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(() -> repositoryManager.getSyncManager().getSyncStatusLiveData().observeForever(syncStatusObserver));
                                repositoryManager.requestCommunitySync();
                                try {
                                    // The await result is ignored, so after 30 seconds the login
                                    // result is returned just as on success. In every case the
                                    // observer is removed afterwards on the main thread. The main
                                    // thread itself never waits, as it must dispatch the updates.
                                    if (Looper.myLooper() != Looper.getMainLooper()) {
                                        waitForSyncLatch.await(30, TimeUnit.SECONDS);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    mainHandler.post(() -> repositoryManager.getSyncManager().getSyncStatusLiveData().removeObserver(syncStatusObserver));
                                }
                            } else {
                                repositoryManager.requestCommunitySync();
                            }

                            // Released only after a successful login that started a first sync.
                            FeatureGate.factory.getInstance(context).release();
                        }
                        return result;
                    }
                });
            }
        };
    }

    /**
     * Loader for logout
     */
    public static Loader<JavaResult<Unit>> logoutLoader(final Context context) {
        return new RequestLoader<JavaResult<Unit>>(context) {
            @Override
            public BaseRequest<JavaResult<Unit>> createRequest(OAX oax) {
                // Logout goes through RepositoryManager, not through the OAX passed in.
                return JavaResult.from(RepositoryManager.instance(context).logoutUser());
            }
        };
    }

    /**
     * Loader for platform information about outdoor qualifications
     */
    public static Loader<List<OutdoorQualificationCountry>> qualificationsLoader(Context context) {
        return new RequestLoader<List<OutdoorQualificationCountry>>(context) {
            @Override
            public BaseRequest<List<OutdoorQualificationCountry>> createRequest(OAX oax) {
                return oax.platformData().loadOutdoorQualifications();
            }
        };
    }

    /**
     * Create a loader to request an activation email for a given user
     *
     * @param args A bundle expected to have a {@code "login_user_name"} key
     */
    public static Loader<JavaResult<Unit>> resendActivationLoader(final Context context, Bundle args) {
        // Returns null only when args is null. A missing user name still creates a loader that
        // sends null.
        final String userName = args != null ? args.getString("login_user_name", null) : null;

        if (args != null) {
            return new RequestLoader<JavaResult<Unit>>(context) {
                @Override
                public BaseRequest<JavaResult<Unit>> createRequest(OAX oax) {
                    return JavaResult.from(getOax().communityX().user().resendActivationEmail(userName));
                }
            };
        }

        return null;
    }

}
