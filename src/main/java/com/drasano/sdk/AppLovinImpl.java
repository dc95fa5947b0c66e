/*
 * Connects the AppLovin SDK to the Advertising listener protocol. Placements of type "reward" use
 * an incentivized interstitial, and every other type uses a standard interstitial dialog. One
 * shared instance, created lazily by instance(), receives the SDK's load, display, playback and
 * reward callbacks and turns them into didLoad, onChangeState and onReward, which report to native
 * code. init must run before preload, show or isReadyForShow, because those methods use the
 * objects it creates.
 */
package com.drasano.sdk;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.drasano.ActivityEventDispatcher;
import com.drasano.Utility;

import java.util.Map;

import org.json.JSONObject;

public class AppLovinImpl 
	extends Advertising.Listener
	implements 
		AppLovinAdLoadListener,
		AppLovinAdDisplayListener
		,AppLovinAdVideoPlaybackListener
		,AppLovinAdRewardListener
{
	public static final String TAG = "AppLovinImpl";
	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_REWARD = "reward";
	static AppLovinIncentivizedInterstitial _incentivized;
	static AppLovinInterstitialAdDialog _dialog;
	static AppLovinImpl _inst;
	
	/**
	 * Creates the single instance on first use. Constructing it also registers it under "AppLovin"
	 * in the Advertising listener map.
	 */
	public static AppLovinImpl instance()
	{
		if ( _inst == null )
		{
			_inst = new AppLovinImpl();
		}
		
		return _inst;
	}
	
	@Override
	public String getName()
	{
		return "AppLovin";
	}

	@Override
	public void init(JSONObject setting_)
	{
		Context ctx = ActivityEventDispatcher.GetContext();
		Activity act = ActivityEventDispatcher.GetActivity();
		
        AppLovinSdk.initializeSdk( ctx );

        _incentivized = AppLovinIncentivizedInterstitial.create(ctx);

		_dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(ctx), act);
		// Only a display listener is attached to the dialog here, so normal interstitials report
		// ShownInterstitial and Exit through adDisplayed and adHidden.
		_dialog.setAdDisplayListener(this);
	}

	@Override
	public void preload(Advertising adv_)
	{
		// Only rewarded placements are preloaded here. For any other type the call does nothing.
		if ( TYPE_REWARD.equals(adv_.type) )
		{
			_incentivized.preload(this);
		}
	}
	
	@Override
	public boolean show(Advertising adv_)
	{
		super.show(adv_);
		
		Activity act = ActivityEventDispatcher.GetActivity();

		if ( TYPE_REWARD.equals(adv_.type) )
		{
            // This instance is passed as the reward, playback and display listener, so each stage
            // of the rewarded video reaches onReward or onChangeState.
            _incentivized.show( act, this, this, this );
		}
		else
		{
			_dialog.show();
		}

		// Returns true for either type without checking whether the ad is ready.
		return true;
	}
	
	@Override
	public boolean isReadyForShow(Advertising adv_)
	{
		boolean ready;
		
		if ( TYPE_REWARD.equals(adv_.type) )
		{
			ready = _incentivized.isAdReadyToDisplay();
		}
		else
		{
			ready = AppLovinInterstitialAd.isAdReadyToDisplay(ActivityEventDispatcher.GetActivity());
		}
		
		return ready; 
	}

    @Override
    public boolean onKeyPressed(ActivityEventDispatcher.KeyType type_)
    {
    	boolean processed = false;
    	
    	if ( type_ == ActivityEventDispatcher.KeyType.Back && _dialog != null && _dialog.isShowing() )
    	{
    		// Back dismisses the dialog and consumes the key only while its ad is on screen.
    		_dialog.dismiss();
    		processed = true;
    	}

    	return processed;
    }

	@Override
	public void failedToReceiveAd(int code_)
	{
		// Goes through instance() so that the shared listener handles the result, since didLoad
		// compares it with the _showing ad's listener.
		instance().didLoad(false,code_);
	}

	@Override
	public void adReceived(AppLovinAd ad_)
	{
		instance().didLoad(true,0);
	}

	// AppLovinAdDisplayListener
    public void adHidden(final AppLovinAd ad)
    {
    	onChangeState(Advertising.State.Exit);
    }
    public void adDisplayed(final AppLovinAd ad)
    {
    	onChangeState(Advertising.State.ShownInterstitial);
    }

    // AppLovinAdVideoPlaybackListener
    public void videoPlaybackBegan(final AppLovinAd ad)
    {
    	onChangeState(Advertising.State.StartVideo);
    }
    public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched)
    {
    	// Reports Complete however much of the video was watched.
    	onChangeState(Advertising.State.Complete);
    }
    
    // AppLovinAdRewardListener
    public void validationRequestFailed(final AppLovinAd ad, final int errorCode)
    {
    	
    }
    public void userRewardVerified(final AppLovinAd ad, final Map response)
    {
    	// The SDK's response map holds amount as a string, so it is parsed to an int before it is
    	// sent with the currency.
    	onReward(Utility.parseInt((String)response.get("amount")),(String)response.get("currency"));
    }
    public void userRewardRejected(final AppLovinAd ad, final Map response)
    {
    	onChangeState(Advertising.State.Rejected);
    }
    public void userOverQuota(final AppLovinAd ad, final Map response)
    {
    	
    }
    public void userDeclinedToViewAd(final AppLovinAd ad)
    {
    	onChangeState(Advertising.State.Cancelled);    	
    }
}
