/*
 * Holds the settings for a list's empty-state view: main text, hint, image and background
 * resources, a button label and action, and an ad flag. A Builder collects the values, and build()
 * copies them into final fields. toBuilder() lets an existing configuration be copied and changed.
 * createView inflates the empty layout and shows, fills or hides each child depending on which
 * values are set, and sends button clicks to the fragment's delegate. The Parcelable methods let
 * the configuration be stored in fragment arguments; writeToParcel and the Parcel constructor must
 * read and write the fields in the same order.
 */
package app.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.AdMobView;

import app.menu.ActionModel;
import androidx.core.content.ContextCompat;
import app.ui.fragments.AdLoader;
import app.ui.fragments.TextViewHelper;

/**
 * Provides capabilities to configure the empty view of a {@link PagerListFragment}.
 * <p>
 * The needed views are taken from xml.
 */
public class EmptyViewConfiguration implements Parcelable {

    public final ActionModel buttonAction;

    public final String buttonText;

    public final int backgroundResId;

    public final int imageResId;

    public final String text;

    public final String hint;

    /**
     * Whether the EmptyView should contain an ad or not.
     */
    public final boolean showAd;

    /**
     * Creates a view (view_ooi_snippets_fragment_empty) with capabilities to display the empty states.
     *
     * @param fragment The fragment this view is created for. Used to handle events.
     * @param config   The configuration object.
     * @param parent   The parent view, where this view will be added to, in order to get the layout parameters.
     * @return The empty view inflated from resources.
     */
    public static View createView(BaseFragment fragment, EmptyViewConfiguration config, ViewGroup parent) {
        // attachToRoot is false, so parent only supplies layout parameters; the caller has to add
        // the returned view to a container itself.
        View emptyView = LayoutInflater.from(fragment.getContext()).inflate(R.layout.view_ooi_snippets_fragment_empty, parent, false);

        TextView text = emptyView.findViewById(R.id.empty_view_text);
        FrameLayout imageBackground = emptyView.findViewById(R.id.empty_view_image_background);
        ImageView image = emptyView.findViewById(R.id.empty_view_image);
        TextView textHint = emptyView.findViewById(R.id.empty_view_text_hint);
        Button button = emptyView.findViewById(R.id.empty_view_button);

        // The ad is loaded only when the flag is set, and the flag defaults to true in the
        // Builder.
        if (config.isShowAd()) {
            AdMobView view = (AdMobView) emptyView.findViewById(R.id.ad_view);
            AdLoader.loadAd(fragment, view);
        }

        if (config.getText() != null) {
            text.setText(config.getText());
        }
        else {
            // INVISIBLE keeps the text's space in the layout, while the hint, image and button
            // further down use GONE and take no space.
            text.setVisibility(View.INVISIBLE);
        }

        // A resource id of 0, the Builder default, means no background, and the frame keeps its
        // layout background.
        if (config.getBackgroundResId() != 0) {
            imageBackground.setBackground(ContextCompat.getDrawable(fragment.requireContext(), config.getBackgroundResId()));
        }

        if (config.getImageResId() != 0) {
            image.setImageResource(config.getImageResId());
        }
        else {
            // The background frame is hidden together with the image, so a background set without
            // an image never appears.
            image.setVisibility(View.GONE);
            imageBackground.setVisibility(View.GONE);
        }

        // The null check comes first, so setTrimmedText is never called with a null hint; the hint
        // is also hidden whenever setTrimmedText returns false.
        if (config.getHint() == null || !TextViewHelper.setTrimmedText(textHint, config.getHint())) {
            textHint.setVisibility(View.GONE);
        }

        // The button needs both a label and an action: a label such as "Retry" with no action
        // still hides the button.
        if (config.getButtonText() != null && config.getButtonAction() != null) {
            final ActionModel buttonModel = config.getButtonAction();
            button.setText(config.getButtonText());
            button.setOnClickListener((view) -> onButtonClick(fragment, buttonModel, view));
        }
        else {
            button.setVisibility(View.GONE);
        }

        return emptyView;
    }

    public static void onButtonClick(BaseFragment fragment, ActionModel buttonModel, View view) {
        // prepareAction is always called on the same delegate before performAction receives the
        // model; the clicked view is not used.
        fragment.getDelegate().prepareAction();
        fragment.getDelegate().performAction(buttonModel);
    }

    /**
     * The fields are copied as they are, without checks, so later changes to the builder do not
     * affect this instance.
     */
    public EmptyViewConfiguration(Builder builder) {
        this.imageResId = builder.imageResId;
        this.text = builder.text;
        this.hint = builder.hint;
        this.buttonText = builder.buttonText;
        this.buttonAction = builder.buttonAction;
        this.showAd = builder.showAd;
        this.backgroundResId = builder.backgroundResId;
    }

