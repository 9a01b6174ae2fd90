/*
 * Screen that requires a "login_user_name" argument and offers two actions: resend the activation
 * email, or start using the app now. Resend disables its button and hands the arguments to
 * LoaderHelper. The result callback shows a toast and re-enables the button. Start-now opens the
 * discover page through the delegate and falls back to back navigation when that page cannot be
 * opened. onCreate throws if the username argument is missing.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.loader.LoaderHelper;
import app.binding.LayoutHolder;
import app.menu.ActionModel;
import com.zendelix.gozo.R;
import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.utils.ConnectivityHelper;
import com.zendelix.showcase.framework.MapContainerFragment;

public class PendingActivationFragment extends MapContainerFragment {

	public View resendButton;

	/**
	 * The button stays disabled until showActivationResult re-enables it, which blocks repeated
	 * taps while a request runs.
	 */
	private void onResendClicked(View v) {
		resendButton.setEnabled(false);
		LoaderHelper.loadResendActivation(this, getArguments(), true, result -> showActivationResult(result));
	}

	private void onStartNowClicked(View v) {
		// openPage returns false when the page cannot be opened; the fragment then leaves through
		// back navigation instead.
		if (!getDelegate().openPage(ActionModel.DISCOVER_PAGE)) {
			handleNavigationBack();
		}
	}

	public static PendingActivationFragment newInstance(String displayName) {
		Bundle args = new Bundle();
		// The title is passed as a string resource id; the username goes under the key that
		// onCreate checks.
		args.putInt("module_title_id", R.string.register);
		args.putString("login_user_name", displayName);
		PendingActivationFragment fragment = new PendingActivationFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public final void showActivationResult(JavaResult result) {
		// Chooses the message as follows: success shows success; an ApiException failure shows the
		// unknown error; any other failure shows the no-internet message when no network is
		// available, and otherwise the unknown error.
		String message = result.isSuccess() ? getString(R.string.success) :
				result.exceptionOrNull() instanceof ApiException ?
						getString(R.string.unknown_error) :
						!ConnectivityHelper.isNetworkAvailable(requireContext()) ?
								getString(R.string.no_internet_connect) :
								getString(R.string.unknown_error);
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		resendButton.setEnabled(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the key's presence is checked; a null username stored under it passes.
		if (getArguments() != null && getArguments().containsKey("login_user_name")) {
			return;
		}

		throw new IllegalArgumentException("Can not be started without username argument");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutHolder layout = LayoutHolder.inflate(R.layout.fragment_pending_activation_module, inflater, container);

		setupToolbar(layout.<Toolbar>findView(R.id.toolbar));

		resendButton = layout.findView(R.id.button_resend_activation_email);
		resendButton.setOnClickListener(this::onResendClicked);

		layout.findView(R.id.button_start_now).setOnClickListener(this::onStartNowClicked);

		View view = layout.getView();
		markInsetsDirty(view);

		return view;
	}
}
