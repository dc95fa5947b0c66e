/*
 * Android activity that hosts the cocos2d-x native game. On creation it registers the social and
 * advertising/analytics SDK listeners with the shared ActivityEventDispatcher, then sets up crash
 * reporting, push messaging, in-app purchases and notifications. Every lifecycle callback,
 * saved-state bundle, activity result and back-key press is then passed to that dispatcher. IAP
 * receives its own create, result and destroy calls alongside the dispatcher.
 */
package com.drasano.zoosamba;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.drasano.ActivityEventDispatcher;
import com.drasano.GCM;
import com.drasano.IAP;
import com.drasano.SWavesHelper;
import com.drasano.sdk.AppLovinImpl;
import com.drasano.sdk.AppsFlyerImpl;
import com.drasano.sdk.ChartboostImpl;
import com.drasano.sdk.Facebook;
import com.drasano.sdk.UnityImpl;
import com.drasano.sdk.VungleImpl;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class HelloCpp extends Cocos2dxActivity {
    static {
        // The static initializer loads the native engine library once, when the class loads and
        // before any instance is created, so native calls are available from the first lifecycle
        // callback.
        System.loadLibrary("cocos2dcpp");
    }

    static final String TAG = "HelloCpp";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        final ActivityEventDispatcher dispatcher = ActivityEventDispatcher.Instance();
        dispatcher.addSocialDelegate(Facebook.instance());
        dispatcher.addListener(AppsFlyerImpl.instance);
        dispatcher.addListener(AppLovinImpl.instance());
        dispatcher.addListener(ChartboostImpl.instance());
        dispatcher.addListener(UnityImpl.instance());
        dispatcher.addListener(VungleImpl.instance());

        // Called only after all the registrations above, so each listener added there receives the
        // creation call and the saved bundle.
        dispatcher.onCreate(savedInstanceState);

        Facebook.keyHash(SWavesHelper.getPackageValue("id"));
        
        GCM.Init(getString(R.string.gcm_project_number));
        GCM.instance().onCreate(this);

        IAP.instance().onCreate(getResources().getString(R.string.iap_public_key));
        SWavesHelper.InitNotification(getClass(), R.drawable.icon);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Start);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Stop);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Pause);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Resume);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityEventDispatcher.Instance().onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ActivityEventDispatcher.Instance().onActivityResult(requestCode, resultCode, data);

        // IAP gets every activity result after the dispatcher, whether or not a dispatcher
        // listener acted on it.
        IAP.instance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        Log.i(TAG, "finish()");
        ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Finish);
        // IAP cleanup runs both here and in onDestroy, so when finish is followed by destruction
        // it is invoked twice.
        IAP.instance().onDestroy();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        ActivityEventDispatcher.Instance().onEvent(ActivityEventDispatcher.EventType.Destroy);
        IAP.instance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A true result means some listener consumed the back key. Only when none did does the
        // default behaviour run, which normally closes the activity.
        if (!ActivityEventDispatcher.Instance().onKeyPressed(ActivityEventDispatcher.KeyType.Back))
            super.onBackPressed();
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	// The config chooser asks for 5-6-5 RGB bits, no alpha, a 16-bit depth buffer and an 8-bit
    	// stencil buffer.
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// HelloCpp should create stencil buffer
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    	
		return glSurfaceView;
	}    
}
