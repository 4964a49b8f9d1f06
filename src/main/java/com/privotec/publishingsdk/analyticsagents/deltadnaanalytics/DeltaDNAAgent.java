/*
 * Sends a game's analytics events to the DeltaDNA SDK and decides, once per install, whether this
 * user reports at all. The constructor picks one of three starting states: buffering events until
 * the remote configuration arrives, configuring at once, or staying idle. configure() and
 * onConfigurationFetched() then start or stop the SDK. The enabled flag, store mode, the buffered
 * and timed event maps, the persisted key and a persisted lock are shared by every logging method.
 * Timed events are held with a start time until endTimedEvent or onStop sends them as ordinary
 * events.
 */
package com.privotec.publishingsdk.analyticsagents.deltadnaanalytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.EventBuilder;
import com.deltadna.android.sdk.helpers.ClientInfo;
import com.deltadna.android.sdk.helpers.NotStartedException;
import com.deltadna.android.sdk.net.DDNANetReq;
import com.deltadna.android.sdk.net.DDNANetReqCb;
import com.privotec.publishingsdk.core.Analytics;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocalStorage;
import com.privotec.publishingsdk.services.AnalyticsAgents;
import com.privotec.publishingsdk.services.AnalyticsDelegate;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class DeltaDNAAgent implements
	AnalyticsAgents
{
    /**
     * Supplies the activity used for SharedPreferences, LocalStorage and SDK init, and the app
     * version added to every logged event.
     */
    protected PublishingSDKAppInfo mAppInfo;
	protected ConfigurationFetcherHelper mConfigurationFetcher;
	
	protected String mCollectHostname;
	protected String mEngageHostname;
	protected String mEnvironmentKey;
	protected String mSdkVersion;
	
	/**
	 * Holds the start time of a timed event as a string of epoch milliseconds, read back and
	 * removed by endTimedEvent.
	 */
	protected final String TT_ANALYTICS_START_TIME = "ttAnalyticsStartTime";
	protected final String ENVIRONMENT_KEY = "key";
	protected final String COLLECT_HOSTNAME = "collectUrl";
	protected final String ENGAGE_HOSTNAME = "engageUrl";
	/**
	 * Also used as the SharedPreferences key under which the environment key of a user who won the
	 * lottery is persisted.
	 */
	protected final String USER_ENABLE_PERCENTAGE = "activateUsers";
	protected final String FLUSH_RATE = "flushRate";
	
	/**
	 * Indexed by the ordinals of AT_GAME and AT_PSDK; both start false and are only read or
	 * replaced through the accessors.
	 */
	protected boolean[] mAnalyticsServices;
	
	/**
	 * Open timed events by name; a second start with the same name replaces the first entry and
	 * its start time.
	 */
	protected Map<String, JSONObject> mTimedEvents;
	/**
	 * Plain events buffered in store mode, keyed by name, so a later event with the same name
	 * replaces the earlier one before the flush in configure.
	 */
	protected Map<String, JSONObject> mStoredEvents;
	
	protected boolean mFirstSessionAfterInstall = false;
	/**
	 * True only between a first-install construction and the next configuration, while events are
	 * buffered instead of sent.
	 */
	protected boolean mStoreEventsMode = false;
	protected boolean mEnabled = false;

	protected AnalyticsDelegate mDelegate;

	protected final static String TAG = DeltaDNAAgent.class.getSimpleName();
    
    /**
     * LocalStorage flag set by onConfigurationFetched when the keys change; once set, every later
     * configure call only logs and returns.
     */
    protected final String LOCK = "ddnaLock";
	
	private int mInterval;

	/**
	 * Initialises the SDK singleton first so later stopSDK and startSDK calls in configure have a
	 * context to work with.
	 */
	public DeltaDNAAgent(PublishingSDKAppInfo appInfo, Map<String, Object> configurationProperties,final AnalyticsDelegate delegate)
    {
    	mAppInfo = appInfo;
		getDDNAInstance().init(mAppInfo.getActivity());
		getDDNAInstance().setClientVersion(mAppInfo.getAppVer());
		mConfigurationFetcher = new ConfigurationFetcherHelper(configurationProperties, null, null);
		
		mAnalyticsServices = new boolean[2];
		mAnalyticsServices[Analytics.AnalyticsType.AT_GAME.ordinal()] = false;
		mAnalyticsServices[Analytics.AnalyticsType.AT_PSDK.ordinal()] = false;
		
		mTimedEvents = new HashMap<String, JSONObject>();
		mStoredEvents = new HashMap<String, JSONObject>();
		mDelegate = delegate;
		
		String persistentKey = getKeyFromPersistency();
		
		// Counts as a first session only if configuration says so and no environment key was ever
		// persisted by a won lottery.
		mFirstSessionAfterInstall = mConfigurationFetcher.getBool("isFirstSessionAfterInstall", false) && persistentKey == null;
		
		mEnvironmentKey = mConfigurationFetcher.getString(ENVIRONMENT_KEY);
		mEngageHostname = mConfigurationFetcher.getString(ENGAGE_HOSTNAME);
		mCollectHostname = mConfigurationFetcher.getString(COLLECT_HOSTNAME);
		mInterval = mConfigurationFetcher.getInt(FLUSH_RATE, 30);
		mSdkVersion = mConfigurationFetcher.getString("gamePlatformVersion");
        
		// With first install and no persisted key, events are buffered until
		// onConfigurationFetched; with a persisted key equal to the configured one, the user
		// already won, so the SDK starts now; otherwise the agent stays disabled and not storing
		// until the configuration is fetched.
		if(mFirstSessionAfterInstall && persistentKey == null)
		{
			mStoreEventsMode = true;
		}
		else if(mEnvironmentKey != null && persistentKey != null && 
				mEnvironmentKey.compareTo(persistentKey) == 0)
		{
			configure();
		}
    }
    
    /**
     * Reads the current configuration and starts the SDK only for users who win or already won the
     * lottery for the current environment key; a flush rate defaults to 30 and the enable
     * percentage to 100.
     */
    public void configure()
    {
    	LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
    	if(localStorage.getBoolean(LOCK, false) == true)
		{
			Log.v(TAG, "user is locked out of delta dna reporting. this happens when configuration changes.");
		}
		else
    	{
    		//regardless of old key, always reset the sdk.
    		try 
    		{
    			// Stopping first lets a restart pick up new keys; NotStartedException only means
    			// there was nothing to stop.
    			getDDNAInstance().stopSDK();
    		}
    		catch(NotStartedException e)
    		{
    			//happens when not started. no problem
    		}

    		mEnvironmentKey = mConfigurationFetcher.getString(ENVIRONMENT_KEY);
    		mCollectHostname = mConfigurationFetcher.getString(COLLECT_HOSTNAME);
    		mEngageHostname = mConfigurationFetcher.getString(ENGAGE_HOSTNAME);
    		mInterval = mConfigurationFetcher.getInt(FLUSH_RATE, 30);

    		// Requires all three values non-null and non-empty; any blank one leaves the agent
    		// disabled with no lottery.
    		mEnabled = mEnvironmentKey != null && !mEnvironmentKey.isEmpty() && 
    				mCollectHostname != null && !mCollectHostname.isEmpty() && 
    				mEngageHostname != null && !mEngageHostname.isEmpty();

    		int newUserEnablePercentage = mConfigurationFetcher.getInt(USER_ENABLE_PERCENTAGE, 100);

    		boolean lotteryWon = false;
    		if(mFirstSessionAfterInstall == true && mEnabled == true)
    		{
    			//perform lottery.
    			Log.v(TAG, "Performing lottery - percentage is set to " + newUserEnablePercentage);
    			Random rand = new Random();
    			// nextInt(100) + 1 gives a value from 1 to 100, so a percentage of 100 or more always
    			// wins and 0 or less never wins.
    			int val = rand.nextInt(100) + 1;
    			if(val <= newUserEnablePercentage)
    			{
    				//lottery won.persist key.
    				logKeyToPersistency(mEnvironmentKey);
    				lotteryWon = true;
    				Log.v(TAG, "lottery won");
    			}
    		}
    		else if(mFirstSessionAfterInstall == false)
    		{
    			Log.v(TAG, "Not performing lottery since this is not first install.");
    		}
    		else
    		{
    			Log.v(TAG, "Not performing lottery since we are missing keys.");
    		}
    		// Cleared here so a second configure call, such as one from onConfigurationFetched,
    		// never repeats the lottery and checks the persisted key instead.
    		mFirstSessionAfterInstall = false;

    		// A user who did not win now is still enabled only if a key persisted by an earlier
    		// win equals the current one, e.g. persisted "k1" and configured "k2" disables
    		// reporting.
    		if(lotteryWon == false && mEnabled == true)
    		{
    			String persistentKey = getKeyFromPersistency();

    			if(persistentKey == null || persistentKey.compareTo(mEnvironmentKey) != 0)
    			{
    				//persistent is not first time, and keys changed.
    				Log.v(TAG, "Disabling Delta DNA since the key was changed");
    				mEnabled = false;
    			}
    		}


    		if(mEnabled == true)
    		{
    			Log.v(TAG, "Initializing Delta DNA SDK");
    			// The upload interval must be set before startSDK so the started SDK uses the
    			// configured flush rate.
    			getDDNAInstance().settings().setBackgroundEventUploadRepeatRateSeconds(mInterval);
    			getDDNAInstance().startSDK(mEnvironmentKey, mCollectHostname, mEngageHostname, null);
    			//leave store mode first so the stored events are actually sent
    			mStoreEventsMode = false;
    			// Buffered events are replayed through logEvent, which now takes the send path
    			// because mEnabled is true and store mode is off; timed events stay in
    			// mTimedEvents.
    			if(mStoredEvents.isEmpty() == false)
    			{
    				Iterator<String> storedEventsIter = mStoredEvents.keySet().iterator();
    				while(storedEventsIter.hasNext())
    				{
    					String eventName = storedEventsIter.next();
    					logEvent(eventName, mStoredEvents.get(eventName),false);
    				}
    			}
    			// Cleared in the enabled case only, so a disabled configure keeps the buffer,
    			// though logEvent stops adding to it once store mode is off.
    			mStoredEvents.clear();
    		}
    	}
    }
    
    /**
     * Returns the environment key saved by logKeyToPersistency, or null if this install never won
     * the lottery.
     */
    private String getKeyFromPersistency()
    {
    	SharedPreferences mySharedPreferences = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
    	
		String value = mySharedPreferences.getString(USER_ENABLE_PERCENTAGE, null);
		
		return value;
    }
    
    private void logKeyToPersistency(final String key)
    {
    	SharedPreferences mySharedPreferences = mAppInfo.getActivity().getSharedPreferences("psdkDeltaDna", Context.MODE_PRIVATE);
    	SharedPreferences.Editor mySharedPreferencesEditor = mySharedPreferences.edit();
    	mySharedPreferencesEditor.putString(USER_ENABLE_PERCENTAGE, key);
    	// commit writes synchronously, so the key is stored before configure goes on to start the
    	// SDK.
    	mySharedPreferencesEditor.commit();
    }
    
	@Override
	public void syncSendRecords() 
	{
		
	}

	/**
	 * Returns true when the event was sent, stored or held as timed; false when the agent is
	 * neither enabled nor in store mode, or the SDK is not started. Parameters are modified in place.
	 */
	@Override
	public boolean logEvent(final String eventName, JSONObject parameters, final boolean isTimedEvent) 
	{
		// Requires a non-null parameters object, since validateParams iterates it; the object is
		// changed in place and may be stored by reference.
		boolean eventSent = false;
		if(mEnabled==true || mStoreEventsMode)
		{
			
			validateParams(eventName, parameters);
			
			String gldVersion = "";
			if(ServiceManager.instance().getRuntimeConfig()!=null && ServiceManager.instance().getRuntimeConfig().getGldVersion()!=null)
			{
				gldVersion = ServiceManager.instance().getRuntimeConfig().getGldVersion();
			}
			
			try 
			{
				// Every event gets these version fields; gldVersion is an empty string when the
				// runtime config or its value is null.
				parameters.put("gldVersion", gldVersion);
				parameters.put("psdkVersion", "3.4.99");
				parameters.put("ttsdkVersion", mSdkVersion);
				if(mAppInfo!=null && mAppInfo.getAppVer()!=null)
				{
					parameters.put("appVersion", mAppInfo.getAppVer());
				}
			} 
			catch (JSONException e) 
			{
				//not breaking on this exception
			} 
			
			// In store mode nothing reaches the SDK: timed events get a start time and plain
			// events wait in mStoredEvents for configure.
			if(mStoreEventsMode)
			{
				if(isTimedEvent)
				{
					try 
					{
						parameters.put(TT_ANALYTICS_START_TIME, String.valueOf(Calendar.getInstance().getTimeInMillis()));
					} 
					catch (JSONException e) 
					{
						//no problem adding a dummy start time
					}
					mTimedEvents.put(eventName, parameters);
				}
				else
				{
					mStoredEvents.put(eventName, parameters);
				}
				eventSent = true;
			}
			else
			{
				if(isTimedEvent)
				{
					try 
					{
						parameters.put(TT_ANALYTICS_START_TIME, String.valueOf(Calendar.getInstance().getTimeInMillis()));
					} 
					catch (JSONException e) 
					{
						//no problem adding a dummy start time
					}
					// A timed event is only held, not sent; the returned true means it is held
					// until endTimedEvent or onStop.
					mTimedEvents.put(eventName, parameters);
					eventSent = true;
				}
				else
				{
					try 
					{
						// recordEvent throws NotStartedException when the SDK is not running, e.g.
						// enabled but startSDK not yet reached, and the method then returns false.
						getDDNAInstance().recordEvent(eventName, parameters);
						eventSent = true;
					}
					catch(NotStartedException e)
					{
						Log.e(TAG, "tried to send event "+ eventName + " but DeltaDNA is not initiated. Will not send event." + " Exception - " + e.getMessage());
					}
				}
			}
		}
		
		return eventSent;
	}

	/**
	 * Same as logEvent with isTimedEvent false, so it follows the store-mode and enabled rules of
	 * logEvent.
	 */
	public boolean logComplexEvent(String eventName, JSONObject parameters) 
	{
		return logEvent(eventName, parameters, false);
	}

	/**
	 * Returns false if the agent is neither enabled nor in store mode, the event was never started
	 * or a JSON error occurs. The timed entry leaves the map, so onStop does not send it again.
	 */
	@SuppressLint("DefaultLocale") @Override
	public boolean endTimedEvent(String eventName, JSONObject parameters) 
	{
		boolean eventSent = false;
		
		if(mEnabled==true || mStoreEventsMode)
		{
			if(mTimedEvents.containsKey(eventName))
			{
				try 
				{
					JSONObject timedEventJSON = mTimedEvents.remove(eventName);
					// getLong accepts the numeric string stored by logEvent; the field is then
					// removed so it is not sent with the event.
					long initialEventTime = timedEventJSON.getLong(TT_ANALYTICS_START_TIME);
					timedEventJSON.remove(TT_ANALYTICS_START_TIME);
					long endEventTime = Calendar.getInstance().getTimeInMillis();
					// Example: a start at 1000 ms and an end at 3500 ms give 2500 ms, scaled by
					// 0.001 to 2.5 and formatted as "2.500"; Locale.US keeps the dot as decimal
					// separator.
					long diffTime = endEventTime - initialEventTime;
					
					float diffTimeInSeconds = (float)diffTime;
					diffTimeInSeconds*=0.001F;
					
					String diff = String.format(Locale.US, "%.3f", diffTimeInSeconds);
					
					timedEventJSON.put("eventDuration", diff);
					
					// Both totals are divided by 60000 as floats, e.g. 90000 becomes "1.5".
					timedEventJSON.put("totalGameDuration", String.valueOf(ServiceManager.instance().getPsdkTimeManager().getTotalGameTime()/(float)60000));
					timedEventJSON.put("gameDuration", String.valueOf(ServiceManager.instance().getPsdkTimeManager().getTotalSessionTime()/(float)60000));
					
					// Parameters given at the end overwrite same-named values from the start,
					// including the version fields.
					Iterator<String> valueIter = parameters.keys();
					while(valueIter.hasNext())
					{
						String key = valueIter.next();
						Object value = parameters.get(key);
						timedEventJSON.put(key, value);
					}
					
					// Sent as a plain event, so in store mode the finished event moves into
					// mStoredEvents; eventSent is true even if logEvent failed.
					logEvent(eventName, timedEventJSON, false);
					eventSent = true;
					
				}
				catch (JSONException e)
				{
					//shouldn't break here.
					Log.e(TAG, "internal error in endTimedEvent. Exception - ");
					e.printStackTrace();
				}
			}
			else
			{
				Log.w(TAG, "endTimedEvent for event - " + eventName + " could not be executed - will not log event.");
			}
		}
		
		return eventSent;
	}

	/**
	 * Swaps in the fetched configuration and either locks reporting out or runs configure.
	 */
	@Override
	public void onConfigurationFetched(Map<String, Object> configurationProperties)
	{
		String oldEnvironmentKey = mEnvironmentKey;
		String oldCollectHostname = mCollectHostname;
		String oldEngageHostname = mEngageHostname;
		
		mConfigurationFetcher = new ConfigurationFetcherHelper(configurationProperties, null, null);
		// The remote configuration has arrived, so store mode ends whether or not the agent starts.
		mStoreEventsMode = false;
		
		mEnvironmentKey = mConfigurationFetcher.getString(ENVIRONMENT_KEY);
		mCollectHostname = mConfigurationFetcher.getString(COLLECT_HOSTNAME);
		mEngageHostname = mConfigurationFetcher.getString(ENGAGE_HOSTNAME);
		
		// A key counts as missing only when null; empty strings are compared like any other value.
		boolean oldKeysAreMissing = oldEnvironmentKey == null || oldCollectHostname == null || oldEngageHostname == null;
		boolean newKeysAreMissing = mEnvironmentKey == null || mCollectHostname == null || mEngageHostname == null;
		
		boolean firstTimeObtainingKeys = oldKeysAreMissing && !newKeysAreMissing;
		
		boolean keysHaveBeenChanged = !oldKeysAreMissing && !newKeysAreMissing && 
				(!mEnvironmentKey.equals(oldEnvironmentKey) || !mCollectHostname.equals(oldCollectHostname) || !mEngageHostname.equals(oldEngageHostname));
		
		// keysHaveBeenChanged needs all old keys present, so only a change between two complete
		// key sets, e.g. environment key "a" to "b", stops the SDK and sets the persistent lock;
		// first-time keys and unchanged keys go to configure.
		if(!firstTimeObtainingKeys && keysHaveBeenChanged)
		{
			try
			{
				getDDNAInstance().stopSDK();
			}
	    	catch(NotStartedException e)
	    	{
	    		//happens when not started. no problem here
	    	}
			
			//disable for this session.
			mEnabled = false;
			
			LocalStorage localStorage = new LocalStorage(mAppInfo.getActivity());
			localStorage.setBoolean(LOCK, true);
		}
		else
		{
			// Runs the lottery on a first install, or the persisted-key check otherwise, with the
			// new configuration.
			configure();
		}
	}

	@Override
	public void onPaused()
	{
		
	}

	/**
	 * Records gameEnded, then sends each still-open timed event as a plain event with its
	 * start-time field and no duration.
	 */
	@Override
	public void onStop() 
	{
		try 
		{
			getDDNAInstance().recordEvent("gameEnded");
		} 
		catch (NotStartedException e) 
		{
			Log.e(TAG, "Failed sending event gameEnded. Exception - " + e.getMessage());
		}   
		
		Log.v(TAG, "onPaused called - will now send all timed event which were not closed off with endTimedEvent function and send them as is.");
		// logEvent with isTimedEvent false never touches mTimedEvents, so iterating it here is not
		// disturbed; clearing afterwards stops a second onStop resending them.
		for(Map.Entry<String, JSONObject> timedEvent : mTimedEvents.entrySet())
		{
			logEvent(timedEvent.getKey(), timedEvent.getValue(), false);
		}
		mTimedEvents.clear();
	}



	@Override
	public void onStart() {
		
	}
        
        /**
         * Tracks whether the first enabled resume has been seen; that resume is skipped and later
         * ones send gameStarted.
         */
        protected boolean mFirstTime = true;

    @Override
    public void onResume(AppLifeCycleResumeState resumeState)
    {
		// A first resume while the agent still waits for its configuration counts as the first.
		mFirstTime = mFirstTime && mEnabled;
		if(mEnabled==true)
		{
		     if(mFirstTime)
		     {
		    	 mFirstTime = false;
		     }
		     else
		     {
			    // A new DDNA session is opened only for new-session or app-restart resumes; plain
			    // resumes keep the current session but still send gameStarted.
			    if((resumeState == AppLifeCycleResumeState.ALCRS_NEW_SESSION || resumeState == AppLifeCycleResumeState.ALCRS_RESTART_APP) && DDNA.inst().started())
			    {
			            getDDNAInstance().newSession();
			    }
			    if(DDNA.inst().started()) 
		        {
			    	sendGameStartedEvent();
		        }
		     }
		}
    }

    /**
	 * Sends "gameStarted" event, including tracking parameters.
	 * Does nothing unless the agent is enabled and the SDK is started.
	 */
	private void sendGameStartedEvent() 
	{
		if(mEnabled && DDNA.inst().started())
		{	
		    Log.d("DeltaDNA", "Sending 'gameStarted' event");
		    	
		    // Built each time so the client version, registration id and locale are current when
		    // the event is sent.
		    final EventBuilder starting = new EventBuilder()
		    .addParam("clientVersion", DDNA.inst().clientVersion())
		    .addParam("androidRegistrationID", DDNA.inst().androidRegistrationID())
		    .addParam("userLocale", ClientInfo.locale());
		    
		    try 
		    {
		        getDDNAInstance().recordEvent("gameStarted", starting);
		    } 
		    catch (NotStartedException e) 
		    {
		        Log.e(TAG, "Failed sending event gameStarted. Exception - " + e.getMessage());
		    }            
		}
	}

	/**
	 * Returns the array itself, so callers that change it change the agent's flags.
	 */
	@Override
	public boolean[] getAnalyticsServices() 
	{
		return mAnalyticsServices;
	}

	@Override
	public void setAnalyticsServices(boolean[] analyticsServices) 
	{
		mAnalyticsServices = analyticsServices;
	}

	/**
	 * Always null; this agent has no such key.
	 */
	@Override
	public String getFlurryAPIKey() 
	{
		return null;
	}

	/**
	 * Returns null until the SDK is started, since the user id comes from the running SDK.
	 */
	@Override
	public String getCustomerUserId()
	{
            if(getDDNAInstance().started()){
                return getDDNAInstance().userID();
            }else{
                return null;
            }
	}

	@Override
	public void startNewSession() 
	{
		
	}

	/**
	 * Every SDK call here goes through this method except the DDNA.inst() checks in onResume and
	 * sendGameStartedEvent.
	 */
	protected DDNA getDDNAInstance()
	{
		return DDNA.inst();
	}

	@Override
	public boolean isFlurrySessionActive() {
		return false;
	}

	/**
	 * Returns true when the request was handed to the SDK, not when it finished; the result
	 * arrives later through the delegate.
	 */
	@Override
	public boolean requestEngagement(final String decisionPoint, JSONObject parameters) 
	{	
		boolean engagementRequested = false;
		
		if(mEnabled==true)
		{
			try 
			{
				getDDNAInstance().requestEngagement(decisionPoint, parameters, new DDNANetReqCb()
				{
					@Override
					public void progress(DDNANetReq request) 
					{
						
					}
					
					@Override
					public void failed(DDNANetReq request) 
					{
						// A failed request reports a null result, so the delegate must accept null
						// for the decision point.
						mDelegate.onRequestEngagementComplete(decisionPoint, null);
					}
					
					@Override
					public void done(DDNANetReq request) 
					{
						mDelegate.onRequestEngagementComplete(decisionPoint, request.jsonObject());
					}
				});
				engagementRequested = true;
			}
			catch(NotStartedException e)
			{
				Log.e(TAG, "failed to send requestEngagment. Exception -" + e.toString());
			}
		}
		
		return engagementRequested;
	}
	
	/**
	 * Sent only when enabled; in store mode or before configuration the attribution data is
	 * dropped, not buffered.
	 */
	@Override
	public void reportAttributionEvent(Map<String, String> installData) 
	{
		if(mEnabled)
		{
			// Boolean.valueOf is true only for the text "true" in any case; a missing value gives
			// false.
			Boolean isFb = Boolean.valueOf(installData.get("is_fb"));
			
			JSONObject eventParams;
			try 
			{
				eventParams = new JSONObject();
				//basic object
                eventParams.put("acquisitionChannel", (installData.get("media_source") != null && installData.get("media_source").length() > 0) ? installData.get("media_source").toUpperCase() : "ORGANIC");
                // The media source is uppercased for the channel and status fields but kept as
                // given for afAttrMediaSource; null or empty falls back to "ORGANIC".
                eventParams.put("afAttrStatus", (installData.get("af_status") != null && installData.get("af_status").length() > 0) ? installData.get("af_status").toUpperCase() : "ORGANIC");
                eventParams.put("afAttrMessage", (installData.get("af_message") != null) ? installData.get("af_message") : "");
                eventParams.put("afAttrMediaSource", (installData.get("media_source") != null && installData.get("media_source").length() > 0) ? installData.get("media_source") : "ORGANIC");
                // campaign_name wins over campaign; with neither the field is an empty string.
                eventParams.put("afAttrCampaign", (installData.get("campaign_name") != null) ? installData.get("campaign_name") : (installData.get("campaign") != null) ? installData.get("campaign") : "");
                eventParams.put("afAttrClickID", (installData.get("clickid") != null) ? installData.get("clickid") : "");
                eventParams.put("afAttrSiteID", (installData.get("af_siteid") != null) ? installData.get("af_siteid") : "");
                eventParams.put("afAttrSub1", (installData.get("af_sub1") != null) ? installData.get("af_sub1") : "");
                eventParams.put("afAttrSub2", (installData.get("af_sub2") != null) ? installData.get("af_sub2") : "");
                eventParams.put("afAttrSub3", (installData.get("af_sub3") != null) ? installData.get("af_sub3") : "");
                eventParams.put("afAttrSub4", (installData.get("af_sub4") != null) ? installData.get("af_sub4") : "");
                eventParams.put("afAttrSub5", (installData.get("af_sub5") != null) ? installData.get("af_sub5") : "");
                // Empty or missing times fall back to a fixed default timestamp string, so the
                // field is never blank.
                eventParams.put("afAttrClickTime", (installData.get("click_time") != null && installData.get("click_time").length() > 0) ? installData.get("click_time") : "1970-01-01 00:00:00.000");
                eventParams.put("afAttrInstallTime", (installData.get("install_time") != null && installData.get("install_time").length() > 0) ? installData.get("install_time") : "1970-01-01 00:00:00.000");
                eventParams.put("afAttrAgency", (installData.get("agency") != null) ? installData.get("agency") : "");
                eventParams.put("afAttrIsFacebook", isFb);
                // The ad group, ad set and ad fields are sent only when is_fb parsed as true.
                if(isFb)
                {
                	eventParams.put("afAttrAdgroupName", (installData.get("adgroup") != null) ? installData.get("adgroup") : "");
                	eventParams.put("afAttrAdgroupID", (installData.get("adgroup_id") != null) ? installData.get("adgroup_id") : "");
                	eventParams.put("afAttrCampaignID", (installData.get("campaign_id") != null) ? installData.get("campaign_id") : "");
                	eventParams.put("afAttrAdsetName", (installData.get("Adset") != null) ? installData.get("Adset") : "");
                	eventParams.put("afAttrAdsetID", (installData.get("adset_id") != null) ? installData.get("adset_id") : "");
                	eventParams.put("afAttrAdID", (installData.get("ad_id") != null) ? installData.get("ad_id") : "");
                }
                
                getDDNAInstance().recordEvent("appsFlyerAttribution",eventParams);
			} 
			catch (JSONException e) 
			{
				Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.getMessage());
			} 
			catch (NotStartedException e) 
			{
				Log.e(TAG, "failed to send attribution data to deltaDna. Exception - " + e.getMessage());
			}
		}
	}

	/**
	 * Only logs warnings and never changes or rejects the event; nested JSONObjects are checked
	 * recursively, JSON arrays are not.
	 */
	private void validateParams(final String eventName, final JSONObject parameters) 
	{
		// Example: "Level Up" and "LevelUp" both warn; a null or empty name, as in nested calls,
		// skips the name check.
		if(eventName!=null && !eventName.isEmpty() && (eventName.indexOf(' ')!=-1 || Character.isUpperCase(eventName.charAt(0))))
		{
			Log.w(TAG, "eventName - " + eventName + " either contains a space or starts with uppercase.");
		}
		
		Iterator<String> keys = parameters.keys();
		while(keys.hasNext())
		{
			try 
			{
				String key = keys.next();
				if(!key.isEmpty() && (key.indexOf(' ')!=-1 || Character.isUpperCase(key.charAt(0))))
				{
					Log.w(TAG, "key - " + key + ". value contains either space or starts with uppercase letter.");
				}
				Object valueObj = parameters.get(key);
				// Recursion passes a null name so only keys of the nested object are checked.
				if(valueObj!=null && valueObj instanceof JSONObject)
				{
					JSONObject value = (JSONObject)valueObj;
					validateParams(null, value);
				}
			} 
			catch (JSONException e) 
			{
				//element does not exist, should never happen.
				e.printStackTrace();
			}
		}
	}
}
