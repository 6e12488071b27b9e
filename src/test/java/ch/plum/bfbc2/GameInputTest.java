/*
 * Runs one game start with the log pinned, gyro always on and a 120 fps setting, then checks in
 * the guest log that each kind of input arrives. Pause and resume go through Ui.controller, the
 * controller of the last launch. Touch, mouse, keys, gamepad, gyro and committed text go to the
 * game view, the activity and the text sink. Thermal status changes, set on the shadow
 * PowerManager and routed by HostPowerManager, must change the fps cap. Each check polls the log
 * with Ui.waitFor, because the log grows while the test waits.
 */
package ch.plum.bfbc2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** In game: pinned log, pause and resume, input of every kind, text sink and thermal cap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostPowerManager.class, HostKeyguardManager.class})
public class GameInputTest {
    @Test public void inputPauseAndThermalReachTheGuest() throws Exception {
        Ui.prefs().edit().putString("log", "1").putString("gyro", "always").putString("fps", "120").commit();
        Context app = RuntimeEnvironment.getApplication();
        // The gyroscope is added to the shadow SensorManager before startGame creates the
        // activity, so the sensor exists by the time the game starts.
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gyro);
        MainActivity a = Ui.startGame(new Intent());
        Ui.waitFor(Ui::log, "TM_MAX_FPS=120");
        // One more second of main looper time lets any delayed change to the overlay run before
        // its visibility is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, ((View) LauncherTest.field(a, "overlay")).getVisibility());   // log pinned

        Ui.controller.pause();
        Ui.waitFor(Ui::log, "pause 1");
        Ui.controller.resume();
        // The search starts at "pause 1", so an earlier "pause 0" in the log cannot end the wait.
        Ui.waitFor(() -> Ui.log().substring(Ui.log().indexOf("pause 1")), "pause 0");

        View game = (View) LauncherTest.field(a, "gameView");
        // The touch lands at a quarter of the width and half the height, which the log shows as
        // x=0.250 y=0.500; the mouse move at three quarters of the width gives x=0.750.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, game.getWidth() / 4f, game.getHeight() / 2f, 0));
        MotionEvent mouse = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, game.getWidth() * 0.75f, game.getHeight() / 2f, 0);
        mouse.setSource(InputDevice.SOURCE_MOUSE);
        game.dispatchTouchEvent(mouse);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // Two gyro samples 20 ms apart, with timestamps in nanoseconds, give the activity a time
        // step; a mouse delta is then expected in the log.
        a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(1_000_000_000L).setValues(new float[] { 2, 2, 0 }).build());
        a.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setTimestamp(1_020_000_000L).setValues(new float[] { 2, 2, 0 }).build());
        ((TextSink) LauncherTest.field(a, "textSink")).onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
        // Expected lines in event order: key A as vk 0x41, back as 0x1B, gamepad A as buttons
        // 0x1000, the gyro as a mouse delta, and "Hi" as shift held around H, then I.
        for (String line : new String[] { "mouse x=0.250 y=0.500 buttons=0", "mouse x=0.750 y=0.500", "key vk=0x41 down",
                "key vk=0x1B down", "buttons=0x1000", "mouse delta dx=", "key vk=0x10 down\n", "key vk=0x48 down\n",
                "key vk=0x48 up\nkey vk=0x10 up\nkey vk=0x49 down\nkey vk=0x49 up" })
            Ui.waitFor(Ui::log, line);

        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Status 2 must cap the rate at 60, and status 1 must clear the cap, which is logged as 0.
        shadowOf(pm).setCurrentThermalStatus(2);
        Ui.waitFor(Ui::log, "max fps cap=60");
        shadowOf(pm).setCurrentThermalStatus(1);
        Ui.waitFor(Ui::log, "max fps cap=0");
    }
}
