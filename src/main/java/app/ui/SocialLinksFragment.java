/*
 * Edits a user's website and social network links through text fields and reports each edit to a
 * delegate. buildSocialLinks gathers the non-empty links in a fixed order. newInstanceFromLinks
 * stores each link under its enum constant's name in the arguments, and onCreateView reads them
 * back by the same names to fill the fields. Each field then gets a watcher from createTextWatcher
 * that sends the network and the full current text to the listener. The Xing field is shown and
 * watched only when the dms__enabled flag is false.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zendelix.gozo.R;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.MapContainerFragment;

import app.binding.LayoutHolder;

import app.ui.fragments.EditableListener;
import app.ui.fragments.TextViewHelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class SocialLinksFragment extends MapContainerFragment {

    public interface SocialLinksListener {

        void onLinkChanged(SocialNetwork network, String url);

    }

    /**
     * Gets every edit as it happens; with no listener set, edits stay only in the fields.
     */
    @BaseFragment.Delegation
    public SocialLinksListener listener;

    /**
     * Each constant holds the string resource used as its title. The constant names are also the
     * argument keys written in newInstanceFromLinks and read in onCreateView.
     */
    public enum SocialNetwork {

        WEBSITE(R.string.poi_webAddress),
        FACEBOOK(R.string.facebook),
        TWITTER(R.string.twitter),
        INSTAGRAM(R.string.instagram),
        YOUTUBE(R.string.youtube),
        XING(R.string.xing),
        LINKED_IN(R.string.linkedin),
        PINTEREST(R.string.a_title_pinterest),
        TIKTOK(R.string.a_title_tiktok),
        THREADS(R.string.a_title_threads),
        ;

        private final int mTitleResId;

        SocialNetwork(int titleResId) {
            this.mTitleResId = titleResId;
        }

        /**
         * Builds a new array in declaration order on each call, so a caller can change it without
         * affecting others.
         */
        public static SocialNetwork[] allValues() {
            return new SocialNetwork[]{WEBSITE, FACEBOOK, TWITTER, INSTAGRAM, YOUTUBE, XING, LINKED_IN, PINTEREST, TIKTOK, THREADS};
        }

        public int getTitleResId() {
            // TWITTER reports R.string.x instead of its stored resource id; every other constant
            // returns its own id.
            return mTitleResId == TWITTER.mTitleResId ?
                    R.string.x :
                    mTitleResId;
        }
    }

    public static Map<SocialNetwork, String> buildSocialLinks(User user) {
        Map<SocialNetwork, String> socialLinks = new LinkedHashMap<>();

        // A null user or contact gives a null website; the entry is still put in and then removed
        // below.
        String websiteUrl = user != null && user.getContact() != null ? user.getContact().getHomepage() : null;
        socialLinks.put(SocialNetwork.WEBSITE, websiteUrl);

        WebProfile webProfile = user != null ? user.getWebProfile() : null;
        // Without a web profile, only the website entry can remain.
        if (webProfile != null) {
            socialLinks.put(SocialNetwork.FACEBOOK, webProfile.getFacebook());
            socialLinks.put(SocialNetwork.TWITTER, webProfile.getTwitter());
            socialLinks.put(SocialNetwork.INSTAGRAM, webProfile.getInstagram());
            socialLinks.put(SocialNetwork.YOUTUBE, webProfile.getYoutube());
            socialLinks.put(SocialNetwork.XING, webProfile.getXing());
            socialLinks.put(SocialNetwork.LINKED_IN, webProfile.getLinkedIn());
            socialLinks.put(SocialNetwork.PINTEREST, webProfile.getPinterest());
            socialLinks.put(SocialNetwork.TIKTOK, webProfile.getTiktok());
            socialLinks.put(SocialNetwork.THREADS, webProfile.getThreads());
        }

        // Removing through the values view deletes whole entries whose value is empty or null, and
        // the rest keep insertion order. For example, a user with only a homepage and a Facebook
        // link yields a two-entry map, WEBSITE then FACEBOOK; a null user yields an empty map.
        socialLinks.values().removeAll(Arrays.asList("", null));

        return socialLinks;
    }

    public static SocialLinksFragment newInstance(User user) {
        return newInstanceFromLinks(buildSocialLinks(user));
    }

    public static SocialLinksFragment newInstanceFromLinks(Map<SocialNetwork, String> linkMap) {
        Bundle args = new Bundle();

        // The title is stored next to the link keys; no enum name equals this key, so the two
        // cannot overwrite each other.
        args.putInt("module_title_id", R.string.web_and_social_media);

        for (Map.Entry<SocialNetwork, String> entry : linkMap.entrySet()) {
            // A network missing from the map stores no key, so getString later returns null for
            // it.
            args.putString(entry.getKey().name(), entry.getValue());
        }

        SocialLinksFragment fragment = new SocialLinksFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_web_and_social_module, inflater, container);

        setupToolbar((Toolbar) layoutHolder.findView(R.id.toolbar));

        TextView website = layoutHolder.findEditText(R.id.website);
        TextView facebook = layoutHolder.findEditText(R.id.facebook);
        TextView twitter = layoutHolder.findEditText(R.id.twitter);
        TextView instagram = layoutHolder.findEditText(R.id.instagram);
        TextView youtube = layoutHolder.findEditText(R.id.youtube);
        EditText xing = layoutHolder.findEditText(R.id.xing);
        TextView linkedin = layoutHolder.findEditText(R.id.linkedin);
        TextView pinterest = layoutHolder.findEditText(R.id.pinterest);
        TextView tiktok = layoutHolder.findEditText(R.id.tiktok);
        TextView threads = layoutHolder.findEditText(R.id.threads);

        // setTextIfUnfocused is called for each field; a missing key passes null as the text.
        if (getArguments() != null) {
            TextViewHelper.setTextIfUnfocused(website, getArguments().getString(SocialNetwork.WEBSITE.name()));
            TextViewHelper.setTextIfUnfocused(facebook, getArguments().getString(SocialNetwork.FACEBOOK.name()));
            TextViewHelper.setTextIfUnfocused(twitter, getArguments().getString(SocialNetwork.TWITTER.name()));
            TextViewHelper.setTextIfUnfocused(instagram, getArguments().getString(SocialNetwork.INSTAGRAM.name()));
            TextViewHelper.setTextIfUnfocused(youtube, getArguments().getString(SocialNetwork.YOUTUBE.name()));
            TextViewHelper.setTextIfUnfocused(xing, getArguments().getString(SocialNetwork.XING.name()));
            TextViewHelper.setTextIfUnfocused(linkedin, getArguments().getString(SocialNetwork.LINKED_IN.name()));
            TextViewHelper.setTextIfUnfocused(pinterest, getArguments().getString(SocialNetwork.PINTEREST.name()));
            TextViewHelper.setTextIfUnfocused(tiktok, getArguments().getString(SocialNetwork.TIKTOK.name()));
            TextViewHelper.setTextIfUnfocused(threads, getArguments().getString(SocialNetwork.THREADS.name()));
        }

        // Watchers are added after the fields are filled, so the initial text is not reported to
        // the listener.
        website.addTextChangedListener(createTextWatcher(SocialNetwork.WEBSITE));
        facebook.addTextChangedListener(createTextWatcher(SocialNetwork.FACEBOOK));
        twitter.addTextChangedListener(createTextWatcher(SocialNetwork.TWITTER));
        instagram.addTextChangedListener(createTextWatcher(SocialNetwork.INSTAGRAM));
        youtube.addTextChangedListener(createTextWatcher(SocialNetwork.YOUTUBE));
        linkedin.addTextChangedListener(createTextWatcher(SocialNetwork.LINKED_IN));
        pinterest.addTextChangedListener(createTextWatcher(SocialNetwork.PINTEREST));
        tiktok.addTextChangedListener(createTextWatcher(SocialNetwork.TIKTOK));
        threads.addTextChangedListener(createTextWatcher(SocialNetwork.THREADS));
        // When dms__enabled is true, the Xing field gets no visibility change and no watcher, so
        // edits there are not reported.
        if (!getResources().getBoolean(R.bool.dms__enabled)) {
            xing.setVisibility(View.VISIBLE);
            xing.addTextChangedListener(createTextWatcher(SocialNetwork.XING));
        }

        View view = layoutHolder.getView();
        markInsetsDirty(view);
        return view;
    }

    public final TextWatcher createTextWatcher(final SocialNetwork network) {
        return new EditableListener() {
            @Override
            public void onTextEdited(Editable editable) {
                // The listener is read at each edit, so a listener set after the view is built
                // still gets later edits.
                if (listener != null) {
                    // Sends the whole current text, not the change itself; a field that is cleared
                    // reports an empty string.
                    listener.onLinkChanged(network, editable.toString());
                }
            }
        };
    }

}
