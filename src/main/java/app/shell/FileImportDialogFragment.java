/*
 * Shows an indeterminate progress dialog while the activity's GpxViewModel imports the file at the
 * URI handed to newInstance. The URI is kept in the fragment arguments, so onCreate can read it
 * back, and every onCreate calls importGpx again. The returned LiveData feeds onImported, which
 * dismisses the dialog and routes by outcome: it opens the tour, asks for a login, or shows an
 * error toast.
 */
package app.shell;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.gozo.R;
import com.zendelix.sdk.api.sync.ToursRepository;

import app.menu.Navigator;
import app.viewmodel.GpxViewModel;
import dialog.BaseDialogFragment;

/**
 * Imports a GPX/KML file opened from another app as a tour, with progress; opens the imported tour,
 * or asks for a login or shows the error.
 */
public class FileImportDialogFragment extends BaseDialogFragment {

    private static final String ARG_URI = "uri";

    /**
     * Use this factory rather than the constructor, because onCreate requires the ARG_URI argument
     * it stores.
     */
    public static FileImportDialogFragment newInstance(Uri uri) {
        FileImportDialogFragment fragment = new FileImportDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(requireContext());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.please_wait));
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the fragment was built without arguments.
        Uri uri = requireArguments().getParcelable(ARG_URI);
        // The view model comes from the activity's provider, so it is scoped to the activity;
        // observing with the fragment as owner stops delivery once the fragment is destroyed.
        new ViewModelProvider(requireActivity()).get(GpxViewModel.class).importGpx(uri).observe(this, this::onImported);
    }

    private void onImported(ToursRepository.GPXImport result) {
        FragmentActivity activity = getActivity();
        // A null result is ignored and the dialog stays up for a later value; a detached fragment
        // does nothing.
        if (result == null || activity == null) {
            return;
        }
        // Dismissing while allowing state loss also works when the activity has already saved its
        // state.
        dismissAllowingStateLoss();
        // Data wins over any error, so a result that carries data always opens the snippet.
        if (result.getData() != null) {
            Navigator.openSnippet(activity, result.getData());
        } else if (result.getError() == ToursRepository.GPXImport.Error.NOT_LOGGED_IN) {
            Navigator.openLogin(activity);
        } else {
            // INVALID_FILE maps to the not-loaded text and NETWORK_ERROR to the no-connection
            // text; any other error, including null, shows the unknown-error text.
            int message = result.getError() == ToursRepository.GPXImport.Error.INVALID_FILE ? R.string.error_file_not_loaded
                    : result.getError() == ToursRepository.GPXImport.Error.NETWORK_ERROR ? R.string.no_internet_connect
                    : R.string.error_unknown;
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
