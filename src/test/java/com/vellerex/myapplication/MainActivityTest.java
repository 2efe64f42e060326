/*
 * Robolectric tests of MainActivity's screen and lifecycle. They cover the initial widget states,
 * the notification posted at launch, the help dialog, teardown on destroy, and the early finish
 * when the activity is started from the notification. Each test builds its own activity, and setUp
 * gives every MediaPlayer source a fixed duration first.
 */
package com.vellerex.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Every source the shadow player sees is reported as 50 ms long with no preparation delay,
        // so the players the activity creates can be prepared under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    private NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void launchShowsScreenAndNotification() {
        // setupActivity runs the activity through create, start, resume and becoming visible, so
        // the launch-time notification has already been posted.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(((RadioButton) activity.findViewById(R.id.radioWord)).isChecked());
        assertTrue(activity.findViewById(R.id.view) instanceof CircleButton);
        // The drawable is identified by the resource it was created from, not compared as an
        // image.
        assertEquals(R.drawable.record, shadowOf(((CircleButton) activity.findViewById(R.id.view)).getDrawable()).getCreatedFromResId());
        assertEquals("Automatic repeat", ((CheckBox) activity.findViewById(R.id.checkbox1)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox1)).isChecked());
        NumberPicker repeat = activity.findViewById(R.id.numberPicker);
        assertEquals(1, repeat.getMinValue());
        assertEquals(7, repeat.getMaxValue());
        // The seconds picker shows text labels, so its range is checked through the first and last
        // displayed strings.
        String[] seconds = ((NumberPicker) activity.findViewById(R.id.numberPicker2)).getDisplayedValues();
        assertEquals("1.0", seconds[0]);
        assertEquals("20.0", seconds[seconds.length - 1]);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView1).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvnosfloor).getVisibility());

        // The link text must be Spanned and carry exactly one URLSpan, which must be the
        // no-underline kind.
        Spanned link = (Spanned) ((TextView) activity.findViewById(R.id.textView4)).getText();
        URLSpan[] spans = link.getSpans(0, link.length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertTrue(spans[0] instanceof URLSpanNoUnderline);

        // Taking get(0) requires that launching posted at least one notification.
        Notification notification = shadowOf(notifications(activity)).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("BACK button to quit", shadowOf(notification).getContentText());
        // The notification's pending intent must lead back to MainActivity.
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void helpOpensHowToUse() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_help);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("How to use", shadowOf(dialog).getTitle());
        assertEquals("GOT IT", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void backRemovesNotificationAndEndsReadThread() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The thread is read through reflection before teardown, so the reference stays usable
        // after destroy.
        Thread readThread = RoundTest.field(controller.get(), "readThread");

        controller.pause().stop().destroy();

        assertTrue(shadowOf(notifications(controller.get())).getAllNotifications().isEmpty());
        // The join is bounded at 2 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        readThread.join(2000);
        assertFalse(readThread.isAlive());
    }

    @Test
    public void intentFromNotificationFinishesAtOnce() {
        // Only create() runs, so the activity must already be finishing straight after onCreate
        // when this extra is true.
        Intent quit = new Intent().putExtra("FromNotification", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, quit).create().get();

        assertTrue(activity.isFinishing());
    }
}
