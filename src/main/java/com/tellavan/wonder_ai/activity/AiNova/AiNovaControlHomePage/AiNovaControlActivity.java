/*
 * Drives a Bluetooth robot from one screen by sending text commands through sendBatteryCMD.
 * Joystick directions or phone tilt pick the drive command, a colour wheel and switch set the
 * light, a dialog slider steps a servo angle, and an obstacle mode steers from distance readings.
 * A Timer posts message 24 to mHandler every 50 ms. On the UI thread, that tick starts or stops a
 * 300 ms loop that posts message 251, drives by the stored reading against the threshold, and
 * closes the screen once the connection is gone. The static controlMode and Obstacle flags gate
 * both steering paths, and servo stepping runs on worker threads that share currentAngleInfos,
 * adjustingServos and servoGeneration with the slider callbacks.
 */
package com.tellavan.wonder_ai.activity.AiNova.AiNovaControlHomePage;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.tellavan.wonder_ai.R;
import com.tellavan.wonder_ai.activity.AiNova.AiNovaHomePage;
import com.tellavan.wonder_ai.activity.TitleActivity;
import com.tellavan.wonder_ai.dialog.NormalDialog;
import com.tellavan.wonder_ai.dialog.SearchDeviceDialog;
import com.tellavan.wonder_ai.utils.CommandConstant;
import com.tellavan.wonder_ai.utils.Parameters;
import com.tellavan.wonder_ai.utils.ToastUtils;
import com.tellavan.wonder_ai.component.HandShake;
import com.tellavan.wonder_ai.weight.colorpicker.ColorObserver;
import com.tellavan.wonder_ai.weight.colorpicker.ColorPickerView;
import com.suke.widget.SwitchButton;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives joystick directions through HandShake.DirectionListener and orientation readings
 * through SensorEventListener, and both paths end in sendBatteryCMD.
 */
