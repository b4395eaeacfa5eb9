/*
 * Answers location requests sent to this actor. A request records its sender, resets the search
 * state, registers for fixes and schedules a timeout. onLocationData then filters each fix by
 * accuracy and age until one qualifies or three are rejected, and replies with the best candidate
 * under the request's own action. Otherwise the sender gets MESSAGES_LOCATION_DETECTION_TIMEOUT
 * with no context. The reply-to pair marks a pending request: it is cleared just before each
 * reply, after which onLocationData and onLocationUpdateTimeout return early.
 */
package com.draradex.locationengine.lib.statemachine.feature;

import com.draradex.locationengine.lib.LocationEngineModuleContext;
import com.draradex.locationengine.lib.concurrent.ScheduledDurableThreadPool;
import com.draradex.locationengine.lib.data.LocationDataService;
import com.draradex.locationengine.lib.model.ModelLocationData;
import com.draradex.locationengine.lib.statemachine.StateMachineActor;
import com.draradex.logging.ConfigurableLevel;
import com.draradex.logging.LogUtils;

public class LocationDetection extends
        StateMachineActor<LocationEngineModuleContext> implements
        LocationDataService.OnLocationDataListener,
        LocationDataService.OnLocationUpdateTimeoutListener {

    /**
     * Actions are compared with ==, so senders must pass these constants or equal literals, which
     * are the same interned instance; a string built at run time fails.
     */
    public static final String MESSAGES_COARSE_LOCATION_DETECTION = "COARSE_LOCATION_DETECTION";
    public static final String MESSAGES_LOCATION_DETECTION = "LOCATION_DETECTION";
    public static final String MESSAGES_LOCATION_DETECTION_TIMEOUT = "LOCATION_DETECTION_TIMEOUT";

    static final String TAG = "LocationDetection";
    /**
     * Best fix of the current request, seeded with a placeholder whose accuracy and age are
     * maximal so that real fixes can replace it.
     */
    ModelLocationData mCurrentGpsLocation;

    /**
     * The search ends only when this equals 3: after three rejections, or forced by an accepted
     * fix or by the timeout runnable.
     */
    int mNumGpsSamples;
    /**
     * Reference fix from the request; only later-stamped fixes are considered.
     */
    ModelLocationData mPosition;
    Runnable mLocationDetectTimeoutRunnable;

    // Source of location fixes and update timeouts
    LocationDataService mLocationDataService;
    ScheduledDurableThreadPool mLocationDetectTimeoutThreadPool;

    public LocationDetection(LocationEngineModuleContext aModuleContext) {
        super(aModuleContext);
        mLocationDetectTimeoutThreadPool = aModuleContext
                .getThreadPoolFactory().createScheduledDurableThreadPool(
                        "locationDetectTimeoutThreadPool");

        // Define the Runnable to be run on timeout
        mLocationDetectTimeoutRunnable = new Runnable() {
            // Forcing the count to 3 and passing null makes onLocationData skip filtering and
            // decide on the best candidate kept so far.
            public void run() {
                stopLocationDataUpdates();
                mNumGpsSamples = 3;
                onLocationData(null);
            }
        };

        mLocationDataService = aModuleContext.getLocationDataService();
    }

    @Override
    protected final void onDestroy() {
        // Listeners are removed before the service reference is dropped, since
        // stopLocationDataUpdates cannot reach the service afterwards.
        if (mLocationDataService != null) {
            mLocationDataService.removeLocationDataUpdates(this);
            mLocationDataService.removeLocationUpdateTimeoutListener(this);
            mLocationDataService = null;
        }

        mCurrentGpsLocation = null;
        mPosition = null;
        mLocationDetectTimeoutRunnable = null;

        if (mLocationDetectTimeoutThreadPool != null) {
            mLocationDetectTimeoutThreadPool.destroy();
            mLocationDetectTimeoutThreadPool = null;
        }
    }

    public void onLocationData(ModelLocationData aLocation) {
        LogUtils.log(TAG, ConfigurableLevel.FINE,
                "onLocationData:" + mNumGpsSamples);

        // Cache a temporary reference to messaging-sensitive variables
        String p_ReplyToMessage = getReplyToMessage();
        ModelLocationData p_currentGpsLocation = mCurrentGpsLocation;
        StateMachineActor p_ReplyToSender = getReplyToSender();

        // A cleared reply-to pair means the request has already been answered, so late fixes are
        // ignored.
        if (p_ReplyToMessage == null || p_currentGpsLocation == null
                || p_ReplyToSender == null) {
            return;
        }

        // Any other action, such as the coarse one, gets the looser 1350 accuracy and 20000 age
        // limits.
        boolean isHighAccuracy = p_ReplyToMessage == MESSAGES_LOCATION_DETECTION;
        double threshold = isHighAccuracy ? 150 : 1350;
        double thresholdAge = isHighAccuracy ? 5000 : 20000;

        if (aLocation != null) {
            ModelLocationData position = mPosition;
            ModelLocationData currentGpsLocation = aLocation;

            // Without a reference position, any positive timestamp passes. With a reference at
            // 5000, a fix stamped 4900 gives -100 and is counted as rejected.
            long elapsedTime = currentGpsLocation.getTimestamp()
                    - (position != null ? position.getTimestamp() : 0);

            if (elapsedTime > 0) {
                double accuracy = currentGpsLocation.getAccuracy();
                long age = currentGpsLocation.getAge();

                // A fix within both limits ends the search in this same call by setting the count
                // straight to 3.
                if (accuracy <= threshold && age <= thresholdAge) {
                    mCurrentGpsLocation = currentGpsLocation;
                    mNumGpsSamples = 3;
                } else {
                    LogUtils.log(TAG, ConfigurableLevel.FINE,
                            "filtered gps location:accuracy="
                                    + accuracy
                                    + ",age="
                                    + age);

                    // A rejected fix replaces the candidate when it is no less accurate and
                    // strictly younger, so the search can still report the best poor fix.
                    if (accuracy <= p_currentGpsLocation.getAccuracy()
                            && age < p_currentGpsLocation.getAge()) {
                        mCurrentGpsLocation = currentGpsLocation;
                    }

                    mNumGpsSamples++;
                }
            } else {
                LogUtils.log(TAG, ConfigurableLevel.FINE,
                        "filtered gps location:elapsedTime=" + elapsedTime);
                mNumGpsSamples++;
            }
        }

        // Updates stop before the result is decided, so no new fixes are requested meanwhile.
        if (mNumGpsSamples == 3) {
            ModelLocationData currentGpsLocation = mCurrentGpsLocation;
            stopLocationDataUpdates();

            // A candidate with a non-positive timestamp is treated as no usable fix.
            if (currentGpsLocation.getTimestamp() > 0) {
                double accuracy = currentGpsLocation.getAccuracy();
                long age = currentGpsLocation.getAge();

                // Checked again because the candidate may be a fix kept despite failing the
                // limits.
                if (accuracy <= threshold && age <= thresholdAge) {
                    LogUtils.log(TAG, ConfigurableLevel.FINE, "currentGpsLocation="
                            + currentGpsLocation.getTimestamp()
                            + ", "
                            + currentGpsLocation.getProviderString()
                            + ", "
                            + currentGpsLocation.getLatitude()
                            + ", "
                            + currentGpsLocation.getLongitude()
                            + ", "
                            + currentGpsLocation.getAltitude()
                            + ", "
                            + currentGpsLocation.getSpeed()
                            + ", "
                            + currentGpsLocation.getBearing()
                            + ", "
                            + currentGpsLocation.getAccuracy()
                            + ", "
                            + currentGpsLocation.getAge());

                    // Clearing first ends the request, so later timeouts find no sender; the
                    // cached locals still carry the reply target and action.
                    setReplyTo(null, null);
                    reply(p_ReplyToSender, p_ReplyToMessage, currentGpsLocation);
                } else {
                    LogUtils.log(TAG, ConfigurableLevel.FINE,
                            "filtered best gps location:accuracy="
                                    + accuracy
                                    + ",age="
                                    + age);

                    onLocationUpdateTimeout();
                }
            } else {
                LogUtils.log(TAG, ConfigurableLevel.FINE,
                        "filtered outdated gps locations");

                onLocationUpdateTimeout();
            }
        }
    }

    @Override
    public void onLocationUpdateTimeout() {
        LogUtils.log(TAG, ConfigurableLevel.FINE, "onLocationUpdateTimeout");

        // Cache a temporary reference to a messaging-sensitive variable
        StateMachineActor p_ReplyToSender = getReplyToSender();

        if (p_ReplyToSender != null) {
            stopLocationDataUpdates();
            setReplyTo(null, null);
            reply(p_ReplyToSender, MESSAGES_LOCATION_DETECTION_TIMEOUT, null);
        }
    }

    @Override
    protected void onMessage(StateMachineActor aSender, String aAction,
            Object aContext) {

        // Other actions are ignored, as are requests after onDestroy has nulled the pool.
        if (aAction == MESSAGES_LOCATION_DETECTION
                || aAction == MESSAGES_COARSE_LOCATION_DETECTION) {

            // Cache a temporary reference to the thread pool
            ScheduledDurableThreadPool locationDetectTimeoutThreadPool = mLocationDetectTimeoutThreadPool;

            if (locationDetectTimeoutThreadPool != null) {
                // Cache the position whose timestamp older fixes are filtered against
                mPosition = (ModelLocationData) aContext;
                // The context must be a ModelLocationData or null, or the cast throws
                // ClassCastException.
                mNumGpsSamples = 0;
                mCurrentGpsLocation = new ModelLocationData();
                mCurrentGpsLocation.setAccuracy(Double.MAX_VALUE);
                mCurrentGpsLocation.setAge(Long.MAX_VALUE);

                // Set before updates start, otherwise an early fix would fail the null check in
                // onLocationData and be dropped.
                setReplyTo(aSender, aAction);

                // stopLocationDataUpdates suspends the pool at the end of every search, so it is
                // resumed here.
                locationDetectTimeoutThreadPool.resume();
                startLocationDataUpdates();
            }
        }
    }

    @Override
    protected void onReplyToMessage(StateMachineActor aReplyToSender,
            StateMachineActor aSender, String aAction, Object aContext) {

    }

    /**
     * Does nothing once onDestroy has cleared any of the three references; otherwise it schedules
     * a fresh timeout with a 180000 delay for this request.
     */
    void startLocationDataUpdates() {
        // Cache a temporary reference to the needed variables
        LocationDataService locationDataService = mLocationDataService;
        ScheduledDurableThreadPool locationDetectTimeoutThreadPool = mLocationDetectTimeoutThreadPool;
        Runnable locationDetectTimeoutRunnable = mLocationDetectTimeoutRunnable;

        // Register for location updates using the Location Data Service
        if (locationDataService != null
                && locationDetectTimeoutThreadPool != null
                && locationDetectTimeoutRunnable != null) {

            locationDataService.requestLocationDataUpdates(this);

            locationDataService.addLocationUpdateTimeoutListener(this);

            locationDetectTimeoutThreadPool.schedule(
                    locationDetectTimeoutRunnable,
                    180000L);
        }
    }

    /**
     * Can run twice in one search, once before deciding and again through onLocationUpdateTimeout.
     * It suspends the pool rather than destroying it so that the next request can resume it.
     */
    void stopLocationDataUpdates() {

        // Cache a temporary reference to the needed variables
        LocationDataService locationDataService = mLocationDataService;
        ScheduledDurableThreadPool locationDetectTimeoutThreadPool = mLocationDetectTimeoutThreadPool;

        // Unregister from location updates using the Location Data Service
        if (locationDataService != null
                && locationDetectTimeoutThreadPool != null) {
            locationDataService.removeLocationDataUpdates(this);

            locationDataService.removeLocationUpdateTimeoutListener(this);

            locationDetectTimeoutThreadPool.suspend();
        }
    }
}