    /**
     * @return The action to execute if the button has been clicked.
     */
    public ActionModel getButtonAction() {
        return buttonAction;
    }

    /**
     * @return The text to display on the button.
     */
    public String getButtonText() {
        return buttonText;
    }

    /**
     * Query the resource ID of a background icon.
     *
     * @return The resource ID of the background icon drawable.
     */
    public int getBackgroundResId() {
        return backgroundResId;
    }

    /**
     * Query the resource ID of an icon.
     *
     * @return The resource ID of the icon.
     */
    public int getImageResId() {
        return imageResId;
    }

    /**
     * The main text of the empty view.
     */
    public String getText() {
        return text;
    }

    /**
     * A hint text displayed in addition to the main text.
     */
    public String getHint() {
        return hint;
    }

    /**
     * Returns <code>true</code>, if there should be an advertisement in the view.
     */
    public boolean isShowAd() {
        return showAd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The same order of fields must be kept in the Parcel constructor below, or the values are
        // read into the wrong fields.
        parcel.writeInt(this.imageResId);
        parcel.writeString(this.text);
        parcel.writeString(this.hint);
        parcel.writeString(this.buttonText);
        // The action is written as its serialized string, or null when there is none.
        parcel.writeString(this.buttonAction != null ? this.buttonAction.serialize() : null);
        // The boolean is stored as a byte; when it is read back, any nonzero byte counts as true.
        parcel.writeByte(this.showAd ? (byte) 1 : (byte) 0);
        parcel.writeInt(this.backgroundResId);
    }

    public EmptyViewConfiguration(Parcel parcel) {
        this.imageResId = parcel.readInt();
        this.text = parcel.readString();
        this.hint = parcel.readString();
        this.buttonText = parcel.readString();
        // The string, which may be null, is handed to ActionModel.deserialize to rebuild the
        // action.
        this.buttonAction = ActionModel.deserialize(parcel.readString());
        this.showAd = parcel.readByte() != 0;
        this.backgroundResId = parcel.readInt();
    }

    /**
     * Android looks up this static field by name to recreate instances from a Parcel.
     */
    public static final Creator<EmptyViewConfiguration> CREATOR = new Creator<EmptyViewConfiguration>() {
        @Override
        public EmptyViewConfiguration createFromParcel(Parcel source) {
            return new EmptyViewConfiguration(source);
        }

        @Override
        public EmptyViewConfiguration[] newArray(int size) {
            return new EmptyViewConfiguration[size];
        }
    };

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public ActionModel buttonAction;

        public String buttonText;

        /**
         * A resource id of 0 is the "not set" value that createView checks for.
         */
        public int backgroundResId = 0;

        public int imageResId = 0;

        public String text;

        public String hint;

        /**
         * Ads are on unless setShowAd(false) is called.
         */
        public boolean showAd = true;

        public Builder() {
        }

        /**
         * Fills the builder from an existing configuration through its getters, so toBuilder() can
         * change one value and leave the rest as they were.
         */
        public Builder(EmptyViewConfiguration emptyViewConfiguration) {
            this.imageResId = emptyViewConfiguration.getImageResId();
            this.text = emptyViewConfiguration.getText();
            this.hint = emptyViewConfiguration.getHint();
            this.buttonText = emptyViewConfiguration.getButtonText();
            this.buttonAction = emptyViewConfiguration.getButtonAction();
            this.showAd = emptyViewConfiguration.isShowAd();
            this.backgroundResId = emptyViewConfiguration.getBackgroundResId();
        }

        public Builder setAction(ActionModel action) {
            this.buttonAction = action;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setBackgroundResId(int backgroundResId) {
            this.backgroundResId = backgroundResId;
            return this;
        }

        public Builder setImageResId(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setShowAd(boolean showAd) {
            this.showAd = showAd;
            return this;
        }

        /**
         * title and text both set the main text, and message sets the hint; they differ only in
         * name.
         */
        public Builder title(String title) { return setText(title); }

        public Builder text(String text) { return setText(text); }

        public Builder message(String message) { return setHint(message); }

        public Builder buttonText(String buttonText) { return setButtonText(buttonText); }

        /**
         * These three methods all set the same image resource id.
         */
        public Builder imageResId(int imageResId) { return setImageResId(imageResId); }

        public Builder imageResource(int imageResId) { return setImageResId(imageResId); }

        public Builder image(int imageResId) { return setImageResId(imageResId); }

        /**
         * Passing true changes nothing; passing false clears both the label and the action, so
         * createView hides the button. Calling a setter afterwards can fill them in again.
         */
        public Builder showButton(boolean showButton) {
            if (!showButton) { buttonText = null; buttonAction = null; }
            return this;
        }

        /**
         * Each call returns a new instance with the builder's current values, so one builder can
         * produce several configurations.
         */
        public EmptyViewConfiguration build() {
            return new EmptyViewConfiguration(this);
        }
    }

}
