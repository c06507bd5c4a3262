/*
 * Robolectric tests that drive MR_Activity through its power button and frequency menu, then check
 * the resulting service starts and stops, toasts, drawables, notification and preference. Each
 * service test recreates MR_Service from the start intent the activity queued, then inspects its
 * private player by reflection. Call-state tests change the shadow TelephonyManager and watch that
 * player react.
 */
package com.test.mosquito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of ../shared/jobs.md, reached from MR_Activity as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class MosquitoJobsTest {
	private Application app;
	private MR_Activity activity;

	@Before
	public void setUp() {
		// Robolectric plays no audio: every source is a 200 ms clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200, 0));
		app = RuntimeEnvironment.getApplication();
		// setup() runs create, start and resume, so the options menu and the power button exist
		// before any test touches them.
		activity = Robolectric.buildActivity(MR_Activity.class).setup().get();
	}

	private void tapPower() {
		activity.findViewById(R.id.imageButton1).performClick();
	}

	/**
	 * Drawables are compared by the resource id they were inflated from, so both ids must match
	 * exactly. Drawables built another way would carry no resource id.
	 */
	private void assertScreenShows(int button, int picture) {
		View powerButton = activity.findViewById(R.id.imageButton1);
		View centerPic = activity.findViewById(R.id.imageView1);
		assertEquals(button, shadowOf(powerButton.getBackground()).getCreatedFromResId());
		assertEquals(picture, shadowOf(centerPic.getBackground()).getCreatedFromResId());
	}

	/** Creates MR_Service from the intent the activity last started, as the system would. */
	private ServiceController<MR_Service> startedService() {
		// getNextStartedService removes the intent from the shadow's queue, so each start can be
		// turned into a service only once, and a test that never started one fails here with a
		// null intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MR_Service.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(MR_Service.class, started).create();
	}

	private static MediaPlayer playerOf(MR_Service service) {
		// Reads the private field by name, so renaming msPlayer in MR_Service breaks every test
		// that uses it.
		return ReflectionHelpers.getField(service, "msPlayer");
	}

	/** The raw resource that the service's player was created from. */
	private static int soundOf(MR_Service service) {
		return shadowOf(playerOf(service)).getSourceResId();
	}

	private Notification postedNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the id R.drawable.icon. A notification posted under
		// another id reads as null.
		return shadowOf(manager).getNotification(R.drawable.icon);
	}

	private void setCallState(int state) {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(state);
	}

	@Test
	public void job1_mainScreenShowsPictureAndPowerButton() {
		assertScreenShows(R.drawable.power_on, R.drawable.icon_big_dark);
	}

	@Test
	public void job2_powerOnRestartsServiceAndLightsUp() {
		tapPower();

		// A single tap is expected both to stop and to start MR_Service, so power-on is a restart.
		assertEquals(MR_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(MR_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.start), ShadowToast.getTextOfLatestToast());
		assertScreenShows(R.drawable.power_off, R.drawable.icon_big_light);
	}

	@Test
	public void job3_powerOffStopsServiceAndDarkens() {
		tapPower();
		// drop what the first tap started and stopped
		shadowOf(app).clearStartedServices();
		shadowOf(app).getNextStoppedService();
		tapPower();

		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(MR_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.stop), ShadowToast.getTextOfLatestToast());
		assertScreenShows(R.drawable.power_on, R.drawable.icon_big_dark);
	}

	@Test
	public void job4_menuPicksTheSoundOfTheNextPowerOn() {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals(1, menu.size());
		assertEquals(app.getString(R.string.frequency), menu.getItem(0).getTitle().toString());

		shadowOf(activity).clickMenuItem(MR_Activity.MENU_FREQUENCY);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(dialog).getItems().length);
		// Item index 2 is expected to be stored unchanged as WHICH_SONG 2, which the next power-on
		// maps to volume_three.
		shadowOf(dialog).clickOnItem(2);
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt(MR_Activity.WHICH_SONG, -1));

		tapPower();
		assertEquals(R.raw.volume_three, soundOf(startedService().get()));
	}

	@Test
	public void job5_serviceLoopsTheSoundAndPostsItsNotification() {
		tapPower();
		MediaPlayer player = playerOf(startedService().get());

		assertEquals(R.raw.volume_one, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(0, player.getCurrentPosition());
		Notification notification = postedNotification();
		assertEquals(R.drawable.icon, notification.icon);
		assertEquals(app.getString(R.string.start), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MR_Activity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void job6_destroyStopsPlayerAndCancelsNotification() {
		tapPower();
		ServiceController<MR_Service> service = startedService();
		MediaPlayer player = playerOf(service.get());
		// IS_ON is a static field shared across tests. Setting it true first means the false read
		// below can only come from destroy.
		MR_Service.IS_ON = true;
		service.destroy();

		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNull(postedNotification());
		assertFalse(MR_Service.IS_ON);
	}

	@Test
	public void job7_ringingPausesOffHookPlaysOnceMoreIdleChangesNothing() {
		tapPower();
		MediaPlayer player = playerOf(startedService().get());

		setCallState(TelephonyManager.CALL_STATE_RINGING);
		// An IDLE after RINGING must not resume the player, so it still reads as not playing.
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(player.isPlaying());
		setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(player.isPlaying());
		// After OFFHOOK the sound plays again but without looping, so it plays once.
		assertFalse(player.isLooping());
		setCallState(TelephonyManager.CALL_STATE_IDLE);
		// A final IDLE leaves the one-shot playback running.
		assertTrue(player.isPlaying());
	}

	@Test
	public void storedChoicePicksTheSoundAndUnsetPicksTheFirst() {
		// Each pair is a stored WHICH_SONG value and the raw resource it should select. The
		// services here are built without an intent, so only the preference decides.
		int[][] choices = {{0, R.raw.volume_one}, {1, R.raw.volume_two}, {2, R.raw.volume_three}};
		for (int[] choice : choices) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(MR_Activity.WHICH_SONG, choice[0]).commit();
			MR_Service service = Robolectric.buildService(MR_Service.class).create().get();
			assertEquals(choice[1], soundOf(service));
		}
		// With the preference cleared, the service falls back to the first sound.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		MR_Service service = Robolectric.buildService(MR_Service.class).create().get();
		assertEquals(R.raw.volume_one, soundOf(service));
	}

	@Test
	public void choiceMadeWhilePlayingWaitsForTheNextPowerOn() {
		tapPower();
		ServiceController<MR_Service> playing = startedService();
		shadowOf(activity).clickMenuItem(MR_Activity.MENU_FREQUENCY);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A choice made while the sound plays leaves the running player on its original resource.
		assertEquals(R.raw.volume_one, soundOf(playing.get()));

		// The second tap turns power off. Destroying the old controller then stands in for the
		// system ending that service, so the third tap's start intent is the only one left in the
		// queue.
		tapPower();
		playing.destroy();
		tapPower();
		assertEquals(R.raw.volume_two, soundOf(startedService().get()));
	}
}
