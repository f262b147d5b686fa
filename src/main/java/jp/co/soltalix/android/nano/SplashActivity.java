/*
 * Shows a logo image that plays one fade animation and then hands over to NanoActivity. onCreate
 * loads the animation and registers this activity as its listener, onStart starts it, and
 * onAnimationEnd opens the next screen.
 */
package jp.co.soltalix.android.nano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class SplashActivity extends Activity implements Animation.AnimationListener{
	private ImageView spLayout;
	private Animation fadeInOut;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		/* タイトルを非表示にします */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		/* レイアウトのセットアップをします */
		setContentView(R.layout.splash);

		spLayout = (ImageView)findViewById(R.id.splash_logo);
		
		fadeInOut = AnimationUtils.loadAnimation(this, R.anim.splash_anim);
		fadeInOut.setAnimationListener(this);
		spLayout.setAnimation(fadeInOut);
	}


	@Override
	protected void onStart() {
		super.onStart();
		spLayout.startAnimation(fadeInOut);
	}


	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the splash animation triggers the switch, and finishing removes the splash from the
		// back stack, so Back from NanoActivity does not return here.
		if(animation == fadeInOut){
			Intent i = new Intent(getApplication(), NanoActivity.class);
            startActivity(i);
			this.finish();
		}
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}


	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
}
