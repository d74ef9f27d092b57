/*
 * Walks the AiNova screens in Robolectric the way a person reaches them, while BleRobot plays the
 * robot over Bluetooth shadows. start builds an activity, sets it up and keeps its controller.
 * follow takes the intent that a screen started last, checks its class and starts it, so
 * navigation is checked one hop at a time, and mode chains these steps from the home page through
 * connecting and the mode tiles. Commands from the app collect in robot.received, and robot.send
 * feeds replies back. Tests record a mark of the list size before an action and use assertSince or
 * subList to check only what came after it. setUp resets shared static flags before each test, and
 * tearDown drops the link before destroying the screens.
 */
package com.tellavan.wonder_ai.activity.AiNova;

import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.flip;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.idle;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.next;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.tap;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.touch;
import static com.tellavan.wonder_ai.activity.AiNova.BleRobot.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.suke.widget.SwitchButton;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaBlockly.AinovaBlocklyActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaBlockly.GifActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaBuild.AiNovaBuildActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaBuild.PartActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage.AiNovaControlActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage.AiNovaControlHomePage;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage.AiNovaDrawLineActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage.AiNovaMultifunctionActivity;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage.AiNovaSimplePatrolActivity;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.utils.Parameters;
import com.tellavan.wonderai.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The AiNova screens, reached the way a person reaches them: the home page, connected to the robot
 * through its Bluetooth button and search dialog, then the tiles. The robot is played through
 * Robolectric's Bluetooth shadows ({@link BleRobot}); the checks are the "CMD|...$" commands that
 * reached it and what the screens show from its replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AiNovaScreensTest {
    /**
     * Every screen started through start, in order; tearDown destroys the ones still alive.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private BleRobot robot;

    @Before
    public void setUp() {
        // A new robot is made for each test, so received starts out empty.
        robot = new BleRobot();
        // These static fields outlive a screen, so they are reset to the values the tests assume.
        // For example, threshold 60 makes 123 cm read as clear and 30 cm as blocked.
        TitleActivity.BluetoothPromptToas = false;
        AiNovaControlActivity.controlMode = true;
        AiNovaControlActivity.Obstacle = false;
        AiNovaSimplePatrolActivity.isPlaying = false;
        Parameters.AiNova_Obstacle_Threshold = 60;
    }

    @After
    public void tearDown() {
        // The link is dropped before the screens are destroyed.
        robot.drop();
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    @Test
    public void homeOpensControlBuildAndBlocklyWithTheAnimationOnTop() {
        AiNovaHomePage home = start(AiNovaHomePage.class, null);
        tap(home, R.id.ll_control);
        assertEquals(AiNovaControlHomePage.class.getName(), next(home).getComponent().getClassName());
        tap(home, R.id.ll_build);
        assertEquals(AiNovaBuildActivity.class.getName(), next(home).getComponent().getClassName());
        tap(home, R.id.ll_blockly);
        // One tap starts two screens, and both intents are followed with the animation first.
        GifActivity gif = follow(home, GifActivity.class);
        follow(home, AinovaBlocklyActivity.class);
        // The animation closes itself after 1.2 s, uncovering the Blockly screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(gif.isFinishing());
    }

    @Test
    public void buildListOpensTheImageOfTheTappedStep() {
        AiNovaHomePage home = start(AiNovaHomePage.class, null);
        tap(home, R.id.ll_build);
        AiNovaBuildActivity build = follow(home, AiNovaBuildActivity.class);
        ListView steps = build.findViewById(R.id.lv_parts);
        // The list holds three steps, and the item at position 1 opens the part1_ch image.
        assertEquals(3, steps.getAdapter().getCount());
        steps.performItemClick(steps.getChildAt(1), 1, 1);
        PartActivity part = follow(build, PartActivity.class);
        ImageView image = part.findViewById(R.id.iv_show);
        assertEquals(R.drawable.part1_ch, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void controlHomeOffersTheConnectionUntilConnectedThenOpensTheModes() {
        AiNovaHomePage home = start(AiNovaHomePage.class, null);
        tap(home, R.id.ll_control);
        AiNovaControlHomePage modes = follow(home, AiNovaControlHomePage.class);
        // With no link yet, tile 0 starts no screen (opened ignores intents without a component)
        // and shows the search popup instead.
        tile(modes, 0).performClick();
        assertNull(opened(modes));
        PopupWindow search = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(search.isShowing());
        search.dismiss();
        // Once connected, tiles 0 to 3 open the four mode screens in the order of this array.
        robot.connectFrom(modes);
        Class<?>[] opened = {AiNovaControlActivity.class, AiNovaSimplePatrolActivity.class,
                AiNovaDrawLineActivity.class, AiNovaMultifunctionActivity.class};
        for (int i = 0; i < opened.length; i++) {
            tile(modes, i).performClick();
            assertEquals(opened[i].getName(), next(modes).getComponent().getClassName());
        }
    }

    @Test
    public void controlDrivesWithTheJoystickSetsTheLampAndStopsOnLeaving() {
        AiNovaControlActivity screen = mode(0, AiNovaControlActivity.class);
        View stick = screen.findViewById(R.id.hand_shake);
        // Pressing the top centre of the joystick drives forward with CMD|2|50|50$, and the
        // release sends the stop command CMD|2|0|0$.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        assertEquals("CMD|2|50|50$", robot.last());
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        assertEquals("CMD|2|0|0$", robot.last());
        // Switch 3 sets the lamp colour.
        flip(screen, R.id.switch_button3);
        assertEquals("CMD|5|160|32|240$", robot.last());
        // The claw dialog's reset button puts the servo back to 100.
        tap(screen, R.id.ll_claws);
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.bt1).performClick();
        assertEquals("CMD|9|2|100|1000$", robot.last());
        // The mark is taken just before leaving, so only the commands sent while leaving are
        // checked.
        int mark = robot.received.size();
        tap(screen, R.id.left_button);
        assertTrue(screen.isFinishing());
        // Destroying the control screen is what sends the lamp off and motor stop commands, in
        // that order.
        screens.get(screens.size() - 1).pause().stop().destroy();
        robot.assertSince(mark, "CMD|5|0|0|0$", "CMD|2|0|0$");
    }

    @Test
    public void tiltSteeringDrivesOutsideTheLevelZoneOnlyOnChanges() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor has to exist before the screen starts, so the screen can register
        // for it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        AiNovaControlActivity screen = mode(0, AiNovaControlActivity.class);
        // Switch 1 turns on tilt steering.
        flip(screen, R.id.switch_button1);
        int mark = robot.received.size();
        // A pitch of -30 drives forward. -35 gives the same command and is not sent again. A roll
        // of 30 turns left with -50|50. The reading 5,10 is inside the level zone, so it stops.
        // That makes three commands.
        tilt(sensors, 0, -30);
        tilt(sensors, 0, -35);
        tilt(sensors, 30, 0);
        tilt(sensors, 5, 10);
        robot.assertSince(mark, "CMD|2|50|50$", "CMD|2|-50|50$", "CMD|2|0|0$");
        // Meanwhile the joystick is ignored.
        View stick = screen.findViewById(R.id.hand_shake);
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        // The joystick press changes nothing, and the last command is still the stop.
        assertEquals("CMD|2|0|0$", robot.last());
    }

    @Test
    public void obstacleModeDrivesByTheDistanceTheRobotReports() throws Exception {
        AiNovaControlActivity screen = mode(0, AiNovaControlActivity.class);
        driveInObstacleMode(screen);
        // The display shows 0123 for the 123 cm reply.
        assertDigits(screen, R.drawable.seg_0, R.drawable.seg_1, R.drawable.seg_2, R.drawable.seg_3);
        // 30 cm is below the threshold of 60, so the robot turns with CMD|2|20|-20$, and the
        // display shows 0030.
        robot.send("CMD|4|30$");
        waitUntil(() -> "CMD|2|20|-20$".equals(robot.last()));
        assertDigits(screen, R.drawable.seg_0, R.drawable.seg_0, R.drawable.seg_3, R.drawable.seg_0);
        // Meanwhile the joystick is ignored.
        int mark = robot.received.size();
        View stick = screen.findViewById(R.id.hand_shake);
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        // Only the commands sent after the mark are checked for the joystick's forward drive.
        assertFalse(robot.received.subList(mark, robot.received.size()).contains("CMD|2|50|50$"));
        touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        // Switching the mode off stops the robot once and ends the polling.
        flip(screen, R.id.switch_button2);
        waitUntil(() -> "CMD|2|0|0$".equals(robot.last()));
        assertNothingSentForASecond();
        assertDigits(screen, R.drawable.seg_0, R.drawable.seg_0, R.drawable.seg_0, R.drawable.seg_0);
    }

    @Test
    public void obstacleModeEndsWithTheScreenThatRanIt() throws Exception {
        AiNovaControlActivity screen = mode(0, AiNovaControlActivity.class);
        driveInObstacleMode(screen);
        tap(screen, R.id.left_button);
        // Destroying the screen ends obstacle mode with it.
        screens.get(screens.size() - 1).pause().stop().destroy();
        // Opened again, its obstacle switch is off: nothing drives the robot, the joystick does.
        AiNovaControlActivity again = start(AiNovaControlActivity.class, null);
        assertNothingSentForASecond();
        View stick = again.findViewById(R.id.hand_shake);
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, stick.getHeight() * 0.1f);
        assertEquals("CMD|2|50|50$", robot.last());
    }

    @Test
    public void controlClosesWhenTheRobotDropsTheLinkAndTheBatteryShowsItsLevel() throws Exception {
        AiNovaControlActivity screen = mode(0, AiNovaControlActivity.class);
        TextView level = screen.findViewById(R.id.tv_electricity);
        ImageView icon = screen.findViewById(R.id.iv_electricity);
        // Each pair is a reported level and the icon expected for it, from 85 (battery_1) down to
        // 0 (battery_0).
        int[][] bands = {{85, R.drawable.battery_1}, {61, R.drawable.battery_2}, {41, R.drawable.battery_3},
                {35, R.drawable.battery_4}, {1, R.drawable.battery_5}, {0, R.drawable.battery_0}};
        for (int[] band : bands) {
            robot.send("CMD|3|" + band[0] + "$");
            // The wait lasts until the label shows the level with a percent sign, and then the
            // icon is checked.
            waitUntil(() -> (band[0] + "%").equals(level.getText().toString()));
            assertEquals(band[1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        robot.drop();
        // When the link drops, the screen finishes, the label is cleared and the plain battery
        // icon is shown again.
        waitUntil(() -> screen.isFinishing() && level.getText().length() == 0);
        assertEquals(R.drawable.battery, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void simplePatrolStartsAndStopsWithThePlayButton() {
        AiNovaSimplePatrolActivity screen = mode(1, AiNovaSimplePatrolActivity.class);
        // The first tap sends CMD|6|4$ and shows pause, and the second tap sends CMD|6|0$ and
        // shows run.
        tap(screen, R.id.iv_play);
        assertEquals("CMD|6|4$", robot.last());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) screen.findViewById(R.id.iv_play)).getDrawable()).getCreatedFromResId());
        tap(screen, R.id.iv_play);
        assertEquals("CMD|6|0$", robot.last());
        assertEquals(R.drawable.run, shadowOf(((ImageView) screen.findViewById(R.id.iv_play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void simplePatrolStartsOnTheFirstPressAfterComingBack() {
        AiNovaSimplePatrolActivity screen = mode(1, AiNovaSimplePatrolActivity.class);
        tap(screen, R.id.iv_play);
        tap(screen, R.id.left_button);
        // The screen is left while patrolling, so on return the first tap must start the patrol
        // rather than stop it.
        screens.get(screens.size() - 1).pause().stop().destroy();
        AiNovaSimplePatrolActivity again = start(AiNovaSimplePatrolActivity.class, null);
        tap(again, R.id.iv_play);
        assertEquals("CMD|6|4$", robot.last());
        assertEquals(R.drawable.pause, shadowOf(((ImageView) again.findViewById(R.id.iv_play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawLineRunsThePresetSquareCornerByCorner() {
        AiNovaDrawLineActivity screen = mode(2, AiNovaDrawLineActivity.class);
        // ib1 picks the preset square, and the mark comes after the pick, so only the run is
        // checked.
        tap(screen, R.id.ib1);
        int mark = robot.received.size();
        ImageView play = screen.findViewById(R.id.iv_drawline_play);
        play.performClick();
        assertEquals(R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // The car's run is drawn frame by frame (as the window would); the frames send the square's
        // corners as offsets from the start (bottom left of a 400 px square), y pointing up.
        View path = screen.findViewById(R.id.drawPath);
        // The canvas matches the view's size, so drawing the view runs the same path it would run
        // on screen.
        Canvas canvas = new Canvas(Bitmap.createBitmap(path.getWidth(), path.getHeight(), Bitmap.Config.ARGB_8888));
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            private int frames;

            @Override
            public void doFrame(long frameTimeNanos) {
                path.draw(canvas);
                // A new frame is posted until five commands past the mark have arrived, with a cap
                // of 2000 frames so the loop ends even if commands never arrive.
                if (robot.received.size() < mark + 5 && ++frames < 2000) {
                    Choreographer.getInstance().postFrameCallback(this);
                }
            }
        });
        // Idling runs the posted frame callbacks.
        idle();
        robot.assertSince(mark, "CMD|7$", "CMD|8|0|400$", "CMD|8|400|400$", "CMD|8|400|0$", "CMD|8|0|0$");
    }

    @Test
    public void multifunctionKeepsOneModeOn() {
        AiNovaMultifunctionActivity screen = mode(3, AiNovaMultifunctionActivity.class);
        // These are the on and off labels the mode rows show.
        String on = screen.getString(R.string.ainova_multifunction_5);
        String off = screen.getString(R.string.ainova_multifunction_6);
        int mark = robot.received.size();
        flip(screen, R.id.switch_button1);
        flip(screen, R.id.switch_button2);
        // Switching to mode 2 turns switch 1 off without a stop that would end mode 2.
        robot.assertSince(mark, "CMD|6|1$", "CMD|6|2$");
        assertFalse(((SwitchButton) screen.findViewById(R.id.switch_button1)).isChecked());
        assertEquals(off, ((TextView) screen.findViewById(R.id.tv1)).getText().toString());
        assertEquals(on, ((TextView) screen.findViewById(R.id.tv2)).getText().toString());
        // Turning the last mode off sends the single stop, CMD|6|0$.
        flip(screen, R.id.switch_button2);
        robot.assertSince(mark, "CMD|6|1$", "CMD|6|2$", "CMD|6|0$");
    }

    @Test
    public void modeSwitchesWarnInsteadOfSendingWithoutALink() {
        AiNovaMultifunctionActivity screen = mode(3, AiNovaMultifunctionActivity.class);
        // With the link dropped, the switch must show the Bluetooth toast.
        robot.drop();
        flip(screen, R.id.switch_button3);
        assertEquals(screen.getString(R.string.tips_open_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    /** Home page → connect → Control tile → mode tile i → that mode's screen. */
    private <T extends Activity> T mode(int tile, Class<T> cls) {
        AiNovaHomePage home = start(AiNovaHomePage.class, null);
        // The link is made on the home page before the Control tile is tapped, so the mode tiles
        // open their screens.
        robot.connectFrom(home);
        tap(home, R.id.ll_control);
        AiNovaControlHomePage modes = follow(home, AiNovaControlHomePage.class);
        tile(modes, tile).performClick();
        return follow(modes, cls);
    }

    /** The screen the page started last, if any (permission requests are not screens). */
    private static Intent opened(Activity page) {
        // Intents are taken in turn until one names a screen; intents without a component are
        // skipped.
        for (Intent intent = next(page); intent != null; intent = next(page)) {
            if (intent.getComponent() != null) {
                return intent;
            }
        }
        // There were no intents, or none of them named a screen.
        return null;
    }

    private static View tile(Activity page, int i) {
        ViewGroup tiles = page.findViewById(R.id.id_hsll);
        // Tile i is the image inside child i of the horizontal tile row.
        return tiles.getChildAt(i).findViewById(R.id.horizon_img);
    }

    /** Starts the screen the given one started last, checking that it is cls. */
    private <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = next(from);
        // The intent's class must be cls before the screen is started from that intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // A null intent builds the activity with its default launch intent.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        screens.add(controller.setup());
        return controller.get();
    }

    /** Tilts the phone: roll (values[1], positive to the left) and pitch (values[2], negative forward). */
    private static void tilt(SensorManager sensors, float roll, float pitch) {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The array holds values[0], roll and pitch, and values[0] is always 0 here.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f, roll, pitch}).build());
        idle();
    }

    /** The four digits of the ultrasonic distance display. */
    /**
     * Switches obstacle mode on: it asks for the distance every 300 ms and, told 123 cm (above
     * the threshold, 60), drives on.
     */
    private void driveInObstacleMode(AiNovaControlActivity screen) throws InterruptedException {
        // Switch 2 turns on obstacle mode.
        flip(screen, R.id.switch_button2);
        waitUntil(() -> {
            // Each check moves the clock 300 ms, one polling interval, until a distance request
            // CMD|4$ has gone out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return robot.received.contains("CMD|4$");
        });
        // 123 cm is above the threshold of 60, so the robot drives forward with CMD|2|50|50$.
        robot.send("CMD|4|123$");
        waitUntil(() -> "CMD|2|50|50$".equals(robot.last()));
    }

    /** A second of the screen's clock passes and the robot gets nothing. */
    private void assertNothingSentForASecond() throws InterruptedException {
        int mark = robot.received.size();
        // Ten rounds give a second of looper time, and the real 50 ms sleeps give other threads
        // time to send if they were going to.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(mark, robot.received.size());
    }

    private static void assertDigits(Activity screen, int... digits) {
        // The digit images are listed most significant first, so 123 reads as 0,1,2,3.
        int[] ids = {R.id.num1_imag, R.id.num2_imag, R.id.num3_imag, R.id.num4_imag};
        for (int i = 0; i < ids.length; i++) {
            ImageView digit = screen.findViewById(ids[i]);
            // The message names the digit that does not match.
            assertEquals("digit " + i, digits[i], shadowOf(digit.getDrawable()).getCreatedFromResId());
        }
    }
}
