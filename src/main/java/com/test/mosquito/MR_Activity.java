/*
 * Main screen that toggles a looping sound service with one button and lets the user pick which of
 * three sounds it plays. A tap on the power button flips the local flag, swaps the button and
 * center images, and starts or stops MR_Service. The options menu opens a list, and the chosen row
 * index is stored under WHICH_SONG in the default shared preferences. MR_Service reads that index
 * in its onCreate, so a new choice is heard on the next start, and StartMRService stops any
 * running service before starting it.
 */
package com.test.mosquito;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

/**
 * Main screen. The one power button switches the sound service on and off. The AntiMosqStatusOn
 * flag starts false on every new instance of this activity, whatever the service is doing.
 */
public class MR_Activity extends Activity implements View.OnClickListener {
	/**
	 * Item ids for the options menu; only MENU_FREQUENCY is added to the menu and handled in
	 * onOptionsItemSelected.
	 */
	protected static final int MENU_FREQUENCY = 0;
	protected static final int MENU_SETTING = 1;
	protected static final int MENU_QRCODE = 2;
	protected static final int MENU_EXIT = 3;
	
	/**
	 * Preference key shared with MR_Service, holding the sound index 0, 1 or 2.
	 */
	public static final String WHICH_SONG = "which_song";

	private boolean AntiMosqStatusOn = false;
	private ImageView centerPic;
	private ImageButton powerButton;
	public SeekBar seekBar;

	// class
	public void StartMRService(int info) {
        // Stopping first means a start never stacks on a running instance, and the freshly created
        // service reads the current WHICH_SONG value.
        try {
            //前に開始ことが必ずStopする
            StopMRService(0);
           
            //Start
            Intent intent = new Intent(this, MR_Service.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           
            startService(intent);
           
            // Only info == 1 shows a toast; StartMRService passes 0 to StopMRService so the
            // internal stop stays silent.
            if(info == 1) {
            	Toast.makeText(this, this.getResources().getString(R.string.start), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
        	e.printStackTrace();
        }
	}
		
	/**
	 * stopService on a service that is not running does nothing, which lets StartMRService call
	 * this unconditionally.
	 */
	public void StopMRService(int info) {
		try {    
	        // Stop
	        Intent intent = new Intent(this, MR_Service.class);
	       
	        stopService(intent);
	       
	        if(info == 1) {
	        	Toast.makeText(this, this.getResources().getString(R.string.stop), Toast.LENGTH_SHORT).show();
	        }
	    } catch(Exception e) {
	    	e.printStackTrace();    	
	    }
	}

	// activity override
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initContentView();
		initContentData();
	}

	/**
	 * 初始化界面布局
	 */
	private void initContentView() {
		centerPic = findViewById(R.id.imageView1);
		powerButton = findViewById(R.id.imageButton1);
	}

	/**
	 * The activity itself is the listener, and onClick dispatches on the view id.
	 */
	private void initContentData() {
		powerButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FREQUENCY, Menu.NONE, R.string.frequency);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_FREQUENCY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MR_Activity.this);
			builder.setItems(R.array.frequency_rate,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MR_Activity.this);
							// The tapped row index is stored as is, so row 1 stores 1 and the
							// service plays volume_two when it is next created; an index outside 0
							// to 2 stores nothing.
							switch (which) {
							case 0:
								pref.edit().putInt(WHICH_SONG, 0).commit();
								break;
							case 1:
								pref.edit().putInt(WHICH_SONG, 1).commit();
								break;
							case 2:
								pref.edit().putInt(WHICH_SONG, 2).commit();
								break;
							}
						}
					});
			builder.show();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageButton1:
			// The flag reflects only the last tap on this screen; while running, the button shows
			// power_off as the next action available.
			if (!AntiMosqStatusOn) {
				AntiMosqStatusOn = true;
				powerButton.setBackgroundResource(R.drawable.power_off);
				centerPic.setBackgroundResource(R.drawable.icon_big_light);
				StartMRService(1);
			} else {
				AntiMosqStatusOn = false;
				powerButton.setBackgroundResource(R.drawable.power_on);
				centerPic.setBackgroundResource(R.drawable.icon_big_dark);
				StopMRService(1);
			}
			break;
		}
	}
}
