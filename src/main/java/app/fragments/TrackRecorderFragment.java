/*
 * Shows live track-recording statistics from a bound TrackRecorderService and lets the user start,
 * pause and stop recording. onStart starts and binds the service. The connection callback stores
 * the service and registers this fragment as its listener. onStop removes the listener, stops the
 * service when it is not recording, and unbinds. While connected, onDataUpdated writes every value
 * of each DataCollectorBundle into the text views created in onCreateView, and onStateChanged
 * shows the state name. Button actions do nothing until the connection has delivered the service.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.binding.LayoutHolder;
import app.units.format.CoordinateFormatter;
import app.units.format.FormatterFactory;
import app.duration.CoordinateSystem;
import com.zendelix.datacollector.DataCollectorBundle;
import com.zendelix.gozo.R;
import com.zendelix.showcase.framework.MapContainerFragment;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import location.TrackRecorderStates;

import java.util.List;

public class TrackRecorderFragment extends MapContainerFragment implements TrackRecorderStates.RouteStateListener {

    /*
     * bound TrackRecorderService
     */
    public TrackRecorderService trackRecorderService;

    /*
     * whether bindService succeeded and unbindService is still owed
     */
    private boolean isBound;

    /*
     * ui
     */
    public TextView isRecordingText;
    /**
     * These views are assigned once in onCreateView and rewritten on every onDataUpdated.
     */
    public TextView tachoAltitude;
    public TextView tachoMinimumAltitude;
    public TextView tachoMaximumAltitude;
    public TextView tachoCurrentSpeed;
    public TextView tachoMaxSpeed;
    public TextView tachoAverageSpeed;
    public TextView tachoTotalAverageSpeed;
    public TextView tachoMinutesPerMeter;
    public TextView tachoAverageMinutesPerMeter;
    public TextView tachoMetersPerMinute;
    public TextView tachoAverageMetersPerMinute;
    public TextView tachoTotalDistance;
    public TextView tachoTotalAscent;
    public TextView tachoTotalDescent;
    public TextView tachoClimbRate;
    public TextView tachoBearing;
    public TextView tachoAcceleration;
    public TextView tachoRecordedTime;
    public TextView tachoMovedTime;
    public TextView tachoPausedTime;
    public TextView signalAccuracy;
    public TextView signalStrength;
    public TextView locationGeo;
    public TextView locationDec;
    public TextView locationUtm;
    public TextView isLowSpeedText;

    /**
     * Binding is asynchronous: trackRecorderService stays null after bindService until
     * onServiceConnected runs. onServiceDisconnected reports a lost connection while the binding
     * itself remains, so it clears the service but leaves isBound for unbindTrackRecorder.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The IBinder is cast to the service's LocalBinder, so this connection expects a
            // binder returned by TrackRecorderService.
            TrackRecorderFragment.this.trackRecorderService = ((TrackRecorderService.LocalBinder) service).getService();

            trackRecorderService.addListener(TrackRecorderFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (trackRecorderService != null) {
                trackRecorderService.removeListener(TrackRecorderFragment.this);
            }
            trackRecorderService = null;
        }
    };

    /*
     * ui feedback
     */

    private void onStartClicked(View v) {
        // Start goes through clearTrack, which calls the service's start with a null argument.
        clearTrack();
    }

    private void onPauseClicked(View v) {
        pauseRecording();
    }

    private void onStopClicked(View v) {
        stopRecording();
    }

    /*
     * operations
     */

    private void pauseRecording() {
        // The null check turns taps before the connection arrives, or after it is lost, into
        // no-ops.
        if (trackRecorderService != null) {
            trackRecorderService.pause();
        }
    }

    private void stopRecording() {
        if (trackRecorderService != null) {
            trackRecorderService.stop();
        }
    }

    /**
     * bind to the track recorder service
     */
    public final void bindTrackRecorder() {
        // Without an activity nothing is started or bound, and isBound keeps its previous value.
        if (getActivity() == null) {
            return;
        }

        Intent serviceIntent = new Intent(getActivity(), TrackRecorderService.class);
        // Starting the service before binding keeps it running after unbindService, as Android
        // does for started services, until stopService is called. This lets a recording continue
        // after the fragment stops.
        getActivity().startService(serviceIntent);

        // true only when the bind request was accepted; the service reference arrives later
        // through serviceConnection.
        isBound = getActivity().bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * unbind from the track recorder service and stop it if no longer needed
     */
    public final void unbindTrackRecorder() {
        // If the connection never completed, only the binding is released; then the service
        // stays started.
        if (getActivity() != null) {

            if (trackRecorderService != null) {
                trackRecorderService.removeListener(this);

                // Stops the service only when it is not recording, so an active recording keeps
                // running in the started service after this fragment stops.
                if (!trackRecorderService.isRecording()) {
                    Intent serviceIntent = new Intent(getActivity(), TrackRecorderService.class);
                    getActivity().stopService(serviceIntent);
                }
            }

            // Android throws IllegalArgumentException when unbinding a connection that is not
            // bound; the flag and its reset make a second call skip the unbind.
            if (isBound) {
                getActivity().unbindService(serviceConnection);
                isBound = false;
            }

            // Cleared so that button actions and clearTrack become no-ops until the next bind.
            trackRecorderService = null;
        }
    }

    /**
     * Passes null to the service's start; a tap before the connection arrives does nothing.
     */
    public final void clearTrack() {
        if (trackRecorderService != null) {
            trackRecorderService.start(null);
        }
    }

    /*
     * lifecycle
     */

    @Override
    public void onStart() {
        // Binding runs from onStart to onStop, so this fragment listens to the service only while
        // it is started.
        super.onStart();
        bindTrackRecorder();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindTrackRecorder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder layout = LayoutHolder.inflate(R.layout.fragment_data_collector_module, inflater, container);

        setupToolbar(layout.<Toolbar>findView(R.id.toolbar));

        Button startButton = layout.findView(R.id.start_button);
        startButton.setOnClickListener(v -> onStartClicked(v));

        Button pauseButton = layout.findView(R.id.pause_button);
        pauseButton.setOnClickListener(v -> onPauseClicked(v));

        Button stopButton = layout.findView(R.id.stop_button);
        stopButton.setOnClickListener(v -> onStopClicked(v));

        isRecordingText = layout.findView(R.id.is_recording);
        tachoAltitude = layout.findView(R.id.tacho_altitude);
        tachoMinimumAltitude = layout.findView(R.id.tacho_minimum_altitude);
        tachoMaximumAltitude = layout.findView(R.id.tacho_maximum_altitude);
        tachoCurrentSpeed = layout.findView(R.id.tacho_current_speed);
        tachoTotalDistance = layout.findView(R.id.tacho_total_distance);
        tachoTotalAscent = layout.findView(R.id.tacho_total_ascent);
        tachoTotalDescent = layout.findView(R.id.tacho_total_descent);

        tachoMaxSpeed = layout.findView(R.id.tacho_max_speed);
        tachoAverageSpeed = layout.findView(R.id.tacho_average_speed);
        tachoTotalAverageSpeed = layout.findView(R.id.tacho_total_average_speed);

        tachoMinutesPerMeter = layout.findView(R.id.tacho_minutes_per_meter);
        tachoAverageMinutesPerMeter = layout.findView(R.id.tacho_average_minutes_per_meter);
        tachoMetersPerMinute = layout.findView(R.id.tacho_meters_per_minute);
        tachoAverageMetersPerMinute = layout.findView(R.id.tacho_average_meters_per_minute);

        tachoClimbRate = layout.findView(R.id.tacho_climb_rate);
        tachoBearing = layout.findView(R.id.tacho_bearing);
        tachoAcceleration = layout.findView(R.id.tacho_acceleration);

        tachoRecordedTime = layout.findView(R.id.tacho_recorded_time);
        tachoMovedTime = layout.findView(R.id.tacho_moved_time);
        tachoPausedTime = layout.findView(R.id.tacho_paused_time);

        signalAccuracy = layout.findView(R.id.signal_accuracy);
        signalStrength = layout.findView(R.id.signal_strength);

        locationGeo = layout.findView(R.id.location_geo);
        locationDec = layout.findView(R.id.location_dec);
        locationUtm = layout.findView(R.id.location_utm);

        isLowSpeedText = layout.findView(R.id.is_low_speed);

        // final view
        View view = layout.getView();
        markInsetsDirty(view);

        return view;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onDataUpdated(DataCollectorBundle dataCollectorBundle) {

        // Values are shown as raw String.valueOf output, with no units or rounding.
        tachoTotalAscent.setText(String.valueOf(dataCollectorBundle.getTotalAscent()));
        tachoTotalDescent.setText(String.valueOf(dataCollectorBundle.getTotalDescent()));
        tachoTotalDistance.setText(String.valueOf(dataCollectorBundle.getTotalDistance()));
        tachoMinimumAltitude.setText(String.valueOf(dataCollectorBundle.getMinAltitude()));
        tachoMaximumAltitude.setText(String.valueOf(dataCollectorBundle.getMaxAltitude()));
        tachoAltitude.setText(String.valueOf(dataCollectorBundle.getCurrentAltitude()));

        tachoCurrentSpeed.setText(String.valueOf(dataCollectorBundle.getCurrentSpeed()));
        tachoMaxSpeed.setText(String.valueOf(dataCollectorBundle.getMaxSpeed()));
        tachoAverageSpeed.setText(String.valueOf(dataCollectorBundle.getAverageSpeed()));
        tachoTotalAverageSpeed.setText(String.valueOf(dataCollectorBundle.getTotalAverageSpeed()));

        tachoMinutesPerMeter.setText(String.valueOf(dataCollectorBundle.getMinutesPerMeter()));
        tachoAverageMinutesPerMeter.setText(String.valueOf(dataCollectorBundle.getAverageMinutesPerMeter()));
        tachoMetersPerMinute.setText(String.valueOf(dataCollectorBundle.getMetersPerMinute()));
        tachoAverageMetersPerMinute.setText(String.valueOf(dataCollectorBundle.getAverageMetersPerMinute()));

        tachoClimbRate.setText(String.valueOf(dataCollectorBundle.getClimbRate()));
        tachoBearing.setText(String.valueOf(dataCollectorBundle.getBearing()));
        tachoAcceleration.setText(String.valueOf(dataCollectorBundle.getAcceleration()));

        // Milliseconds are divided by 1000f and formatted to two decimals: 90500 ms becomes
        // "90.50". String.format without a Locale uses the device default, so the decimal
        // separator can differ.
        tachoRecordedTime.setText(String.format("%.2f", dataCollectorBundle.getTrackedMilliseconds() / 1000f));
        tachoMovedTime.setText(String.format("%.2f", dataCollectorBundle.getMovedMilliseconds() / 1000f));
        tachoPausedTime.setText(String.format("%.2f", dataCollectorBundle.getPausedMilliseconds() / 1000f));

        signalAccuracy.setText(String.valueOf(dataCollectorBundle.getGpsAccuracy()));
        signalStrength.setText(String.valueOf(dataCollectorBundle.getGpsSignalStrength()));

        // A new formatter is created for each update and loaded with the current latitude and
        // longitude. Its coordinate format is then switched three times to render the geographic,
        // decimal and UTM texts.
        CoordinateFormatter coordinateFormatter = FormatterFactory.create(requireContext())
                .createCoordinateFormatter()
                .setCoordinates(dataCollectorBundle.getLatitude(), dataCollectorBundle.getLongitude());

        locationGeo.setText(coordinateFormatter.setCoordinateFormat(CoordinateSystem.GEOGRAPHIC).formatDefault());
        locationDec.setText(coordinateFormatter.setCoordinateFormat(CoordinateSystem.DECIMAL).formatDefault());
        locationUtm.setText(coordinateFormatter.setCoordinateFormat(CoordinateSystem.UTM).formatDefault());

        isLowSpeedText.setText(String.valueOf(dataCollectorBundle.isLowSpeed()));
    }

    @Override
    public void onStateChanged(TrackRecorderStates.RecordingState old, TrackRecorderStates.RecordingState newState) {
        // Shows the service's current state from getState() rather than the newState parameter.
        isRecordingText.setText(trackRecorderService.getState().name());
    }

    /**
     * The GPS signal and location list callbacks are empty; signal values reach the screen only
     * through onDataUpdated.
     */
    @Override
    public void onGPSSignalStateChanged(boolean isGPSEnabled, boolean hasFix) {
    }

    @Override
    public void onTrackingThresholdCrossed(boolean isLowSpeed) {
        // Each threshold crossing shows a short toast with the new low-speed flag.
        Toast.makeText(getContext(), "onTrackingThresholdCrossed, isLowSpeed:" + isLowSpeed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLocationsUpdated(List<? extends Location> locations) {
    }

}
