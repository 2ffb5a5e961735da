/*
 * Shows a full-screen charging overlay whenever the device is plugged in, and removes it when
 * power is unplugged or the user dismisses it. A foreground service keeps the process alive and
 * registers a receiver for power connect and disconnect broadcasts. On connect the service wakes
 * the screen and builds several overlay windows: a background image, one or two Spine animations
 * and three text lines for date, time and battery. Every window is recorded in overlayViews, so
 * that list is both the "is the overlay showing" flag and the set of windows to remove. A tap, a
 * swipe, the home button, power disconnect or service destruction all end in hideOverlay, which is
 * idempotent.
 */
package com.valrinix.unity.mycat;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cat.game.liftapp.R;

import com.esotericsoftware.spine.android.SpineController;
import com.esotericsoftware.spine.android.SpineView;
import com.esotericsoftware.spine.android.bounds.Alignment;
import com.esotericsoftware.spine.android.bounds.ContentMode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChargingForegroundService extends Service {
    public static final String TAG = "ChargingService";
    /**
     * Broadcast sent, restricted to this package, whenever onStartCommand runs, with EXTRA_STARTED
     * set to true.
     */
    public static final String ACTION_CHARGING_STATE = "com.valrinix.unity.mycat.CHARGING_SERVICE_STATE";
    private static final String EXTRA_STARTED = "started";

    public static final String DEEPLINK = "mycat://charging_screen";
    public static final String DEEPLINK_POWER_DISCONNECTED = "mycat://charging_power_disconnected";
    public static final String DEEPLINK_NOTIFICATION = "mycat://charging_notification";

    private static final String CHANNEL_ID = "charging_overlay_ch";
    private static final int NOTIF_ID = 9321;
    /**
     * Set in onCreate so other classes can reach the running service; it is null until the
     * service is first created and again once it is destroyed.
     */
    public static Service Instance;

    private WindowManager windowManager;
    /**
     * Windows currently added to windowManager; empty means no overlay is shown, and showOverlay
     * and hideOverlay both gate on its size.
     */
    private List<View> overlayViews = new ArrayList<>();

    private AnalyticsHelper analyticsHelper;
    private ConfigHelper configHelper;

    private Handler updateTextHandler = new Handler();
    private Runnable updateEveryHalfOfSecondRunTask;
    private TextView dateTextView;
    private TextView timeTextView;
    private TextView batteryProcentsTextView;
    /**
     * Mirrors whether LockScreenActivity was last started or finished, so setLockScreenActive does
     * nothing on a repeated request.
     */
    private boolean isLockScreenActivityActive;

    private void wakeScreen(Context context) {
        Log.d(TAG, "wakeScreen()");
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the display on at acquire time, and ON_AFTER_RELEASE keeps
        // it lit a little longer once the lock is released; the lock releases itself after 10 s.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "mycat:ChargingService");
        wakeLock.acquire(10 * 1000L);
    }

    /**
     * Runs on the main thread for every power change; registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                wakeScreen(ctx);
                Log.d(TAG, "POWER_CONNECTED -> showOverlay();");

                // Failures while building windows, for example a refused overlay permission, are
                // logged so they do not propagate out of onReceive.
                try {
                    showOverlay();
                } catch (Exception e) {
                    Log.e(TAG, "POWER_CONNECTED -> showOverlay(); e=" + e);
                }
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                Log.d(TAG, "POWER_DISCONNECTED -> hideOverlay()");
                // hideOverlay clears the list, so remember whether the overlay was visible
                boolean wasOverlayShown = overlayViews.size() > 0;
                hideOverlay(true, AnalyticsHelper.ChargingFinishedAction.disconnect);

                ConfigHelper.ConfigData configData = configHelper.GetConfigData();

                Log.d(TAG, "POWER_DISCONNECTED -> configData=" + configData);

                if (configData != null) {
                    Log.d(TAG, "POWER_DISCONNECTED -> configData.OpenAppAfterChargingClose=" + configData.OpenAppAfterChargingClose);
                }

                // The app is reopened only when the config file exists, its flag is true and an
                // overlay was actually on screen; a missing file gives null and skips this.
                if (configData != null && configData.OpenAppAfterChargingClose && wasOverlayShown) {
                    Intent intentWithUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK_POWER_DISCONNECTED));
                    intentWithUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentWithUrl);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        analyticsHelper = new AnalyticsHelper(getApplication());
        configHelper = new ConfigHelper(getApplication());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_POWER_CONNECTED);
        f.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Both actions are system broadcasts, so the receiver needs no matching sender in the app.
        registerReceiver(powerReceiver, f, Context.RECEIVER_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand -> intent=" + intent + "; flags=" + flags + "; startId=" + startId + "; Build.VERSION.SDK_IN=" + Build.VERSION.SDK_INT + "; Build.VERSION_CODES.O=" + Build.VERSION_CODES.O);

        String title = getString(R.string.notif_title);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL_ID);

        // The channel is created only the first time; later starts reuse the existing one, so a
        // changed name or importance here does not affect an existing channel.
        if (ch == null) {
            ch = new NotificationChannel(CHANNEL_ID, "Charging Overlay", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }

        Intent intentWithUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK_NOTIFICATION));
        intentWithUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the ongoing notification opens the app through DEEPLINK_NOTIFICATION as a new
        // task.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intentWithUrl, PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .build();

        // Must run on every start so the service is promoted to the foreground with this
        // notification.
        startForeground(NOTIF_ID, n);

        //Send service state
        Intent intentStartService = new Intent(ACTION_CHARGING_STATE).setPackage(getPackageName());
        // Listeners filtering on ACTION_CHARGING_STATE read EXTRA_STARTED; this service only ever
        // sends true.
        intentStartService.putExtra(EXTRA_STARTED, true);
        sendBroadcast(intentStartService);

        // START_STICKY asks the system to recreate the service after it is killed, which
        // re-registers the power receiver in onCreate.
        return Service.START_STICKY;
    }

    @Override public void onDestroy() {
        // Passing destroy as the action records why the overlay closed; nothing happens if no
        // overlay is showing.
        hideOverlay(false, AnalyticsHelper.ChargingFinishedAction.destroy);
        try { unregisterReceiver(powerReceiver); } catch (Throwable ignored) {}
        Instance = null;
        super.onDestroy();
    }

    /**
     * Uses system resources, so the size comes from the default display and not from this
     * service's configuration; the same holds for getScreenHeight.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Starts LockScreenActivity when becoming active and finishes its current instance when
     * becoming inactive; it returns early when the state is unchanged, so hideOverlay can call it
     * every time.
     */
    private void setLockScreenActive(boolean isActive) {
        if (isLockScreenActivityActive == isActive) {
            return;
        }

        isLockScreenActivityActive = isActive;
        Log.w(TAG, "setLockScreenActive(" + isActive + ")");

        if (isActive) {
            Intent intent = new Intent(getApplication(), LockScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("is_active", isActive);
            startActivity(intent);
        } else {
            if (LockScreenActivity.Instance != null) {
                LockScreenActivity.Instance.finish();
            }
        }
    }

    /**
     * True while the keyguard is up; only then does showOverlay start LockScreenActivity.
     */
    private boolean IsLockedScreen() {
        KeyguardManager myKM = (KeyguardManager) getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * Returns early while an overlay is already up, so repeated connect events never stack
     * duplicate windows.
     */
    private void showOverlay() {
        if (overlayViews.size() > 0 || windowManager == null) {
            Log.w(TAG, "overlayViews is not empty or wm is NULL.");
            return;
        }

        if (IsLockedScreen()) {
            setLockScreenActive(true);
        }

        boolean isWeakDevice = false;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Converts bytes to MiB; for example, 1,258,291,200 available bytes gives 1200, which is
        // below 1500, so the light assets are used.
        long availableMegs = mi.availMem / 1048576L;

        isWeakDevice = availableMegs < 1500;

        Log.w(TAG, "availableMegs=" + availableMegs + "; isWeakDevice=" + isWeakDevice);

        //Background
        addFullscreenImageView(R.drawable.bg);

        // The order of the addView calls sets the stacking order: background first, then the cat,
        // then the bubble, and the texts on top.
        if (isWeakDevice) {
            //Cat light
            addSpineView("spine/cat/cat_charging_screen.atlas", "spine/cat/cat_charging_screen.skel", "01",Gravity.CENTER, 900, 900, 0, (int)(getScreenHeight() * 0.1), ContentMode.FIT, 1, 1);
        } else {
            //Cat
            addSpineView("spine/cat_charging_screen/cat_charging_screen.atlas", "spine/cat_charging_screen/cat_charging_screen.skel", "01",Gravity.CENTER, (int)(getScreenWidth() * 1.5), 2880, 0, (int)(getScreenHeight() * 0.1), ContentMode.FIT, 1, 1);
        }

        // The bubble animation is skipped on devices with less than 1500 MiB available; on a
        // screen 2400 px tall its window is 6000 by 2400 px, shifted down 240 px.
        if (!isWeakDevice) {
            //Bubble
            addSpineView("spine/bubble_new_version/bubble_new_version.atlas", "spine/bubble_new_version/bubble_new_version.skel", "02_loop",Gravity.CENTER, (int)(getScreenHeight() * 2.5f), getScreenHeight(), 0, (int)(getScreenHeight() * 0.1), ContentMode.FILL, 1, 1);
        }

        //3 Texts group
        addTextsGroup();

        //Updating text
        startTimerForUpdateText();

        // Every window starts transparent and fades in over 180 ms; this covers all windows
        // because they are all in overlayViews by now.
        overlayViews.forEach(view -> {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(180).start();
        });

        analyticsHelper.trackChargingStarted();

        // Pressing home closes the overlay through the same idempotent hideOverlay path as the
        // other exits.
        HomeWatcher hw = new HomeWatcher(this);
        hw.setOnHomePressedListener(new OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Log.d(TAG, "HOME BUTTON -> hideOverlay()");
                hideOverlay(true, AnalyticsHelper.ChargingFinishedAction.homeButton);
            }

            @Override
            public void onHomeLongPressed() { }
        });
        hw.startWatch();
    }

    /**
     * Forces one line and lets the text shrink uniformly between half and full size in 1 dip
     * steps; for example, a size of 22 gives a range from 11 to 22 dip.
     */
    private void setAutoSize(TextView textView, int textSize) {
        textView.setPadding(5, 0, 5, 0);
        textView.setLines(1);
        textView.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        textView.setAutoSizeTextTypeUniformWithConfiguration((int) (textSize * 0.5f), textSize, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    private void addTextsGroup() {
        float height = getScreenHeight();
        // Screens up to 1920 px tall scale layout values down proportionally, and taller screens
        // use 1; for example, 1600 gives 0.8333.
        float scale = height > 1920 ? 1 : height / 1920f;
        // Each text view fills a screen-sized window and centres its text, so a translation of
        // posY minus halfHeight puts the text's centre posY pixels from the top; for example, 260
        // * 0.8333 - 800 ≈ -583 on a 1600 px screen.
        float halfHeight = getScreenHeight() / 2;
        float extraScale = 0.27f;

        //Date
        {
            float size = 90 * extraScale * 1.1f * scale;
            float posX = 0;
            float posY = 260 * scale;

            dateTextView = addTextView("", size, (int) posX, (int) (posY - halfHeight), View.TEXT_ALIGNMENT_CENTER);
            setAutoSize(dateTextView, (int) size);

            updateDateTextView();
        }

        //Time
        {
            // Unlike the date and battery sizes, the time size does not use the screen scale
            // factor: it is always about 99.1 dip.
            float size = 356.5f * extraScale * 1.03f;
            float posX = 0;
            float posY = 427 * scale;

            timeTextView = addTextView("", size, (int) posX, (int) (posY - halfHeight), View.TEXT_ALIGNMENT_CENTER);

            updateTimeTextView();
        }

        //Battery %
        {
            float size = 66.5f * extraScale * 1.45f * scale;
            float posX = 0;
            float posY = 620 * scale;

            batteryProcentsTextView = addTextView("", size, (int) posX, (int) (posY - halfHeight), View.TEXT_ALIGNMENT_CENTER);

            updateBatteryPercentageTextView();
        }
    }

    private void updateDateTextView() {
        DateFormat dateFormat= new SimpleDateFormat("EEEE, dd MMMM");
        Calendar cal = Calendar.getInstance();
        String curDate = dateFormat.format(cal.getTime());
        dateTextView.setText(curDate);
    }

    private void updateTimeTextView() {
        DateFormat dateFormat= new SimpleDateFormat("HH:mm");
        Calendar cal = Calendar.getInstance();
        String curTime = dateFormat.format(cal.getTime());
        timeTextView.setText(curTime);
    }

    private void updateBatteryPercentageTextView() {
        int batteryPercentage = getBatteryPercentage(getApplication());

        int idRes = R.drawable.battery_progress_100;

        // Picks the icon by level: for example, 33 gives battery_progress_33, 50 gives
        // battery_progress_66 and 67 gives battery_progress_100.
        if (batteryPercentage <= 33) {
            idRes = R.drawable.battery_progress_33;
        } else if (batteryPercentage <= 66) {
            idRes = R.drawable.battery_progress_66;
        }

        int textHeight = batteryProcentsTextView.getLineHeight();
        float scale = 0.55f;

        Drawable d = getDrawable(idRes);
        // Sizes the icon from the text line height; for example, a height of 40 gives bounds from
        // 0,2 to 36,24, a width-to-height ratio of 1.67 moved down 2 px.
        d.setBounds(0, 2, (int)((textHeight * 1.67f) * scale), (int)(textHeight * scale) + 2);
        ImageSpan span = new ImageSpan(d, DynamicDrawableSpan.ALIGN_CENTER);
        // The first of the two leading spaces is replaced by the icon span and the second keeps a
        // gap before the number.
        SpannableStringBuilder ssb = new SpannableStringBuilder("  " + batteryPercentage + "%");
        ssb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        batteryProcentsTextView.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * The null check makes a second call a no-op, so only one refresh loop runs at a time.
     */
    protected void startTimerForUpdateText() {
        if (updateEveryHalfOfSecondRunTask != null) {
            return;
        }

        updateEveryHalfOfSecondRunTask = new Runnable() {
            public void run() {
                updateDateTextView();
                updateTimeTextView();
                updateBatteryPercentageTextView();
                // Re-posts itself after each refresh, so date, time and battery update every 500
                // ms on the handler's thread.
                updateTextHandler.postDelayed(updateEveryHalfOfSecondRunTask, 500);
            }
        };

        updateTextHandler.postDelayed(updateEveryHalfOfSecondRunTask, 500);
    }

    /**
     * Reads the current charge level as a percentage directly from BatteryManager, with no sticky
     * broadcast.
     */
    public static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private TextView addTextView(String text, float size, int x, int y, int alignment) {
        TextView textView = new TextView(getApplication());

        setParametersForTextView(textView, text, size, x, y, alignment);
        addTouchListener(textView);

        return textView;
    }

    private void setParametersForTextView(TextView textView, String text, float size, int x, int y, int alignment) {
        textView.setText(text);
        textView.setX(x);
        textView.setY(y);
        // The size is in dip, matching the dip unit used by setAutoSize.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setTextColor(Color.WHITE);
        textView.setTextAlignment(alignment);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(getResources().getFont(R.font.pusia_extra_bold));

        // Each text gets its own full-screen translucent window; the flags keep the screen on, let
        // the window show over the lock screen and leave focus to other windows.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                getScreenWidth(), getScreenHeight(),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);
        wlp.gravity = Gravity.CENTER;
        wlp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Adding the window and recording it in overlayViews happen together, so hideOverlay can
        // remove every window it added.
        windowManager.addView(textView, wlp);
        overlayViews.add(textView);
    }

    private void addFullscreenImageView(int idRes) {
        ImageView imageView = new ImageView(getApplication());

        imageView.setImageResource(idRes);
        imageView.setAdjustViewBounds(true);

        // The window is height wide and height + 400 tall, so on a 2400 px screen it is 2400 by
        // 2800 and extends past the screen edges; it is opaque because it is the bottom layer.
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                getScreenHeight(), getScreenHeight()+400,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.OPAQUE);
        wlp.gravity = Gravity.CENTER;
        wlp.y = 0;
        wlp.x = 0;
        wlp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        addTouchListener(imageView);
        windowManager.addView(imageView, wlp);
        overlayViews.add(imageView);
    }

    private float touchPrevX;
    private float touchPrevY;
    private float touchMoveDistance;

    /**
     * All overlay views share the touchPrev and touchMoveDistance fields, so a gesture is measured
     * on whichever view received ACTION_DOWN.
     */
    private void addTouchListener(View child) {
        child.setOnTouchListener((v, event) -> {
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchMoveDistance = 0;
                    touchPrevX = event.getX();
                    touchPrevY = event.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    Log.w(TAG, "setOnClickListener -> touchMoveDistance=" + touchMoveDistance);

                    // The summed path length in pixels decides the gesture: more than 200 is a
                    // swipe that just closes, and anything else is a tap that closes and opens
                    // DEEPLINK.
                    if (touchMoveDistance > 200) {
                        hideOverlay(true, AnalyticsHelper.ChargingFinishedAction.swipe);
                    } else {
                        hideOverlay(true, AnalyticsHelper.ChargingFinishedAction.tap);
                        Intent intentWithUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK));
                        intentWithUrl.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentWithUrl);
                    }

                    touchMoveDistance = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Adds the straight-line distance since the previous event, so a
                    // back-and-forth drag counts its whole path, not its net displacement.
                    float dx = event.getX() - touchPrevX, dy = event.getY() - touchPrevY;
                    float d = (float) Math.sqrt(dx*dx + dy*dy);
                    touchMoveDistance += d;

                    touchPrevX = event.getX();
                    touchPrevY = event.getY();
                    break;
            }

            // Returning false leaves the event unconsumed so the view's normal handling still
            // runs.
            return false;
        });
    }

    /**
     * Loads a skeleton and atlas from assets and loops animName on track 0; width, height and the
     * shift values are in pixels and are offset from the given window gravity.
     */
    private void addSpineView(String atlasFileName, String skelFileName, String animName, int gravity, int width, int height, int shiftX, int shiftY, ContentMode contentMode, float scaleX, float scaleY) {
        SpineView spineView = SpineView.loadFromAssets(atlasFileName, skelFileName, this, new SpineController(spineController -> {
            spineController.getAnimationState().setAnimation(0, animName, true);
            // Sets a 0.15 s crossfade as the default mix between animations.
            spineController.getAnimationStateData().setDefaultMix(0.15f);
        }));
        spineView.setContentMode(contentMode);
        spineView.setAlignment(Alignment.CENTER);
        // A very large clip rectangle, together with clipToOutline set to false, lets the
        // animation draw beyond the view's own bounds.
        spineView.setClipBounds(new Rect(-10000, -10000, 20000, 20000));
        spineView.setClipToOutline(false);
        spineView.setScaleX(scaleX);
        spineView.setScaleY(scaleY);

        addTouchListener(spineView);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
                width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);
        // With CENTER gravity these offsets move the window from the screen centre; a positive y
        // moves it down.
        wlp.x = shiftX;
        wlp.y = shiftY;
        wlp.gravity = gravity;
        wlp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        windowManager.addView(spineView, wlp);
        overlayViews.add(spineView);
    }

    private MotionEvent.PointerCoords GetPointerCoords(MotionEvent event) {
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        event.getPointerCoords(0, pc);
        return pc;
    }

    /**
     * Every exit path calls this; it returns when no overlay is showing, so analytics record only
     * one finish per overlay.
     */
    private void hideOverlay(boolean isAnimated, AnalyticsHelper.ChargingFinishedAction action) {
        if (overlayViews.size() == 0 || windowManager == null) {
            return;
        }

        // Closes LockScreenActivity if it was started and records the close reason before the
        // windows go away.
        setLockScreenActive(false);
        analyticsHelper.trackChargingFinished(action);

        // A failing removal is ignored so the other windows are still removed and the list is
        // always cleared.
        overlayViews.forEach(view -> {
            try {
                windowManager.removeView(view);
            } catch (Throwable ignored) {}
        });
        overlayViews.clear();

        // Stops the 500 ms text refresh; the next showOverlay starts it again.
        updateTextHandler.removeCallbacks(updateEveryHalfOfSecondRunTask);
        updateEveryHalfOfSecondRunTask = null;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
