/*
 * Hands out typed Glide request managers after making sure the SDK's loaders are registered. get
 * registers the components of both Glide modules on the Glide singleton the first time it runs.
 * retriever calls get first, then creates one shared retriever whose factory builds GlideRequests.
 * Each with overload asks that retriever for the manager matching its context, activity, fragment
 * or view. Both helpers are synchronized on the class, so the flag and the retriever are set up
 * once.
 */
package com.zendelix.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

/**
 * Entry point of the SDK's typed Glide API, in place of the one Glide's annotation processor
 * generates: it registers the SDK's loaders once and hands out {@link GlideRequests}.
 */
public final class OAGlide {

    private static RequestManagerRetriever sRetriever;
    private static boolean sComponentsRegistered;

    private OAGlide() {
    }

    @NonNull
    public static synchronized Glide get(@NonNull Context context) {
        Glide glide = Glide.get(context);
        if (!sComponentsRegistered) {
            sComponentsRegistered = true;
            // Registration uses the application context, so it is not bound to one screen.
            Context applicationContext = context.getApplicationContext();
            new OAGlideModule().registerComponents(applicationContext, glide, glide.getRegistry());
            new OAAppGlideModule().registerComponents(applicationContext, glide, glide.getRegistry());
        }
        return glide;
    }

    @NonNull
    private static synchronized RequestManagerRetriever retriever(@NonNull Context context) {
        get(context);
        if (sRetriever == null) {
            // The factory makes every manager this retriever creates a GlideRequests, which is
            // what the casts in the with overloads rely on.
            sRetriever = new RequestManagerRetriever(GlideRequests::new);
        }
        return sRetriever;
    }

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) retriever(context).get(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        return (GlideRequests) retriever(activity).get(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) retriever(activity).get(activity);
    }

    @NonNull
    public static GlideRequests with(@NonNull Fragment fragment) {
        return (GlideRequests) retriever(fragment.requireContext()).get(fragment);
    }

    @NonNull
    public static GlideRequests with(@NonNull View view) {
        return (GlideRequests) retriever(view.getContext()).get(view);
    }
}
