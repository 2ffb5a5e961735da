/*
 * Robolectric tests drive ChargingForegroundService only through its inputs: power and
 * close-system-dialogs broadcasts, touches on overlay views, the Config.txt file, memory info,
 * battery capacity and keyguard state. They then check what it produced: the views in the shadow
 * window manager, the last log line under the analytics tag, the next started activity and the
 * foreground notification. setUp creates and starts a fresh service for each test. Every broadcast
 * is followed by idling the main looper, so the service's receivers have run before any assertion
 * reads the shared shadows.
 */
package com.valrinix.unity.mycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cat.game.liftapp.R;

import com.esotericsoftware.spine.android.SpineView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChargingForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ChargingForegroundService> controller;
    private ChargingForegroundService service;
    private ShadowWindowManagerImpl windowManager;

    @Before
    public void setUp() {
        // create() then startCommand(0, 1), so onCreate and one onStartCommand with startId 1 have
        // run before each test begins.
        controller = Robolectric.buildService(ChargingForegroundService.class).create().startCommand(0, 1);
        service = controller.get();
        // Overlay windows are read from the shadow of the service's own WindowManager, so getViews
        // lists exactly the views the service added and has not removed.
        windowManager = Shadow.extract(service.getSystemService(WindowManager.class));
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues delivery; the idle below runs it, so receivers have finished
        // when this helper returns.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setPower(boolean connected) {
        broadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
    }

    private List<View> windows() {
        return windowManager.getViews();
    }

    private String lastAnalytics() {
        // With nothing logged under the tag, size() - 1 is -1 and get throws, so call this only
        // after an event is expected.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Charging_AnalyticsHelper");
        return logs.get(logs.size() - 1).msg;
    }

    private Uri nextStartedUri() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start;
        // null means no activity was started since the last call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    private void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event goes straight to the view,
        // skipping window dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void refreshBattery(int level) {
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        // Advances the main looper 500 ms, so work the service posts within that time reads the
        // new capacity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private int batteryIcon(TextView battery) {
        // The battery text starts with an ImageSpan at index 0; its drawable's source resource id
        // identifies the level icon.
        ImageSpan span = ((Spanned) battery.getText()).getSpans(0, 1, ImageSpan.class)[0];
        return shadowOf(span.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startPromotesToForegroundOnceChannelAndBroadcastsState() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertSame(service, ChargingForegroundService.Instance);
        assertEquals("Charging Overlay", nm.getNotificationChannel("charging_overlay_ch").getName());

        // Renaming the channel before a second start shows that onStartCommand leaves an existing
        // channel as it is; the service still creates only one channel.
        nm.createNotificationChannel(new NotificationChannel("charging_overlay_ch", "Kept", NotificationManager.IMPORTANCE_LOW));
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 2));
        assertEquals("Kept", nm.getNotificationChannel("charging_overlay_ch").getName());
        assertEquals(1, nm.getNotificationChannels().size());

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(9321, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.notif_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_status_bar, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(Uri.parse(ChargingForegroundService.DEEPLINK_NOTIFICATION), shadowOf(n.contentIntent).getSavedIntent().getData());

        // The first recorded broadcast is the state broadcast. It is limited to the app's own
        // package and carries started=true.
        Intent state = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(ChargingForegroundService.ACTION_CHARGING_STATE, state.getAction());
        assertEquals(app.getPackageName(), state.getPackage());
        assertTrue(state.getBooleanExtra("started", false));
    }

    @Test
    public void powerConnectedShowsOverlayByMemoryAndRefreshesBattery() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1500 MiB in bytes. At this value the overlay has six views: a background image, two
        // SpineViews, date, time and battery. At 1499 MiB (below) it has five views with a single
        // SpineView, so the cut-off lies between the two values.
        mi.availMem = 1500 * 1048576L;
        shadowOf(service.getSystemService(ActivityManager.class)).setMemoryInfo(mi);
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 33);
        setPower(true);

        List<View> w = windows();
        assertEquals(6, w.size());
        assertTrue(w.get(0) instanceof ImageView);
        assertTrue(w.get(1) instanceof SpineView && w.get(2) instanceof SpineView);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("charging_started", lastAnalytics());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(new SimpleDateFormat("EEEE, dd MMMM").format(new Date()), ((TextView) w.get(3)).getText().toString());
        assertTrue(((TextView) w.get(4)).getText().toString().matches("\\d\\d:\\d\\d"));
        TextView battery = (TextView) w.get(5);
        assertEquals("  33%", battery.getText().toString());
        assertEquals(R.drawable.battery_progress_33, batteryIcon(battery));

        // These pairs test the icon boundaries: 33 maps to the 33 icon, 34 and 66 to the 66 icon,
        // and 67 to the 100 icon.
        int[][] levelIcons = {{34, R.drawable.battery_progress_66}, {66, R.drawable.battery_progress_66}, {67, R.drawable.battery_progress_100}};
        for (int[] levelIcon : levelIcons) {
            refreshBattery(levelIcon[0]);
            assertEquals("  " + levelIcon[0] + "%", battery.getText().toString());
            assertEquals(levelIcon[1], batteryIcon(battery));
        }
        for (View view : w) {
            // Each view fades in over 180 ms and ends fully opaque.
            assertEquals(180, view.animate().getDuration());
            assertEquals(1f, view.getAlpha(), 0f);
        }
        // Ten seconds after connecting, the wake lock is no longer held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A second connect while the overlay is shown adds no windows and logs no second
        // charging_started event.
        setPower(true);
        assertEquals(6, windows().size());
        assertEquals(1, ShadowLog.getLogsForTag("Charging_AnalyticsHelper").size());

        setPower(false);
        refreshBattery(50);
        // Once the overlay is closed, the detached battery view is no longer refreshed and still
        // shows 67.
        assertEquals("  67%", battery.getText().toString());
        mi.availMem = 1499 * 1048576L;
        setPower(true);
        w = windows();
        assertEquals(5, w.size());
        assertTrue(w.get(1) instanceof SpineView && w.get(2) instanceof TextView);
        // With one SpineView, that view is laid out 900 px wide.
        assertEquals(900, w.get(1).getLayoutParams().width);
        refreshBattery(20);
        assertEquals("  20%", ((TextView) w.get(4)).getText().toString());
    }

    @Test
    public void tapOfAtMost200PxClosesOverlayAndOpensChargingScreen() {
        setPower(true);
        View view = windows().get(4);
        // The move to (120, 160) is exactly 200 px from the start (3-4-5 triangle), so a movement
        // of exactly 200 px still counts as a tap.
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, 120, 160);
        touch(view, MotionEvent.ACTION_UP, 120, 160);

        assertTrue(windows().isEmpty());
        assertEquals("charging_finished action=tap", lastAnalytics());
        assertEquals(Uri.parse(ChargingForegroundService.DEEPLINK), nextStartedUri());
    }

    @Test
    public void swipeOfOver200PxPathClosesOverlayAndOpensNothing() {
        setPower(true);
        View view = windows().get(0);
        // The moves cover 150 + 150 = 300 px of path but end where they began, so a swipe is
        // judged by distance travelled, not by net displacement.
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        touch(view, MotionEvent.ACTION_MOVE, 150, 0);
        touch(view, MotionEvent.ACTION_MOVE, 0, 0);
        touch(view, MotionEvent.ACTION_UP, 0, 0);

        assertTrue(windows().isEmpty());
        assertEquals("charging_finished action=swipe", lastAnalytics());
        assertNull(nextStartedUri());
    }

    @Test
    public void homeButtonClosesOverlay() {
        setPower(true);
        // The "recentapps" reason leaves the overlay open; only "homekey" closes it.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertEquals(5, windows().size());

        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(windows().isEmpty());
        assertEquals("charging_finished action=homeButton", lastAnalytics());
    }

    @Test
    public void powerDisconnectedClosesOverlayAndOpensAppOnlyWhenConfigAsks() throws Exception {
        File config = new File(app.getExternalFilesDir(null), "Config.txt");
        // The file is first absent, then set to false, then malformed, then true. Only true makes
        // a disconnect open the app.
        String[] contents = {null, "{\"OpenAppAfterChargingClose\": false}", "{broken", "{\"OpenAppAfterChargingClose\": true}"};
        for (String content : contents) {
            if (content != null) {
                Files.writeString(config.toPath(), content);
            }
            setPower(true);
            setPower(false);
            assertTrue(windows().isEmpty());
            assertEquals("charging_finished action=disconnect", lastAnalytics());
            // Comparing by reference works because content is the array element itself.
            Uri expected = content == contents[3] ? Uri.parse(ChargingForegroundService.DEEPLINK_POWER_DISCONNECTED) : null;
            assertEquals(content, expected, nextStartedUri());
        }

        // A disconnect with no overlay shown starts nothing.
        setPower(false);
        assertNull(nextStartedUri());
    }

    @Test
    public void destroyClosesOverlayAndStopsListening() {
        setPower(true);
        // Destroying the service removes the overlay and logs destroy. The later connect shows
        // nothing because the receivers are gone.
        controller.destroy();
        assertTrue(windows().isEmpty());
        assertEquals("charging_finished action=destroy", lastAnalytics());

        setPower(true);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void lockedScreenStartsLockScreenActivityUntilOverlayCloses() {
        // Restricted input mode makes the keyguard report locked, so connecting starts
        // LockScreenActivity with is_active set to true.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        setPower(true);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("is_active", false));

        ActivityController<LockScreenActivity> activity = Robolectric.buildActivity(LockScreenActivity.class, started).create();
        assertSame(activity.get(), LockScreenActivity.Instance);
        // The disconnect that closes the overlay also finishes the lock screen activity, and
        // destroying it clears Instance.
        setPower(false);
        assertTrue(activity.get().isFinishing());
        activity.destroy();
        assertNull(LockScreenActivity.Instance);
    }
}
