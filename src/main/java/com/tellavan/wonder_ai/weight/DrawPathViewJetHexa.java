/*
 * Lets the user sketch a route with a finger, or place a preset rectangle, triangle or circle,
 * then animates a vehicle bitmap along that route while turning its heading changes into drive
 * commands for a RunCarListener. A finished shape is painted once into an off-screen cache bitmap,
 * together with a clear icon at its start, and pathRun keeps the same geometry for PathMeasure
 * lookups during playback. startPlay runs a position animator, and onDraw turns its progress into
 * a point on pathRun. At each sampled point onDraw pauses that animator and runs an angle animator
 * over the heading change; the angle animator's end resumes the position animator. One layout pass
 * must happen before any drawing method runs, since init builds the cache, paths and animators
 * there.
 */
package com.tellavan.wonder_ai.weight;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.tellavan.wonderai.R;

import java.util.ArrayList;
import java.util.List;

public class DrawPathViewJetHexa extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    private static final String TAG = "vendor5";
    public Path path;
    public Path pathRun;
    /**
     * Frame counter shared by every instance, since it is static; onDraw uses it to sample the
     * offset every sixth playback frame, and cleanScreen and stop reset it to 0.
     */
    public static int i = 0;
    public Paint paint;
    int currentDirection = 0;
    /**
     * Screen position of the first playback frame, taken when i is 0; getX and getY are measured
     * from it.
     */
    public static int InitialX ;
    public static int InitialY ;
    /**
     * Casting NaN to int yields 0 in Java, so both offsets start at 0. onDraw sets getX to the x
     * offset from InitialX and getY to the negated y offset, so moving up the screen gives a
     * positive getY: from (100,400) to (130,350) gives getX 30 and getY 50.
     */
    public int getX = (int) Double.NaN;
    public int getY = (int) Double.NaN;
    /**
     * Raw touch samples of the current freehand stroke, or sampled points of the rectangle; every
     * new stroke or shape and cleanScreen clear it, and getCurrentPointArray hands out this live
     * list.
     */
    public ArrayList<CPoint> graphics = new ArrayList<CPoint>();
    private Paint paintInner;
    /**
     * Playback milliseconds per pixel of distance, so a 1000-pixel route plays for 10 seconds.
     */
    private final float TIME_DISTANCE = 10.0f;
    /**
     * Milliseconds per unit of heading difference for the angle animator; a difference of 30
     * between rotate and rotateback turns for 1500 ms.
     */
    private final float TIME_ANGLE = 50.0f;
    private float preX;
    private float preY;
    /**
     * Route length used both to time the position animator and to turn its 0..1 progress into a
     * PathMeasure distance. Freehand strokes sum the straight gaps between raw touch samples, and
     * presets compute it from their geometry.
     */
    private double distance;
    /**
     * 移动角度
     */
    private float phaseAngle;
    /**
     * 移动位置
     */
    private float phasePos;
    private Bitmap cacheBitmap = null;
    private Canvas cacheCanvas = null;
    /**
     * Clear icon drawn at (pressDownX, pressDownY); while cleanScreenFlag is set, a press inside
     * its bounds erases the drawing. Null means no icon is placed.
     */
    private Bitmap clearBitmap = null;
    private int bgWidth, bgHeight;
    /**
     * Heading the vehicle already faces, while rotate is the heading to turn to; when an angle
     * animation ends, rotateback takes the value of rotate.
     */
    private float rotateback = 0;
    /**
     * 创建一个小车图片的Bitmap对象
     */
    private Bitmap car = BitmapFactory.decodeResource(getResources(), R.drawable.qdee_drawline);
    /**
     * 小车图片的宽度
     */
    private int carWidth;
    /**
     * 小车图片的高度
     */
    private int carHeight;
    private boolean initFlag = false;
    /**
     * 移动角度的动画(Animator)
     */
    ObjectAnimator mAnimatorAngle;
    /**
     * 移动位置的动画(Animator)
     */
    ObjectAnimator mAnimatorPos;
    private Matrix matrix;
    /**
     * 小车是否正在沿轨迹运动
     */
    private boolean startRun = false;
    /**
     * 控制长按结束时是否取消画出来的图形
     */
    private boolean cleanScreenFlag = false;
    RectF rectF2;
    private CPoint startPoint;
    private Context mContext;
    private CPoint curPoint;
    /**
     * Last point where the vehicle was placed. (-1, -1) marks that no frame of the current run has
     * been drawn yet; the run's end and stop put it back to that value.
     */
    private CPoint pointBack = new CPoint(-1, -1);
    private final int ROTATE_NOT_START = 0;
    private final int ROTATE_START = 1;
    private final int ROTATE_OVER = 2;
    private final int ROTATE_READY = 3;
    /**
     * Steers onDraw. NOT_START and READY compute a new heading and start a turn, START
     * interpolates the turn, and OVER places the vehicle after the turn and moves on to READY.
     */
    private int rotateFlag = ROTATE_NOT_START;
    /**
     * 旋转的角度
     */
    private float rotate;
    private PathMeasure pathMeasure = null;
    /**
     * Center of the clear icon: the stroke's first touch, the rectangle's or triangle's start
     * corner, or the circle's first path point.
     */
    private float pressDownX, pressDownY;
    /**
     * Last command sent through the listener. A send is skipped when the command equals this
     * value, so a command repeats only after a different one was sent.
     */
    private int runType = RunCarListener.STOP_RUN;
    private boolean pauseFlag = false;
    /**
     * Distinct successive x positions of the vehicle. A value is appended only when it differs
     * from the last one, and the last two decide currentDirection.
     */
    List<Float> pointXs;

    public DrawPathViewJetHexa(Context context) {
        super(context);
        mContext = context;
    }

    public DrawPathViewJetHexa(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    public DrawPathViewJetHexa(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Receives drive commands from playback: onDraw sends GO_AHEAD, GO_AHEAD_SLOW, TURN_LEFT or
     * TURN_RIGHT, pause sends PAUSE_RUN, and the run's end, stop and cleanScreen send STOP_RUN.
     */
    public interface RunCarListener {
        int STOP_RUN = 0;// 停止
        int GO_AHEAD = 1;// 前进
        int GO_AHEAD_SLOW = 5;// 慢速前进
        int GO_BACK = 2;// 后退
        int TURN_LEFT = 3;// 左转
        int TURN_RIGHT = 4;// 右转

        int PAUSE_RUN = 6;// 暂停

        void onRunCar(int direction);
    }

    private RunCarListener runCarListenerListener;

    public RunCarListener getDirectionListener() {
        return runCarListenerListener;
    }

    public void setDirectionListener(RunCarListener runCar) {
        this.runCarListenerListener = runCar;
    }

    /**
     * Swaps the vehicle bitmap for the two matched names. Any other string keeps the current
     * bitmap, but its width and height are read again either way. equals is called on the
     * argument, so null throws.
     */
    public void setBitmapType(String deviceBitmapType) {
        if (deviceBitmapType.equals("JETHEXA")) {
            car = BitmapFactory.decodeResource(getResources(), R.drawable.jethexa_line);
        } else if (deviceBitmapType.equals("JETAUTO")) {
            car = BitmapFactory.decodeResource(getResources(), R.drawable.jetauto_line);
        }
        carWidth = car.getWidth();
        carHeight = car.getHeight();
        Log.d("drawPathView", "1111carWidth:" + carWidth + "        carHeight:" + carHeight);
    }


    /**
     * When false, touches are consumed without drawing. It is checked after the clear-icon
     * handling, so an existing drawing can still be erased.
     */
    private boolean canDrawFlag = true;

    public void setCanDrawFlag(boolean flag) {
        canDrawFlag = flag;
    }

    /**
     * Builds the drawing state once, from onLayout. The cache bitmap takes the first layout size;
     * later layout changes update bgWidth and bgHeight but do not rebuild it. The two animators
     * drive setPhasePos and setPhaseAngle by property name, so those setters must keep their
     * names, and both report updates and ends back to this view.
     */
    private void init() {
        pointXs = new ArrayList<>();
        initFlag = true;
        cacheBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);

        path = new Path();
        pathRun = new Path();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(15);
        // 设置连接处为圆弧，即使画的是矩形
        paint.setStrokeJoin(Paint.Join.ROUND);
        // 柔合效果
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setDither(true);

        paintInner = new Paint(Paint.DITHER_FLAG);
        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setAntiAlias(true);
        paintInner.setDither(true);

        pathMeasure = new PathMeasure();
        // 获得图片的宽高
        carWidth = car.getWidth();
        carHeight = car.getHeight();
        matrix = new Matrix();
        rotate = 0;
        rotateback = 0;
        distance = 0;
        curPoint = new CPoint(0, 0);
        startPoint = new CPoint(0, 0);
        // 位置变化的动画
        mAnimatorPos = ObjectAnimator.ofFloat(this, "phasePos", 0, 1);
        // 添加动画更新监听事件
        mAnimatorPos.addUpdateListener(this);
        // 添加动画播放各阶段的监听事件
        mAnimatorPos.addListener(this);
        mAnimatorPos.setInterpolator(new LinearInterpolator());
        // 角度变化的动画
        mAnimatorAngle = ObjectAnimator.ofFloat(this, "phaseAngle", 0, 1);
        mAnimatorAngle.addUpdateListener(this);
        mAnimatorAngle.addListener(this);
        mAnimatorAngle.setInterpolator(new LinearInterpolator());
    }

    /**
     * Records the laid-out size and calls init on the first pass only; initFlag keeps later passes
     * from replacing the cache and what is drawn in it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 在视图被分配大小之后调用
        bgWidth = right - left;
        bgHeight = bottom - top;
        if (!initFlag) init();
    }

    /**
     * Handles the finger stroke. Once a shape is committed (cleanScreenFlag), only a press inside
     * the clear icon's bounds does anything, and it erases everything; every other event is
     * declined by returning false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("*****", "cleanScreenFlag:" + cleanScreenFlag);
        if (cleanScreenFlag) {
            Log.e("----------", "000000000");
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("----------", "000000001");
                    // Without an icon the case falls through to default and the press is ignored.
                    if (clearBitmap != null) {
                        if (event.getX() >= pressDownX - clearBitmap.getWidth() / 2 && event.getX() <= pressDownX + clearBitmap.getWidth() / 2
                                && event.getY() >= pressDownY - clearBitmap.getHeight() / 2 && event.getY() <= pressDownY + clearBitmap.getHeight() / 2) {
                            cleanScreen();
                            return false;
                        }
                        break;
                    }
                default:
                    break;
            }
            return false;
        }
        if (!canDrawFlag) {
            invalidate();
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("---------", "DOWN");
                // The press point starts both paths and becomes the clear icon center and the
                // run's start point; distance and samples restart from it.
                preX = x;
                pressDownX = x;
                preY = y;
                pressDownY = y;
                clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clear_drawline);
                distance = 0;
                path.moveTo(x, y);
                pathRun.moveTo(x, y);
                graphics.clear();
                graphics.add(new CPoint(x, y));
                startPoint.x = x;
                startPoint.y = y;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("---------", "MOVE");
                // Each move curves to the midpoint of the previous and current samples, with the
                // previous sample as control point. This smooths the stroke, and the path trails
                // the finger by half a step until the next move.
                float cX = (x + preX) / 2;
                float cY = (y + preY) / 2;
                // Adds the straight gap between raw samples: from (0,0) to (30,40) adds 50, while
                // the curve only reaches (15,20).
                distance += Math.sqrt((x - preX) * (x - preX) + (y - preY) * (y - preY));
                path.quadTo(preX, preY, cX, cY);
                pathRun.quadTo(preX, preY, cX, cY);
                preX = x;
                preY = y;
                graphics.add(new CPoint(x, y));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.e("---------", "UP");
                // Commits the stroke to the cache and clears the live path, while pathRun keeps
                // the geometry for playback. Setting cleanScreenFlag locks further drawing until
                // the clear icon is pressed.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                cleanScreenFlag = true;
                if (clearBitmap != null) {
                    cacheCanvas.drawBitmap(clearBitmap, null, new RectF(pressDownX - clearBitmap.getWidth() / 2, pressDownY - clearBitmap.getHeight() / 2, pressDownX + clearBitmap.getWidth() / 2, pressDownY + clearBitmap.getHeight() / 2), paintInner);

                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Places a rectangle with corners (startX, startY) and (endX, endY), running from the start
     * corner to endY, across to endX, back to startY and home. Each quadTo uses its segment's own
     * start as control point, so every side comes out straight.
     */
    public void getDrawing(float startX, float startY, float endX, float endY) {
        preX = startX;
        pressDownX = startX;
        preY = startY;
        pressDownY = startY;
        distance = 0;
        graphics.clear();
        graphics.add(new CPoint(startX, startY));
        // Adds a point every 2 pixels along the first side, from endY up to startY; if endY is not
        // less than startY the loop adds none.
        for (int x = (int) endY; x < (int) startY; x += 2) {
            graphics.add(new CPoint(startX, x));
        }
        graphics.add(new CPoint(startX, startY));
        graphics.add(new CPoint(endX, startY));
        graphics.add(new CPoint(endX, endY));
        path.reset();
        pathRun.reset();
        path.moveTo(startX, startY);
        pathRun.moveTo(startX, startY);
        startPoint.x = startX;
        startPoint.y = startY;
        path.quadTo(startX, startY, startX, endY);
        pathRun.quadTo(startX, startY, startX, endY);
        path.quadTo(startX, endY, endX, endY);
        pathRun.quadTo(startX, endY, endX, endY);
        path.quadTo(endX, endY, endX, startY);
        pathRun.quadTo(endX, endY, endX, startY);
        path.quadTo(endX, startY, startX, startY);
        pathRun.quadTo(endX, startY, startX, startY);

        // Perimeter when endX lies right of startX and endY above startY: start (100,500) and end
        // (300,200) give (200+300)*2 = 1000.
        distance = ((endX - startX) + (startY - endY)) * 2;
        cacheCanvas.drawPath(path, paint);
        path.reset();
        cleanScreenFlag = true;
        drawCancel();
    }

    /**
     * Places a closed triangle left, top, right. It is drawn into the cache from a local path, so
     * the live path stays untouched. pathRun gets the same outline, distance its perimeter, and
     * the left vertex becomes the start and the clear icon center; graphics is cleared and left
     * empty.
     */
    public void drawTriangle(float leftX, float leftY, float topX, float topY, float rightX, float rightY) {
        Path p = new Path();
        graphics.clear();
        pathRun.reset();
        startPoint.x = leftX;
        startPoint.y = leftY;

        p.moveTo(leftX, leftY);
        p.lineTo(topX, topY);
        p.lineTo(rightX, rightY);
        p.close();

        pathRun.moveTo(leftX, leftY);
        pathRun.lineTo(topX, topY);
        pathRun.lineTo(rightX, rightY);
        pathRun.close();

        distance = 0;
        distance += Math.sqrt((topX - leftX) * (topX - leftX) + (topY - leftY) * (topY - leftY));
        distance += Math.sqrt((rightX - topX) * (rightX - topX) + (rightY - topY) * (rightY - topY));
        distance += Math.sqrt((rightX - leftX) * (rightX - leftX) + (rightY - leftY) * (rightY - leftY));

        cacheCanvas.drawPath(p, paint);
        cleanScreenFlag = true;
        preX = leftX;
        pressDownX = leftX;
        preY = leftY;
        pressDownY = leftY;
        drawCancel();
    }

    public void drawCircle(float left, float top, float right, float bottom) {
        Log.d("圆形", left + " / " + top + " / " + right + " / " + bottom);
        int l = (int) left;
        int t = (int) top;
        int r = (int) right;
        int b = (int) bottom;
        int wd = r - l;
        int hd = b - t;
        // Only the width is checked. Anything wider than 460 becomes a 460 by 460 square around
        // the center, radius 230: bounds (0,0,600,600) give center (300,300) and rect
        // (70,70,530,530).
        if (right - left > 460) {
            // 半径限制为230，以中心点(ox, oy)重新计算边界
            int ox = l + wd / 2;
            int oy = t + hd / 2;
            b = oy + 230;
            t = oy - 230;
            r = ox + 230;
            l = ox - 230;
        }
        graphics.clear();
        pathRun.reset();
        path.reset();
        RectF rectF2 = new RectF(l, t, r, b);
        // Starts at 180 degrees, the left middle of the oval, and sweeps a full turn clockwise,
        // the way Android measures positive sweeps.
        path.addArc(rectF2, 180, 360);
        pathRun.addArc(rectF2, 180, 360);
        // Circumference from the width; the clamped example gives 460 * pi, about 1445.
        distance = (r - l) * Math.PI;
        cacheCanvas.drawPath(path, paint);
        startPoint.x = l;
        // The y uses the unclamped float bounds, while x uses the clamped left edge.
        startPoint.y = (bottom + top) / 2;
        cleanScreenFlag = true;
        float[] mpos = new float[2];
        float[] mtan = new float[2];
        PathMeasure mPathMeasure = new PathMeasure();
        mPathMeasure.setPath(path, false);
        // The position at distance 0 is the arc's first point, used as the clear icon center.
        mPathMeasure.getPosTan(0, mpos, mtan);
        path.reset();
        preX = mpos[0];
        pressDownX = preX;
        preY = mpos[1];
        pressDownY = preY;
        Log.d("圆形1", "pos : = " + mpos[0] + "  /   " + mpos[1]);
        drawCancel();

    }

    /**
     * Decodes the clear icon and draws it centered at (pressDownX, pressDownY) into the cache;
     * this is the press target onTouchEvent tests while cleanScreenFlag is set.
     */
    private void drawCancel() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clear_drawline);
        clearBitmap = bitmap;
        if (bitmap != null) {
            cacheCanvas.drawBitmap(bitmap, null, new RectF(pressDownX - clearBitmap.getWidth() / 2, pressDownY - clearBitmap.getHeight() / 2, pressDownX + clearBitmap.getWidth() / 2, pressDownY + clearBitmap.getHeight() / 2), paintInner);
        }
    }

    /**
     * 绘制界面
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Paints the background, cached drawing and live stroke, then places the vehicle during a
        // run. The position progress times distance gives a point on pathRun, and rotateFlag
        // decides whether this frame starts a turn, interpolates one, or places the vehicle after
        // one. The matrix is rebuilt every frame before the vehicle is drawn.
        canvas.save();
        Paint mpaint = new Paint();
        canvas.drawColor(getResources().getColor(R.color.backgroud_blue));
        canvas.drawBitmap(cacheBitmap, 0, 0, mpaint);
        canvas.restore();
        canvas.drawPath(path, paint);
        if (startRun) {
            switch (rotateFlag) {
                case ROTATE_NOT_START: // 0
                case ROTATE_OVER: // 2
                case ROTATE_READY: // 3
                    float[] pos = new float[2];
                    float[] tan = new float[2];
                    // 设置轨迹路径
                    pathMeasure.setPath(pathRun, false);
                    // 获取角度和位置的函数
                    pathMeasure.getPosTan((float) (distance * getPhasePos()), pos, tan);
                    Log.d("发送数据", "发送数据2: = ");
                    curPoint.x = pos[0];
                    curPoint.y = pos[1];
                    // The first frame fixes the origin, then every sixth frame refreshes the
                    // offsets; i counts frames over the whole run.
                    if (i == 0) {
                        InitialX = (int) curPoint.x;
                        InitialY = (int) curPoint.y;
                    } else if (i % 6 == 0) {
                        getX = (int) curPoint.x - InitialX;
                        getY = -((int) curPoint.y - InitialY);
                    }
                    i++;
                    if (pointXs.size()==0){
                        pointXs.add(curPoint.x);
                    }else{
                        if (curPoint.x !=pointXs.get(pointXs.size()-1)){
                            pointXs.add(curPoint.x);
                        }
                    }
                    // currentDirection becomes 1 when the vehicle last moved right and -1 when it
                    // moved left; it stays 0 until two distinct x values exist, and it picks the
                    // vertical offset used after a turn.
                    if (pointXs.size()>1){
                        if(pointXs.get(pointXs.size()-1)> pointXs.get(pointXs.size()-2)){
                            currentDirection=1;

                        }else if (pointXs.get(pointXs.size()-1)< pointXs.get(pointXs.size()-2)){
                            currentDirection=-1;

                        }else{
                            currentDirection=0;
                        }
                    }
                    Log.d("niubility", " curPoint.x" + curPoint.x);
                    Log.d("niubility", " curPoint.y" + curPoint.y);
                    Log.d("niubility", "pointBack.x " + pointBack.x);
                    Log.d("niubility", " pointBack.y" + pointBack.y);

                    // First frame of a run has no previous point and so no heading. The vehicle is
                    // placed with its horizontal center on startPoint and its top carHeight/1.5
                    // above it.
                    if (pointBack.x == -1 && pointBack.y == -1) {
                        rotateback = 0;
                        pointBack.x = curPoint.x;
                        pointBack.y = curPoint.y;
                        // 把当前位置作为中点
                        matrix.setTranslate(startPoint.x - carWidth / 2f, startPoint.y - carHeight / 1.5f);
                    }else if (rotateFlag==ROTATE_OVER){  //2
                        rotateFlag = ROTATE_READY;
                        // The matrix rotates by half the heading value about the bitmap center,
                        // the same halves that ROTATE_START interpolates between.
                        matrix.setRotate(rotate / 2, carWidth / 2f, carHeight / 2f);
                        // The vertical offset follows horizontal motion: carHeight/1.2 moving
                        // right, carHeight/1.8 moving left, carHeight/1.5 otherwise.
                        if(currentDirection==1){
                            matrix.postTranslate(pointBack.x - carWidth / 2f, pointBack.y - carHeight / 1.2f);
                        }else if (currentDirection==-1){
                            matrix.postTranslate(pointBack.x - carWidth / 2f, pointBack.y - carHeight / 1.8f);
                        }else{
                            matrix.postTranslate(pointBack.x - carWidth / 2f, pointBack.y - carHeight / 1.5f);
                        }
                        //回调只进入一次
                        if (null != runCarListenerListener && runType != RunCarListener.GO_AHEAD) {
                            runType = RunCarListener.GO_AHEAD;
                            runCarListenerListener.onRunCar(RunCarListener.GO_AHEAD);
                        }
                        pointBack.x = curPoint.x;
                        pointBack.y = curPoint.y;
                    }else if(rotateFlag==ROTATE_READY||rotateFlag==ROTATE_NOT_START){ // 3或者0

                        // Heading from the previous point to this one, then unwrapped so it
                        // differs from rotateback by at most 180. Rotate 170 and rotateback -170
                        // differ by 340; with opposite signs and rotateback negative, rotateback
                        // becomes 190, leaving 20. With rotate 10 and rotateback 220, rotateback
                        // drops to -140, leaving 150.
                        rotate = computeDegree(curPoint, pointBack);
                        float tempDegree = Math.abs(rotate - rotateback);
                        if (tempDegree > 180) {
                            if ((rotate > 0 && rotateback < 0) || (rotate < 0 && rotateback > 0)) {
                                if (rotateback > 0) {
                                    rotate = rotate + 360;
                                } else {
                                    rotateback = rotateback + 360;
                                }
                            }else{
                                if (rotate > 0 && rotateback > 0) {
                                    if (rotateback > rotate) {
                                        rotateback = rotateback - 360;
                                    } else {
                                        rotate = rotate - 360;
                                    }
                                } else if (rotate < 0 && rotateback < 0) {
                                    if (rotateback < rotate) {
                                        rotateback = rotateback + 360;
                                    } else {
                                        rotate = rotate + 360;
                                    }
                                }
                            }

                        }
                        // The position animator is held while the vehicle turns; the angle
                        // animator's end resumes it from onAnimationEnd.
                        animatorPause();
                        if (null != runCarListenerListener) {
                            Log.d("niubility角度", "角度差值" + Math.abs(rotate - rotateback));
                            Log.d("niubility角度", "初始角度rotate := " + rotate);
                            Log.d("niubility角度", "末端角度rotateback :  = " + rotateback);
                            // A difference above 1 counts as a turn: toward a smaller value is
                            // left and toward a larger one is right. Smaller changes send slow
                            // forward, and each command goes out only when it differs from
                            // runType.
                            if (Math.abs(rotate - rotateback) > 1) {
                                if (rotate < rotateback) {
                                    if (runType != RunCarListener.TURN_LEFT) {
                                        Log.e(TAG, "onDraw: 左转");
                                        runType = RunCarListener.TURN_LEFT;
                                        runCarListenerListener.onRunCar(RunCarListener.TURN_LEFT);
                                    }
                                } else {
                                    if (runType != RunCarListener.TURN_RIGHT) {
                                        Log.e(TAG, "onDraw: 右转");
                                        runType = RunCarListener.TURN_RIGHT;
                                        runCarListenerListener.onRunCar(RunCarListener.TURN_RIGHT);
                                    }
                                }
                            } else {
                                if (runType != RunCarListener.GO_AHEAD_SLOW) {
                                    runType = RunCarListener.GO_AHEAD_SLOW;
                                    Log.e(TAG, "onDraw1: 前进");
                                    runCarListenerListener.onRunCar(RunCarListener.GO_AHEAD_SLOW);
                                }
                            }
                        }

                        // Turn time is the difference times TIME_ANGLE, so a difference of 20
                        // takes 1000 ms.
                        mAnimatorAngle.setDuration((long) (Math.abs(rotate - rotateback) * TIME_ANGLE));
                        mAnimatorAngle.start();
                        rotateFlag = ROTATE_START;
                    }
                    break;
                case ROTATE_START:
                    // While the angle animator runs, the drawn rotation moves away from
                    // rotateback/2 by phaseAngle times half the difference, downward when turning
                    // to a smaller value. Rotateback 0 and rotate 90 at phase 0.5 give 22.5, and
                    // the vehicle stays at pointBack.
                    if (rotateback > rotate) {
                        matrix.setRotate((rotateback / 2 - getPhaseAngle() * Math.abs(((rotate - rotateback) / 2))), carWidth / 1.5f, carHeight / 1.5f);
                        Log.d("niubilityqw", "rotateback 1: =" + rotateback + " /   rotate 1: = " + rotate);
                    } else {
                        matrix.setRotate((rotateback / 2 + getPhaseAngle() * Math.abs(((rotate - rotateback) / 2))), carWidth / 1.5f, carHeight / 1.5f);
                        Log.d("niubilityqw", "rotateback 2: =" + rotateback + " /   rotate 2: = " + rotate);
                    }
                    matrix.postTranslate(pointBack.x - carWidth / 2f, pointBack.y - carHeight / 1.5f);
                    break;

                default:
                    break;
            }
            // A transformed copy of the bitmap is made each frame and then drawn with the same
            // matrix.
            canvas.drawBitmap(Bitmap.createBitmap(car, 0, 0, carWidth, carHeight, matrix, true), matrix, null);
        }
    }
    /**
     * Heading from point2 to point1 in screen coordinates, where y grows downward. atan2 gives 0
     * for rightward and 90 for downward; adding 90 makes up 0, right 90 and down 180. The
     * (135,180] band gets -270 instead, so left reads -90 and results lie between -135 and 225; an
     * exact -180 is returned as is. Moving from (0,0) to (0,-10) gives angle -90 and heading 0.
     */
    public float computeDegree(CPoint point1, CPoint point2) {
        float tran_x = point1.x - point2.x;
        float tran_y = point1.y - point2.y;
        float degree = 0f;
        float angle = (float) (Math.atan2(tran_y, tran_x) * 180.0 / Math.PI);
        if (angle <= 135 && angle >= 0) {
            degree = angle + 90;
        } else if (angle > 135 && angle <= 180) {
            degree = angle - 270;
        } else if (angle < 0 && angle > -180) {
            degree = angle + 90;
        } else {
            degree = angle;
        }
        return degree;
    }



    /**
     * Rotates the four corner offsets of the vehicle bitmap by rotate/2, which Math.cos and
     * Math.sin take as radians, and shifts them by pointBack minus half the size. It returns the
     * largest x and the largest y found, which need not belong to the same corner.
     */
    private CPoint findRightPoint() {
        double pointsX[] = new double[4];
        double pointsY[] = new double[4];

        pointsX[0] = -carWidth / 2f * Math.cos(rotate / 2) + -carHeight / 2f * Math.sin(rotate / 2) + pointBack.x - carWidth / 2f;
        pointsY[0] = -carHeight / 2f * Math.cos(rotate / 2) + -carWidth / 2f * Math.sin(rotate / 2) + pointBack.y - carHeight / 2f;

        pointsX[1] = carWidth / 2f * Math.cos(rotate / 2) + -carHeight / 2f * Math.sin(rotate / 2) + pointBack.x - carWidth / 2f;
        pointsY[1] = -carHeight / 2f * Math.cos(rotate / 2) + carWidth / 2f * Math.sin(rotate / 2) + pointBack.y - carHeight / 2f;

        pointsX[2] = -carWidth / 2f * Math.cos(rotate / 2) + carHeight / 2f * Math.sin(rotate / 2) + pointBack.x - carWidth / 2f;
        pointsY[2] = carHeight / 2f * Math.cos(rotate / 2) + -carWidth / 2f * Math.sin(rotate / 2) + pointBack.y - carHeight / 2f;

        pointsX[3] = carWidth / 2f * Math.cos(rotate / 2) + carHeight / 2f * Math.sin(rotate / 2) + pointBack.x - carWidth / 2f;
        pointsY[3] = carHeight / 2f * Math.cos(rotate / 2) + carWidth / 2f * Math.sin(rotate / 2) + pointBack.y - carHeight / 2f;

        double tempX = pointsX[0];
        double tempY = pointsY[0];
        for (int i = 1; i < 4; i++) {

            if (tempX < pointsX[i]) {
                tempX = pointsX[i];
            }
            if (tempY < pointsY[i]) {
                tempY = pointsY[i];
            }
        }

        return new CPoint((float) tempX, (float) tempY);
    }

    /**
     * Has an effect only on a paused position animator; called when a turn ends and when pause is
     * switched off outside a turn.
     */
    private void animatorResume() {
        // 继续播放位置动画
        mAnimatorPos.resume();
    }

    private void animatorPause() {
        // 暂停播放
        mAnimatorPos.pause();
    }

    /**
     * 开始播放动画的回调
     */
    @Override
    public void onAnimationStart(Animator animation) {
    }

    /**
     * 结束播放动画的回调
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // The position animator ending closes the run: state is reset so the next run starts in
        // the first-frame branch, and STOP_RUN is sent once. The angle animator ending marks the
        // turn done, makes rotate the current heading, moves pointBack to the present point and
        // resumes motion. A running animator that is cancelled also ends here, so stop and
        // cleanScreen pass through these branches.
        Log.i("animation11", "animation : =" + animation);
        Log.i("animation11", "mAnimatorPos : =" + mAnimatorPos);
        Log.i("animation11", "mAnimatorAngle : =" + mAnimatorAngle);

        if (animation == mAnimatorPos) {
            Log.i("animation", "runOver");
            startRun = false;
            pauseFlag = false;
            rotateFlag = ROTATE_NOT_START;
            pointBack.x = -1;
            pointBack.y = -1;
            if (null != runCarListenerListener && runType != RunCarListener.STOP_RUN) {
                runType = RunCarListener.STOP_RUN;
                runCarListenerListener.onRunCar(RunCarListener.STOP_RUN);
            }
        } else if (animation == mAnimatorAngle) {
            Log.i("animation", "angleOver");
            rotateFlag = ROTATE_OVER;

            rotateback = rotate;
            pointBack.x = curPoint.x;
            pointBack.y = curPoint.y;
            animatorResume();
        }
        invalidate();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Redraws only on every sixth update, with count shared across both animators.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        count++;
        if (count > 5) {
            invalidate();
            count = 0;
        }
    }

    private int count = 0;

    /**
     * Returns the live list rather than a copy, so later strokes and cleanScreen change what the
     * caller holds.
     */
    public ArrayList<CPoint> getCurrentPointArray() {
        return graphics;
    }

    /**
     * Erases everything and unlocks drawing: it cancels both animators, clears flags, paths and
     * samples, wipes the cache by painting with CLEAR mode, drops the clear icon, and sends
     * STOP_RUN unless that was the last command.
     */
    public void cleanScreen() {
        i=0;
        mAnimatorAngle.cancel();
        mAnimatorPos.cancel();
        cleanScreenFlag = false;
        startRun = false;
        pauseFlag = false;
        graphics.clear();
        path.reset();
        pathRun.reset();
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cacheCanvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        clearBitmap = null;
        invalidate();
        if (null != runCarListenerListener && runType != RunCarListener.STOP_RUN) {
            runType = RunCarListener.STOP_RUN;
            runCarListenerListener.onRunCar(RunCarListener.STOP_RUN);
        }
    }

    public float getPhaseAngle() {
        return phaseAngle;
    }

    public void setPhaseAngle(float phaseAngle) {
        this.phaseAngle = phaseAngle;
    }

    public float getPhasePos() {
        return phasePos;
    }

    public void setPhasePos(float phasePos) {
        this.phasePos = phasePos;
    }

    private static class CPoint {
        public float x, y, dx = 0, dy = 0;

        public CPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * 开始运动
     */
    public boolean startPlay() {
        // Starts only when a shape is committed and no run is active, with a duration of distance
        // times TIME_DISTANCE; false means nothing started.
        if (cleanScreenFlag && !startRun) {
            mAnimatorPos.setDuration((long) (distance * TIME_DISTANCE));
            startRun = true;
            pauseFlag = false;
            mAnimatorPos.start();
            return true;
        }
        return false;
    }

    /**
     * Toggles pause. Pausing holds both animators and sends PAUSE_RUN. Resuming leaves the
     * position animator paused during a turn (ROTATE_START), because the angle animator's end
     * resumes it.
     */
    public void pause() {
        if (!pauseFlag) {
            pauseFlag = true;
            animatorPause();
            mAnimatorAngle.pause();
            if (null != runCarListenerListener && runType != RunCarListener.PAUSE_RUN) {
                runType = RunCarListener.PAUSE_RUN;
                runCarListenerListener.onRunCar(RunCarListener.PAUSE_RUN);
            }
        } else {
            pauseFlag = false;
            if (rotateFlag != ROTATE_START) {
                animatorResume();
            }
            mAnimatorAngle.resume();

        }
    }

    /**
     * Cancels any run and restores the first-frame state. Before init mAnimatorAngle is null, and
     * then only the flags are reset. STOP_RUN is sent unless it was the last command, and the
     * frame counter restarts.
     */
    public void stop() {
        if (mAnimatorAngle != null) {
            mAnimatorAngle.cancel();
            mAnimatorPos.cancel();
        }
        startRun = false;
        pauseFlag = false;
        rotateFlag = ROTATE_NOT_START;
        pointBack.x = -1;
        pointBack.y = -1;
        if (null != runCarListenerListener && runType != RunCarListener.STOP_RUN) {
            runType = RunCarListener.STOP_RUN;
            runCarListenerListener.onRunCar(RunCarListener.STOP_RUN);
        }
        i = 0;
    }

}