public class AiNovaControlActivity extends TitleActivity implements HandShake.DirectionListener,
        SensorEventListener {

    /**
     * True steers by joystick and false steers by tilt; because the field is static, the choice
     * carries into the next instance of this screen.
     */
    public static boolean controlMode = true;

    private HandShake handShakeView;
    private SensorManager mSensorManager;
    /**
     * Holds the last direction sent: -2 for none, 0 to 3 for a direction, -1 after a joystick
     * stop. Tilt steering compares against it, so each change is sent only once.
     */
    private int curOriention = -2;
    public static float force_x = 270, force_y = 270;

    /**
     * True while runnableUltrasonic is scheduled, so the 50 ms tick schedules it only once.
     */
    private boolean start;

    private Handler mHandler;

    /**
     * Band edges in degrees. With roll between -15 and 30 and pitch between -15 and 15, the phone
     * counts as level and the robot is stopped.
     */
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;

    private SwitchButton switchButton1, switchButton2, switchButton3;
    private SeekBar seekbar;
    private TextView tv_size1;
    /**
     * Lantern mirrors the light switch, and start1 is true while the obstacle switch is on.
     * Obstacle_start marks that obstacle driving has sent commands, so one stop is sent after the
     * mode ends.
     */
    private boolean Lantern = false, lantern_one = true, Obstacle_start = false, start1 = false;
    public static boolean Obstacle;


    /**
     * Four digit images that show the distance reading, thousands digit first.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];

    private ColorPickerView colorPickerView;
    /**
     * Drives the 50 ms tick; it is cancelled in onDestroy, after which it accepts no more tasks.
     */
    Timer timer = new Timer();

    private Vibrator mVibrator;
    private LinearLayout ll_claws;
    /**
     * Reassigned each time the dialog opens, so adjustServo and runnableCmds always use the newest
     * ones; neither may run before the dialog has been opened once.
     */
    private SeekBar seekbar1 = null;
    private TextView tv1 = null;
    private AlertDialog dialog;

    /**
     * 当前的角度信息
     */
    private volatile int currentAngleInfos = 100;

    /**
     * True while a stepping thread should keep looping. It is set by the first slider move and
     * cleared on release or when the slider rests at 1.
     */
    private volatile boolean adjustingServos = false;

    /**
     * Raised on the UI thread each time a stepping thread is created; only the newest one loops.
     */
    private volatile int servoGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ainova_control);
        setLeftBtn(true);
        showLeftBtn(true);
        showRightBtn(true);
        showLogo(false);
        showLogo_tv(true, getString(R.string.ainova_control_1));
        showTv_electricity(true, "");
        showIv_electricity(true, R.drawable.battery);

        // The handler is created on the UI thread, so timer and polling messages are handled there
        // whatever thread sends them.
        mHandler = new Handler(new MsgCallBack());

        handShakeView = findViewById(R.id.hand_shake);
        handShakeView.setDirectionListener(this);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        images_ultrasonic[0] = findViewById(R.id.num1_imag);
        images_ultrasonic[1] = findViewById(R.id.num2_imag);
        images_ultrasonic[2] = findViewById(R.id.num3_imag);
        images_ultrasonic[3] = findViewById(R.id.num4_imag);

        // The obstacle switch starts unchecked on a new screen, so the mode starts off as well.
        Obstacle = false;
        SetTimerTask50ms();
        GetSwitchButton();
        // The steering mode carries over to a new screen (controlMode is static), so the tilt
        // switch shows it.
        switchButton1.setChecked(!controlMode);
        SetTimerTask50ms1();

        colorPickerView = findViewById(R.id.colorPicker);
        colorPickerView.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                if (!fromUser) return; // the wheel's starting colour
                // Picking a colour while the light is off first checks the light switch, so the
                // switch state matches the lamp before the new colour is sent.
                if (!Lantern) {
                    switchButton3.setChecked(true);
                    Lantern = true;
                }
                onColorChanged(color);
            }
        });
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        ll_claws = findViewById(R.id.ll_claws);
        ll_claws.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 弹出对话框，对话框中包含的是修改舵机角度的seekbar
                AlertDialog.Builder dialog1 = new AlertDialog.Builder(AiNovaControlActivity.this);
                View view1 = LayoutInflater.from(AiNovaControlActivity.this).inflate(R.layout.layout_ainova_steering_clasw_dialog, null);
                RelativeLayout rlSeekBar = (RelativeLayout) view1.findViewById(R.id.rl_seekbar);
                seekbar1 = (SeekBar) view1.findViewById(R.id.seekbar);
                tv1 = (TextView) view1.findViewById(R.id.tv1);
                tv1.setText(String.valueOf(currentAngleInfos));
                Button bt1 = (Button) view1.findViewById(R.id.bt1);
                // measure(0, 0) asks for the unconstrained size, which gives a height before
                // layout. The thumb is a square of twice that height minus 20 px, so a 50 px row
                // gives an 80 px thumb.
                rlSeekBar.measure(0, 0);
                int height = rlSeekBar.getMeasuredHeight() * 2 - 20;
                BitmapDrawable newThumb = getNewDrawable(AiNovaControlActivity.this, R.drawable.seekbar_reset, height, height);
                seekbar1.setThumb(newThumb);
                seekbar1.setPadding(0, 0, 0, 0);
                seekbar1.setThumbOffset(0);
                dialog1.setView(view1);
                seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Only the first move of a drag starts a thread; later moves only change
                        // the progress that the thread reads every 100 ms.
                        if (!adjustingServos) {
                            adjustingServos = true;
                            new Thread(new adjustAngleThread()).start();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The slider snaps back to its rest value before the flag is cleared, so
                        // the onProgressChanged this triggers still sees adjustingServos as true
                        // and starts no new thread.
                        seekbar1.setProgress(1);
                        adjustingServos = false;
                    }
                });
                bt1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!isConnected) {
                            ToastUtils.setToast(AiNovaControlActivity.this, R.string.tips_open_bluetooth);
                            return;
                        }
                        // Sends the servo straight to 100 and sets the shared angle to match, so
                        // the next drag steps from 100; the helper thread only posts the label
                        // refresh.
                        sendBatteryCMD("CMD|9|2|100|1000$");
                        currentAngleInfos = 100;
                        new Thread(new adjustAngleThread1()).start();

                    }
                });
                dialog = dialog1.create();


                dialog.show();
                // Sized after show(), since the window's attributes are applied when it is shown.
                // A 1080 by 1920 screen gives 540 by 1536, because 1920 / 5 * 4 is worked in
                // integers.
                dialog.getWindow().setLayout(AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh / 5 * 4);
            }
        });
    }

    /**
     * Posted through tv1 so it runs on the UI thread, because the worker threads may not touch
     * views.
     */
    Runnable runnableCmds = new Runnable() {
        @Override
        public void run() {
            Log.d("niubility", "1text");
            tv1.setText(String.valueOf(currentAngleInfos));
        }
    };

    /**
     * Called from the stepping thread every 100 ms. Progress below 1 raises the angle by 5 up to
     * max, and progress above 1 lowers it by 5 down to 40. From 100 at progress 0, the angle
     * reaches 160 after 12 steps; the 13th step gives 165, which is clamped to 160, vibrates and
     * returns without sending, so holding at a limit vibrates on each step.
     */
    private void adjustServo(int max) {
        if (seekbar1.getProgress() < 1) {
            this.currentAngleInfos += 5;
            if (this.currentAngleInfos > max) {
                this.currentAngleInfos = max;
                playVibrator();
                return;
            }
        } else if (seekbar1.getProgress() > 1) {
            this.currentAngleInfos -= 5;
            if (this.currentAngleInfos < 40) {
                this.currentAngleInfos = 40;
                playVibrator();
                return;
            }
        } else {
            adjustingServos = false;
        }
        // Each step sends the new angle, and the label follows through the UI thread.
        sendBatteryCMD("CMD|9|2|" + this.currentAngleInfos + "|50$");
        Log.d("niubility", "cmd : =       CMD|9|2|" + this.currentAngleInfos + "|50$");
        tv1.post(runnableCmds);
    }

    private void playVibrator() {
        if (mVibrator != null) {
            mVibrator.vibrate(30);
        }
    }

    // 调节舵机角度的线程
    class adjustAngleThread implements Runnable {
        /**
         * The generation is taken on the UI thread when the runnable is built, so a new drag that
         * starts before an older thread wakes makes that older thread exit.
         */
        private final int generation = ++servoGeneration;

        @Override
        public void run() {
            // Stops once the slider is released or a newer stepping thread has been created; 160
            // is the upper angle limit passed to each step.
            while (adjustingServos && generation == servoGeneration) {
                adjustServo(160);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only refreshes the angle label after the reset button.
     */
    class adjustAngleThread1 implements Runnable {
        @Override
        public void run() {
            tv1.post(runnableCmds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only while the screen is in the foreground. TYPE_ORIENTATION reports pitch in
        // values[1] and roll in values[2], in degrees, at the fast game rate.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(this);
        // Turns the light off and stops the motors before the screen goes, then stops the polling
        // loop and the 50 ms tick.
        sendBatteryCMD("CMD|5|0|0|0$");
        sendBatteryCMD("CMD|2|0|0$");
        mHandler.removeCallbacks(runnableUltrasonic);
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDirection(int direction) {
        // Joystick input is ignored in tilt mode and while obstacle mode drives the robot.
        if (!controlMode) {
            return;
        }
        if (!isConnected) {
            ToastUtils.setToast(AiNovaControlActivity.this, R.string.tips_open_bluetooth);
        } else {
            if (Obstacle) {
                return;
            }
            // Stored so that tilt steering, if chosen later, resends only on a change; joystick
            // commands themselves are sent on every callback.
            curOriention = direction;
            // Direction codes 0 to 3 and -1 each map to one fixed command. Any other code sends
            // nothing but is still stored in curOriention.
            switch (direction) {
                case 0:
                    sendBatteryCMD("CMD|2|50|50$");
                    break;
                case 1:
                    sendBatteryCMD("CMD|2|40|-40$");
                    break;
                case 2:
                    sendBatteryCMD("CMD|2|-50|-50$");
                    break;
                case 3:
                    sendBatteryCMD("CMD|2|-40|40$");
                    break;
                case -1://停止
                    sendBatteryCMD("CMD|2|0|0$");
                    break;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        // Tilt steers only when controlMode is false, and each reading needs a connection and
        // obstacle mode switched off.
        if (controlMode) return;
        if (!isConnected) {
            ToastUtils.setToast(AiNovaControlActivity.this, R.string.tips_open_bluetooth);
        } else {
            if (Obstacle) {
                return;
            }
            float[] values = sensorEvent.values;
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                // Inside the band the robot is stopped once, and later level readings send nothing
                // until the phone tilts out again.
                if (values[2] > FORWARD_ANGLE
                        && values[2] < BACKWARD_ANGLE
                        && values[1] < LEFT_ANGLE
                        && values[1] > RIGHT_ANGLE) {
                    if (curOriention != -2) {
                        sendBatteryCMD("CMD|2|0|0$");
                        handShakeView.setOriention(-2);
                        curOriention = -2;
                    }
                    return;
                }

                // Measures how far each axis has passed its band, and is zero when the axis is
                // inside it. For roll -25 and pitch 20, forwardAngle = |-25 + 15| = 10 and
                // sideAngle = |20 - 15| = 5, so the roll axis wins.
                double forwardAngle = 0;
                if (values[2] > BACKWARD_ANGLE) {
                    forwardAngle = Math.abs(values[2] - BACKWARD_ANGLE);
                } else if (values[2] < FORWARD_ANGLE) {
                    forwardAngle = Math.abs(values[2] - FORWARD_ANGLE);
                }

                double sideAngle = 0;
                if (values[1] < RIGHT_ANGLE) {
                    sideAngle = Math.abs(values[1] - RIGHT_ANGLE);
                } else if (values[1] > LEFT_ANGLE) {
                    sideAngle = Math.abs(values[1] - LEFT_ANGLE);
                }

                // The larger overshoot picks the axis. Ties, including two zero overshoots at an
                // exact band edge, go to the side branch.
                if (forwardAngle > sideAngle) {
                    // Equality with the distance from FORWARD_ANGLE tells which edge was crossed.
                    // In the example 10 == 10, so code 0 and CMD|2|50|50 are sent; past 30 the two
                    // values differ by 45, so code 2 is used.
                    if (forwardAngle == Math.abs(values[2] - FORWARD_ANGLE)) {
                        if (curOriention != 0) {
                            sendBatteryCMD("CMD|2|50|50$");
                            handShakeView.setOriention(0);
                            curOriention = 0;
                        }
                    } else {
                        if (curOriention != 2) {
                            sendBatteryCMD("CMD|2|-40|-40$");
                            handShakeView.setOriention(2);
                            curOriention = 2;
                        }
                    }
                } else {
                    // Pitch above 15 matches this distance and gives code 3. Pitch below -15
                    // differs by 30 and gives code 1.
                    if (sideAngle == Math.abs(values[1] - LEFT_ANGLE)) {
                        if (curOriention != 3) {
                            sendBatteryCMD("CMD|2|-50|50$");
                            handShakeView.setOriention(3);
                            curOriention = 3;
                        }
                    } else {
                        if (curOriention != 1) {
                            sendBatteryCMD("CMD|2|40|-40$");
                            handShakeView.setOriention(1);
                            curOriention = 1;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void GetSwitchButton() {
        switchButton1 = findViewById(R.id.switch_button1);
        switchButton1.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!isConnected) {
                    ToastUtils.setToast(AiNovaControlActivity.this, R.string.tips_open_bluetooth);
                }
                // Checked selects tilt steering, and the mode changes even when not connected.
                // Unchecking returns to the joystick and resets curOriention to -2, so tilt later
                // starts from no direction.
                if (isChecked) {
                    controlMode = false;
                } else {
                    controlMode = true;
                    handShakeView.setOriention(-2);
                    curOriention = -2;
                }
            }
        });

        switchButton2 = findViewById(R.id.switch_button2);
        switchButton2.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!isConnected) {
                    ToastUtils.setToast(AiNovaControlActivity.this, R.string.tips_open_bluetooth);
                }
                // Switching obstacle mode on also unchecks the tilt switch, and start1 lets the
                // next 50 ms tick begin polling. Switching it off stops the polling loop and
                // clears start, so polling can be rescheduled later.
                if (isChecked) {
                    Obstacle = true;
                    switchButton1.setChecked(false);
                    start1 = true;
                } else {
                    Obstacle = false;
                    start1 = false;
                    mHandler.removeCallbacks(runnableUltrasonic);
                    start = false;
                }
            }
        });
        seekbar = findViewById(R.id.seekbar);
        tv_size1 = findViewById(R.id.tv_size1);
        tv_size1.setText(String.valueOf(Parameters.AiNova_Obstacle_Threshold));
        // Slider progress is the threshold minus 40: a threshold of 60 shows progress 20, and
        // progress 0 means 40.
        seekbar.setProgress(Parameters.AiNova_Obstacle_Threshold - 40);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 40));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tv_size1.setText(String.valueOf(seekBar.getProgress() + 40));
                // The label follows the drag, but the shared threshold changes only on release.
                Parameters.AiNova_Obstacle_Threshold = seekBar.getProgress() + 40;
            }
        });
        switchButton3 = findViewById(R.id.switch_button3);
        switchButton3.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning the light on resends the last colour, which is 160, 32, 240 before any
                // pick; turning it off sends zeros.
                if (isChecked) {
                    String cmd = "CMD|5|" + red + "|" + green + "|"
                            + blue + "$";
                    sendBatteryCMD(cmd);
                    Lantern = true;
                } else {
                    //关闭灯光
                    sendBatteryCMD("CMD|5|0|0|0$");
                    Lantern = false;
                }
            }
        });
    }

    int colorIndex = 8;
    int red = 160, green = 32, blue = 240;

    public void onColorChanged(int color) {
        if (!isConnected) return;
        // Splits packed RGB and ignores alpha, so 0xFF336699 gives 51, 102 and 153. While
        // disconnected the method returns before this, so the stored colour stays unchanged.
        red = (color & 0xff0000) >> 16;
        green = (color & 0x00ff00) >> 8;
        blue = (color & 0x0000ff);
        String cmd = "CMD|5|" + red + "|" + green + "|"
                + blue
                + "$";
        Log.d("niubility", "cmd : =" + cmd);
        sendBatteryCMD(cmd);
    }

    /**
     * Splits a reading into four decimal digits, so 1234 gives 1, 2, 3 and 4. Java division
     * truncates toward zero, so -1 gives 0, 0, 0 and -1, and the last image keeps its old digit.
     */
    public void setCurrentDistance(int distanceCode_) {
        int num1_n1 = distanceCode_ / 1000;
        int num1_n2 = (distanceCode_ % 1000) / 100;
        int num1_n3 = ((distanceCode_ % 1000) % 100) / 10;
        int num1_n4 = ((distanceCode_ % 1000) % 100) % 10;
        // A thousands digit above 10, from readings of 11000 or more, leaves the display
        // unchanged. A digit of 10 matches no image, so the first image stays as it was.
        if (num1_n1 <= 10) {
            this.setUltrasonicImag(0, num1_n1);
            this.setUltrasonicImag(1, num1_n2);
            this.setUltrasonicImag(2, num1_n3);
            this.setUltrasonicImag(3, num1_n4);
        }
    }

    //超声波图标
    public void setUltrasonicImag(int index, int num) {
        // Any value outside 0 to 9 matches no case and leaves the image unchanged.
        switch (num) {
            case 0:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_0);
                break;
            case 1:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_1);
                break;
            case 2:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_2);
                break;
            case 3:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_3);
                break;
            case 4:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_4);
                break;
            case 5:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_5);
                break;
            case 6:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_6);
                break;
            case 7:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_7);
                break;
            case 8:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_8);
                break;
            case 9:
                this.images_ultrasonic[index].setImageResource(R.drawable.seg_9);
                break;
        }
    }

    public void SetTimerTask50ms1() {
        // The Timer thread only posts message 24 every 50 ms, starting at once; all handling
        // happens on the UI thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                Message message = new Message();
                message.what = 24;
                mHandler.sendMessage(message);
            }
        }, 0, 50);
    }

    @Override
    protected void onBackward(View view) {
        // Stops the polling loop before leaving.
        mHandler.removeCallbacks(runnableUltrasonic);
        finish();
    }

    @Override
    protected void onRightBtn(View view) {
        onRightBtn();
    }

    /**
     * If Bluetooth is on and connected, the user is asked to confirm a disconnect. If it is on but
     * not connected, a device search opens and the chosen device is connected. If Bluetooth is
     * off, the system Bluetooth settings open.
     */
    public void onRightBtn() {
        Log.d("niubility", "111");
        mayRequestLocation();
        if (mBluetoothAdapter.isEnabled()) {
            if (isConnected) {
                NormalDialog.createDialog(this, AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh / 2,
                        getString(R.string.disconnect_tips_title), getString(R.string.disconnect_tips_connect), false, new NormalDialog.OnNormalDialogtClickListener() {
                            @Override
                            public void onNormalDialogClick(boolean confirm) {
                                if (confirm) {
                                    bleManager.stop();
                                }
                            }
                        }).showDialog();
            } else {
                SearchDeviceDialog.createDialog(this, AiNovaHomePage.screenWidth / 2, AiNovaHomePage.screenHigh * 5 / 6, new SearchDeviceDialog.OnDeviceSelectedListener() {
                    @Override
                    public void onDeviceSelected(BluetoothDevice device) {
                        mBluetoothDevice = device;
                        bleManager.connect(device);
                        ToastUtils.setToast(AiNovaControlActivity.this, R.string.bluetooth_state_connecting);
                    }
                }).showDialog();
            }
        } else {
            ToastUtils.setToast(this, R.string.tips_open_bluetooth);
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intent);
        }
    }

    /**
     * On API 23 and later, Bluetooth device scans need location permission, so it is requested
     * here when missing. A toast comes first when the system says a rationale should be shown.
     */
    private void mayRequestLocation() {
        if (mBluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ToastUtils.setToast(this, R.string.open_local_permission_or_ble_not_use_normal);
                    }
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0x00);
                } else {
                    Log.e("niubitltiy", "***权限已开启");
                }
            } else {
                Log.e("niubitltiy", "****系统版本小于23");
            }
        }
    }

    /**
     * Decodes the resource and scales it to width by height with filtering. When the scaled bitmap
     * has no density, the drawable targets the screen's density.
     */
    public BitmapDrawable getNewDrawable(Activity activity, int id, int width, int height) {
        Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), id);
        Bitmap newbm = Bitmap.createScaledBitmap(bm, width, height, true);
        BitmapDrawable bmd = new BitmapDrawable(newbm);
        if (bmd.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
            bmd.setTargetDensity(activity.getResources().getDisplayMetrics());
        }
        return bmd;
    }

    class MsgCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            Log.d("mHandler", "msg.what : =" + msg.what);
            // Message 24 is the 50 ms tick, and 251 is sent by runnableUltrasonic every 300 ms.
            switch (msg.what) {
                case 24: {
                    if (isConnected) {
                        // Polling starts 300 ms after a tick finds obstacle mode on while
                        // connected, and only once.
                        if (start1) {
                            if (!start) {
                                mHandler.postDelayed(runnableUltrasonic, 300);
                                start = true;
                            }
                        }
                    } else {
                        if (start) {
                            mHandler.removeCallbacks(runnableUltrasonic);
                            start = false;
                        }
                        // Any tick that finds no connection stops polling and closes the screen.
                        finish();
                    }
                    // A reading of -1 is only displayed, and no drive command is sent for it, even
                    // in obstacle mode.
                    if (CommandConstant.AiNova_ULTRASONIC == -1) {
                        setCurrentDistance(CommandConstant.AiNova_ULTRASONIC);
                    } else if (Obstacle) {
                        if (CommandConstant.AiNova_ULTRASONIC > Parameters.AiNova_Obstacle_Threshold) {
                            sendBatteryCMD("CMD|2|50|50$");
                        } else {
                            sendBatteryCMD("CMD|2|20|-20$");
                        }
                        Obstacle_start = true;
                        setCurrentDistance(CommandConstant.AiNova_ULTRASONIC);
                    } else if (Obstacle_start) {
                        sendBatteryCMD("CMD|2|0|0$");
                        Obstacle_start = false;
                        setCurrentDistance(0);
                        CommandConstant.AiNova_ULTRASONIC = -1;
                    }
                    break;
                }
                case 251: {
                    Log.d("niubility", "超声波");
                    // Sent once per 251 message, so every 300 ms while polling runs.
                    String cmd = "CMD|4$";
                    sendBatteryCMD(cmd);
                    break;
                }
            }
            return true;
        }
    }

    /**
     * Reschedules itself every 300 ms and sends message 251 each time, until removeCallbacks
     * removes it.
     */
    Runnable runnableUltrasonic = new Runnable() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 251;
            mHandler.sendMessage(message);
            mHandler.postDelayed(this, 300);
        }
    };
}
