/*
 * Background service that plays one of three raw sounds on a loop and shows a notification that
 * reopens the main screen. onCreate registers a call-state listener, reads the WHICH_SONG index,
 * creates the player, posts the notification and then starts playback. onDestroy unregisters the
 * listener, stops and releases the player, and cancels the notification. During calls the listener
 * pauses playback on ringing and starts it again, without looping, once the line goes off hook.
 */
package com.test.mosquito;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MR_Service extends Service {   
    private NotificationManager notice;
    /**
     * The drawable id doubles as the notification id, so NoticeDisplay and NoticeDelete address
     * the same entry.
     */
    private final int noticeID = R.drawable.icon;
	private MediaPlayer msPlayer = null;
	private exPhoneCallListener exCall = null;
	public static boolean IS_ON = true;

	//class
	public void NoticeDelete(int noticeId) {	
		// IS_ON is static, so every instance and caller sees the change.
		IS_ON = false;
		notice.cancel(noticeId);	
	}
		
	public void NoticeDisplay(int noticeImage, int noticeID, String noticeMsg) {
		Intent notifyIntent = new Intent(this, MR_Activity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Tapping the notification opens MR_Activity in a new task.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
		Notification noti = new Notification();
		noti.icon = noticeImage;
		noti.setLatestEventInfo(this, this.getResources().getString(R.string.start), noticeMsg, intent);
	            
		notice.notify(noticeID, noti);
	}
	
	//from  Service
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started and stopped.
		return null;
	}
	
	public void onCreate() {
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
		exCall = new exPhoneCallListener(); 
		phoneManager.listen(exCall,PhoneStateListener.LISTEN_CALL_STATE);
		
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			notice = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			
			if (msPlayer != null) {
				msPlayer = new MediaPlayer();
			}

			// Defaults to 0, the first sound, when nothing has been chosen in the menu.
			int which = pref.getInt(MR_Activity.WHICH_SONG, 0);

			switch(which) {
			case 0:
				msPlayer = MediaPlayer.create(this, R.raw.volume_one);
				break;
			case 1:
				msPlayer = MediaPlayer.create(this, R.raw.volume_two);
				break;
			case 2:
				msPlayer = MediaPlayer.create(this, R.raw.volume_three);
				break;
			}

			NoticeDisplay(R.drawable.icon, noticeID, this.getResources().getString(R.string.start));
				 
			// seekTo(0) plus looping make playback begin at the top and repeat until the service
			// stops it.
			if(!msPlayer.isPlaying()) {
				msPlayer.seekTo(0);
				msPlayer.setLooping(true);
				msPlayer.start();
			}		
		} catch(Exception e) {
		}
	}
	
	public class exPhoneCallListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			// Off hook follows answering or dialing; start resumes from the paused position, and
			// with looping off the sound plays only to its end.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (msPlayer != null) {
					msPlayer.setLooping(false);
					msPlayer.start();
				}
				break;
			// Pausing keeps the player and its position for the off-hook case.
			case TelephonyManager.CALL_STATE_RINGING:
				if (msPlayer != null){
					if (msPlayer.isPlaying()) {
						msPlayer.pause();
					}
				}
				break;
			}
		}
	}
	
	
	/**
	 * The listener is removed before the player is released, so no later call event reaches the
	 * released player.
	 */
	public void onDestroy() {
		((TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE)).listen(exCall, PhoneStateListener.LISTEN_NONE);
		if (msPlayer != null) {
			msPlayer.stop();
			msPlayer.release();
			// drop the released player
			msPlayer = null;
		}
		NoticeDelete(noticeID);
			
		super.onDestroy();
	}
}
