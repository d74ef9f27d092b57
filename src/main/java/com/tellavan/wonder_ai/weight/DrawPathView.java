/*
 * Draws a path on a cached bitmap and then animates a vehicle image along it, reporting movement
 * commands and vertex offsets to a listener. A path comes from one of two sources: finger strokes
 * in onTouchEvent, or one of the preset shape methods (square, triangle, circle, figure eight,
 * star). Each source writes both the visible stroke and pathRun, sets distance, and draws a clear
 * button at pressDownX/pressDownY. startPlay runs a linear position animator over distance. onDraw
 * then samples pathRun, and it alternates between moving and turning through a small rotateFlag
 * state machine. Both animators call back into onAnimationEnd to advance that machine. init must
 * have run, on the first layout, before any touch or shape call, because every drawing method uses
 * cacheCanvas, path and the animators it creates.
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

/**
 * 这个位移的动画是通过比例执行的，
 * 动画为了让id运动匀速，使用的是线性动画（插值器），
 * 只需要知道它的执行比例，然后求得运行比例之后在播放的长度，最后通过PathMeasure的getPosTan获取该长度坐标值就是运动的坐标；
 * 同理通过运行比例得到角度的变化，在通过matrix对图片做变化就是动画；
 * ObjectAnimator只是完成对“phaseAngle”，“phasePos”的操作，
 * getPhaseAngle和getPhasePos返回业务中需要的参数
 */
public class DrawPathView extends View implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    /**
     * Used as the log tag for the turn-direction messages in onDraw.
     */
    private static final String TAG = DrawPathView.class.getSimpleName();
    private final float TOUCH_TOLERANCE = 2; // 画笔移动的误差范围
    /**
     * Milliseconds of position animation per unit of distance; startPlay multiplies it by distance
     * to get the run duration.
     */
    private final float TIME_DISTANCE = 3; // 位移动画执行1个px执行的时长
    /**
     * Milliseconds of angle animation per degree of turn. For example, a 20 degree turn lasts 120
     * ms.
     */
    private float TIME_ANGLE = 6;  //角度时间控制
    private final float UNDEFINE_ROTATE = -1000;

    /**
     * The square, triangle and pentagram flags each make onDraw report that shape's stored
     * vertices instead of sampled positions. stop and cleanScreen clear all of these flags.
     */
    private boolean square = false;
    private boolean triangle = false;
    private boolean round = false;
    private int[] round_x = {25, 84, 157, 245, 330, 400, 445, 458, 437, 386, 331, 224, 160, 129, 100, 74, 51, 32, 16, 6,
            0, 0};
    private int[] round_y = {84, 153, 196, 207, 184, 131, 55, -32, -119, -191, -237, -252, -242, -230, -213, -192, -168,
            -141, -112, -80, -47, 0};
    /**
     * When true, onDraw takes positions from the sampled graphics list instead of PathMeasure on
     * pathRun. Only draw8 sets it to true.
     */
    private boolean is8 = false;
    private boolean pentagram = false;
    /**
     * Static frame counter for vertex reporting, shared by every instance. onDraw increments it on
     * each non-turning frame, and stop and cleanScreen reset it to 0.
     */
    public static int i = 0;
    /**
     * Screen origin captured on frame 0 of a run. Later reported offsets are measured from this
     * point, and it is static like i.
     */
    public static int InitialX = 0;
    public static int InitialY = 0;
    /**
     * Last offset passed to onRunCarxy, with y flipped so that screen-up is positive.
     */
    public int getX = 0;
    public int getY = 0;
    private Context mContext;

    private float square_left;
    private float square_bottom;
    private float square_right;
    private float square_top;

    private float triangle_x1;
    private float triangle_y1;
    private float triangle_x2;
    private float triangle_y2;
    private float triangle_x3;
    private float triangle_y3;

    private int bgHeight;                //bitmap的高
    private int bgWidth;                 //bitmap的宽
    private int carHeight;               //小车图片的高
    private int carWidth;                //小车图片的宽

    private float pentagram_x1;
    private float pentagram_y1;
    private float pentagram_x2;
    private float pentagram_y2;
    private float pentagram_x3;
    private float pentagram_y3;
    private float pentagram_x4;
    private float pentagram_y4;
    private float pentagram_x5;
    private float pentagram_y5;

    /**
     * Off-screen bitmap that holds every committed stroke and the clear button. It is sized to the
     * view in init and redrawn as the background of each frame.
     */
    private Bitmap cacheBitmap = null; //缓存已绘制的路线
    private Canvas cacheCanvas = null;
    public Path path;       //绘制的路线
    public Paint paint;     //画笔
    private Paint paintInner;
    private Matrix matrix;  //变换图像矩阵
    /**
     * Vehicle image drawn along the path. It is decoded during construction and can be swapped
     * with setBitmapType.
     */
    private Bitmap car = BitmapFactory.decodeResource(getResources(), R.drawable.qdee_drawline);//小车图片

    /**
     * Clear-button image, centred on pressDownX/pressDownY. A non-null value is what lets a later
     * touch hit-test the button.
     */
    private Bitmap clearBitmap = null;//清除按钮

    /**
     * Length the position animator covers. For freehand strokes it is the sum of straight segments
     * between raw touch points; each preset shape sets a fixed value instead.
     */
    private double distance; //触摸的总路径长度
    private CPoint startPoint; //触摸起始点
    private CPoint curPoint;   //当前点
    /**
     * Last point the vehicle was placed at. The value (-1, -1) is a sentinel meaning no frame has
     * been drawn yet in this run.
     */
    private CPoint pointBack = new CPoint(-1, -1);  //上一个点

    /**
     * Target heading and previous heading in degrees, as computed by computeDegree. They are
     * adjusted in onDraw so that the two never differ by more than 180.
     */
    private float rotate; //角度1
    private float rotate1 = -1;
    private float rotateback = 0; //角度2
    private float rotateback1 = -1;

    /**
     * Set by init so that later layouts resize nothing and keep the cached drawing.
     */
    private boolean initFlag = false;       //初始化
    /**
     * True from startPlay until the position animator ends or stop or cleanScreen runs. onDraw
     * draws the vehicle only while this is true.
     */
    private boolean startRun = false;   //是否开始运动id
    /**
     * True once a path has been committed. While it is set, touches only hit-test the clear
     * button, and startPlay is allowed to run.
     */
    private boolean cleanScreenFlag = false; //是否清屏

    private final int ROTATE_NOT_START = 0; //未开始旋转
    private final int ROTATE_START = 1;     //开始旋转
    private final int ROTATE_OVER = 2;      //旋转结束
    private final int ROTATE_READY = 3;     //准备旋转
    /**
     * Turn state for onDraw. NOT_START and READY compute a new turn, START interpolates the angle,
     * and OVER places the image at the finished angle and resumes movement.
     */
    private int rotateFlag = ROTATE_NOT_START;

    /**
     * Shared measurer that onDraw re-points at pathRun on every frame.
     */
    private PathMeasure pathMeasure = null; //这个类是一个用来测量Path的多个属性的类；
    /**
     * Last command sent through onRunCar. It is compared before each send, so each command is
     * reported only when it changes.
     */
    private int runType = 0;               //运动类型
    private boolean pauseFlag = false;     //是否暂停
    private int count = 0;                 //计数
    /**
     * When false, touches draw nothing but are still consumed by onTouchEvent, unless a committed
     * path is waiting for the clear button.
     */
    private boolean canDrawFlag = true;    //能否画

    private RunCarListener runCarListenerListener; //监听运动方法

    /**
     * Path the vehicle follows. It is kept separate from path, which is reset as soon as a stroke
     * is committed to the cache.
     */
    public Path pathRun;         //小车运行的路线
    private float preX;            //手指滑过的X坐标点
    private float preY;            //手指滑过的Y坐标点
    private float pressDownX;      //按下点的X坐标
    private float pressDownY;      //按下点的Y坐标

    /**
     * Sampled points of the current route. onDraw indexes it directly only for the figure eight,
     * where it holds one point per unit of length.
     */
    public ArrayList<CPoint> graphics = new ArrayList<>(); //绘制的所有坐标点
    /**
     * Right-hand circle bounds of the figure eight, stored by draw8.
     */
    RectF rectF2;

    public DrawPathView(Context context) {
        super(context);
        this.mContext = context;
    }

    public DrawPathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public DrawPathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    public RunCarListener getDirectionListener() {
        return runCarListenerListener;
    }

    public void setDirectionListener(RunCarListener runCarListenerListener) {
        this.runCarListenerListener = runCarListenerListener;
    }

    /**
     * Only the two listed type strings change the image. Any other value keeps the current image
     * but still refreshes carWidth and carHeight from it.
     */
    public void setBitmapType(String type) {
        if (type.equals("JETHEXA")) {
            car = BitmapFactory.decodeResource(getResources(), R.drawable.jethexa_line);

        } else if (type.equals("JETAUTO")) {
            car = BitmapFactory.decodeResource(getResources(), R.drawable.jetauto_line);
        }
        carWidth = car.getWidth();
        carHeight = car.getHeight();
        Log.d("drawPathView", "1111carWidth:" + carWidth + "        carHeight:" + carHeight);
    }

    /**
     * 是否能画
     */
    public void setCanDrawFlag(boolean canDrawFlag) {
        this.canDrawFlag = canDrawFlag;
    }

    /**
     * 第一次加载布局，布局完成之后执行
     */
    private void init() {
        // Direction history used by onDraw. It is created here, so it exists only after the first
        // layout.
        pointXs = new ArrayList<>();
        initFlag = true;

        // The cache matches the view size at first layout. Later size changes do not resize it
        // because initFlag blocks a second init.
        cacheBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);
        path = new Path();
        pathRun = new Path();
        // Stroke paint: a 15 px white stroke with round joins and caps, shared by freehand and
        // shape drawing.
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(15);

        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        paint.setAntiAlias(true); //抗锯齿
        paint.setDither(true);   //设置画笔的抖动
        //画笔的一些设置
        paintInner = new Paint(Paint.DITHER_FLAG);

        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setAntiAlias(true);
        paintInner.setDither(true);
        pathMeasure = new PathMeasure();//一个路径的类，使用来查看当前路径的坐标

        carWidth = car.getWidth();
        carHeight = car.getHeight();
        matrix = new Matrix();
        rotate = 0;
        rotateback = 0;
        distance = 0;
        curPoint = new CPoint(0, 0); //当前点
        startPoint = new CPoint(0, 0);//起始点
        // Animates phasePos from 0 to 1 through setPhasePos. onDraw multiplies it by distance to
        // find how far along pathRun the vehicle is.
        mAnimatorPos = ObjectAnimator.ofFloat(this, "phasePos", 0, 1);
        mAnimatorPos.addUpdateListener(this);
        mAnimatorPos.addListener(this);
        mAnimatorPos.setInterpolator(new LinearInterpolator());//匀速插值器

        // Animates phaseAngle from 0 to 1 while the image turns. Its end callback hands control
        // back to the position animator.
        mAnimatorAngle = ObjectAnimator.ofFloat(this, "phaseAngle", 0, 1);
        mAnimatorAngle.addUpdateListener(this);
        mAnimatorAngle.addListener(this);
        mAnimatorAngle.setInterpolator(new LinearInterpolator());

    }

    /**
     * 布局改变时回调 第一次加载执行
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Layout bounds give the view size that init uses for the cache bitmap.
        bgWidth = right - left;
        bgHeight = bottom - top;
        if (!initFlag) init(); //初始化
    }

    /**
     * 捕获手指点击事件，直接在画布上画路线，动画播放完成回收路线，并对路线保存在集合中
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.e("*****","cleanScreenFlag:"+cleanScreenFlag);
        // After a path is committed, the only touch that does anything is a DOWN inside the
        // clear-button rectangle centred on the press-down point. Every event in this mode returns
        // false, so the view stops receiving the rest of that gesture.
        if (cleanScreenFlag){
            Log.e("----------","000000000");
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.e("----------","000000001");
                if (clearBitmap != null){
                    // The hit box is the button's width and height centred on
                    // pressDownX/pressDownY. For example, with a 60 px button pressed at (100,
                    // 200), x must lie in 70–130 and y in 170–230.
                    if (event.getX() >= pressDownX - clearBitmap.getWidth() / 2 &&
                            event.getX() <= pressDownX + clearBitmap.getWidth() / 2 && event.getY() >= pressDownY - clearBitmap.getHeight() / 2 && event.getY() <= pressDownY + clearBitmap.getHeight() / 2) {
                        cleanScreen();
                    }
                }
                return false;
            }else
            {
                return false;
            }

        }

        // When drawing is disallowed, the event falls through to the final invalidate and is still
        // consumed.
        if (canDrawFlag) //如果允许绘制
        {
            float x = event.getX();
            float y = event.getY();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Log.e("---------", "DOWN");
                    preX = x;
                    pressDownX = x;
                    preY = y;
                    pressDownY = y;
                    // The clear button is decoded on each new stroke so that the UP branch can
                    // draw it at this press-down point.
                    clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clear_drawline);
                    distance = 0;
                    path.moveTo(x, y);
                    pathRun.moveTo(x,y);
                    graphics.clear();
                    graphics.add(new CPoint(x, y)); //将当前点添加到集合中
                    startPoint.x = x;
                    startPoint.y = y;
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.e("---------", "MOVE");
                    // Midpoint smoothing: the previous raw point becomes the control point and the
                    // midpoint becomes the curve end. For example, moving from (0,0) to (4,2)
                    // gives a curve from the last midpoint to (2,1) with control (0,0).
                    float endx = (x + preX) / 2;
                    float endy = (y + preY) / 2;
                    // Adds the straight length of the raw move. For example, a move from (0,0) to
                    // (3,4) adds 5, even though the drawn curve is a little shorter.
                    distance += Math.sqrt((x - preX) * (x - preX) + (y - preY) * (y - preY));
                    path.quadTo(preX, preY, endx, endy); //贝塞尔曲线
                    pathRun.quadTo(preX, preY, endx, endy);
                    preX = x;
                    preY = y;
                    graphics.add(new CPoint(x, y));
                    invalidate();//触摸滑动完成之后，刷新路线
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Log.e("---------", "UP");
                    // CANCEL is handled the same way as UP, so an interrupted gesture still
                    // commits its stroke and shows the clear button.
                    cacheCanvas.drawPath(path, paint);//画路线
                    path.reset();
                    // From here on, onTouchEvent only looks for the clear button, and startPlay
                    // may run.
                    cleanScreenFlag = true;//清屏
                    if(clearBitmap!=null){
                        cacheCanvas.drawBitmap(clearBitmap, null, new RectF(pressDownX - clearBitmap.getWidth() / 2,
                                pressDownY - clearBitmap.getHeight() / 2, pressDownX + clearBitmap.getWidth() / 2,
                                pressDownY + clearBitmap.getHeight() / 2), paintInner); //画清除图片
                    }
                    break;
                default:
                    break;
            }

        }

        // DOWN and UP, and any event while drawing is off, reach this line and are consumed after
        // a redraw.
        invalidate();
        return true;
    }

    /**
     * Builds a rectangle from the given corners and commits it. Each side is a quadTo whose
     * control point is its start point, so it draws as a straight edge. When the width exceeds
     * 400, the stored square_* vertices used for reporting switch to a fixed 0–400 box, while the
     * drawn path still uses the arguments. pathRun is extended rather than reset here.
     */
    public void getDrawing(float xLeft, float yBottom, float xRight, float yTop) {
        if (xRight - xLeft > 400) {
            square_left = 0;
            square_bottom = 400;
            square_right = 400;
            square_top = 0;
        } else {
            square_left = xLeft;
            square_bottom = yBottom;
            square_right = xRight;
            square_top = yTop;
        }
        preX = xLeft;
        pressDownX = xLeft;
        preY = yBottom;
        pressDownY = yBottom;
        distance = 0;
        graphics.clear();
        is8 = false;
        graphics.add(new CPoint(xLeft, yBottom));
        // Samples the left edge every 2 px from top to bottom, then adds the remaining corners.
        // These points only matter to callers of getCurrentPointArray, because onDraw reads
        // graphics only in figure-eight mode.
        for (int j = (int) yTop; j < (int) yBottom; j += 2) {
            graphics.add(new CPoint(xLeft, j));
        }
        graphics.add(new CPoint(xLeft, yBottom));
        graphics.add(new CPoint(xRight, yBottom));
        graphics.add(new CPoint(xRight, yTop));
        //绘制矩形路径
        path.moveTo(xLeft, yBottom);
        pathRun.moveTo(xLeft, yBottom);
        startPoint.x = xLeft;
        startPoint.y = yBottom;

        // Path order is bottom-left, top-left, top-right, bottom-right and back. onDraw's square
        // reporting cases follow this same corner order.
        path.quadTo(xLeft, yBottom, xLeft, yTop);
        pathRun.quadTo(xLeft, yBottom, xLeft, yTop);

        path.quadTo(xLeft, yTop, xRight, yTop);
        pathRun.quadTo(xLeft, yTop, xRight, yTop);

        path.quadTo(xRight, yTop, xRight, yBottom);
        pathRun.quadTo(xRight, yTop, xRight, yBottom);

        path.quadTo(xRight, yBottom, xLeft, yBottom);
        pathRun.quadTo(xRight, yBottom, xLeft, yBottom);
        // A fixed run length of 3500, not the measured perimeter. getPosTan clamps any distance
        // past the path end to its last point.
        distance = 3500;

        cacheCanvas.drawPath(path, paint);  //绘制该矩形路径

        path.reset();                      //重置
        // Marks the shape as committed, the same way the UP branch of onTouchEvent does.
        cleanScreenFlag = true;

        // drawCancel uses pressDownX/pressDownY, so those fields must be set to the start corner
        // before this call.
        drawCancel();
        square = true;
    }
    //绘制三角形
    public void drawTriangle(float xLeft, float yBottom, float xTop, float yTop, float xRight, float yRight) {
        // Widths over 462 switch the stored vertices to a fixed triangle with base 462 and apex at
        // (231, 0). Only the reported offsets change; the path drawn below still uses the
        // arguments.
        if (xRight - xLeft > 462) {
            triangle_x1 = 0;
            triangle_y1 = 462;
            triangle_x2 = (462 / 2);
            triangle_y2 = 0;
            triangle_x3 = 462;
            triangle_y3 = 462;
        } else {
            triangle_x1 = xLeft;
            triangle_y1 = yBottom;
            triangle_x2 = xTop;
            triangle_y2 = yTop;
            triangle_x3 = xRight;
            triangle_y3 = yRight;
        }

        // Vertex order is left, apex, right, and close() returns to the left point. The triangle
        // reporting cases in onDraw use this same order.
        Path mPath = new Path();
        is8 = false;
        graphics.clear();
        pathRun.reset();
        mPath.moveTo(xLeft, yBottom);
        mPath.lineTo(xTop, yTop);
        mPath.lineTo(xRight, yRight);
        mPath.close();
        pathRun.moveTo(xLeft, yBottom);
        pathRun.lineTo(xTop, yTop);
        pathRun.lineTo(xRight,yRight);
        pathRun.close();
        distance = 3000;

        cacheCanvas.drawPath(mPath, paint);
        path.reset();
        cleanScreenFlag = true;
        preX = xLeft;
        pressDownX = xLeft;
        preY = yBottom;
        pressDownY = yBottom;
        drawCancel();
        triangle = true;
    }
    //绘制圆
    public void drawCircle(float xLeft, float yBottom, float xRight, float yRight) {
        Log.d("圆形", xLeft + " / " + yBottom + " / " + xRight + " / " + yRight);
        is8 = false;
        int x1, y1, x2, y2;
        // Diameters over 460 are replaced by a 460 px square centred on the given box. For
        // example, a box of x 0–600 and y 0–600 becomes 70–530 on both axes.
        if (xRight - xLeft > 460) {
            x1 = (int) xLeft;
            y1 = (int) yBottom;
            x2 = (int) xRight;
            y2 = (int) yRight;
            int Center_x = (x2 - x1) / 2 + x1;
            int Center_y = (y2 - y1) / 2 + y1;
            x2 = Center_x + 230;
            y2 = Center_y + 230;
            x1 = Center_x - 230;
            y1 = Center_y - 230;
        } else {
            x1 = (int) xLeft;
            y1 = (int) yBottom;
            x2 = (int) xRight;
            y2 = (int) yRight;
        }
        Path pathEmu = new Path();
        graphics.clear();
        pathRun.reset();
        RectF rectf3 = new RectF(x1, y1, x2, y2);
        // In screen coordinates a 180 degree start is the leftmost point, and a 360 degree sweep
        // runs clockwise through the top, back to the start.
        pathEmu.addArc(rectf3, 180, 360);
        pathRun.addArc(rectf3, 180, 360);
        distance = 3000;

        cacheCanvas.drawPath(pathEmu, paint);
        path.reset();
        cleanScreenFlag = true;
        float[] pos = new float[2];
        float[] tan = new float[2];
        PathMeasure mPathMeasure = new PathMeasure();
        mPathMeasure.setPath(pathEmu, false);
        // Position at length 0 is the arc's leftmost point. It becomes the press-down point that
        // drawCancel uses to place the clear button.
        mPathMeasure.getPosTan(0, pos, tan);
        pressDownX = pos[0];
        preX = pos[0];
        pressDownY = pos[1];
        preY = pos[1];
        Log.d("圆形1", "pos : = " + pos[0] + "  /   " + pos[1]);
        // onDraw has no branch for this flag, so a circle run reports sampled positions through
        // the freehand branch.
        round = true;
        drawCancel();
    }
    //绘制8字
    public void draw8() {
        Path mPath = new Path();
        Path mPath1 = new Path();
        is8 = true;
        graphics.clear();
        pathRun.reset();
        // Only the width is used: both circles are squares of side width/2 − 50, and they touch at
        // (width/2, (50 + width/2) / 2).
        int width = getWidth();
        int height = getHeight();
        path.reset();
        RectF rectF1 = new RectF(50, 50, width / 2, width / 2);
        rectF2 = new RectF(width / 2, 50, width - 50, width / 2);
        // Left circle, starting at its leftmost point and going clockwise.
        mPath.addArc(rectF1, 180, 360);
        float[] pos = new float[2];
        float[] tan = new float[2];
        PathMeasure pathMeasure = new PathMeasure();  //初始化PathMeasure
        PathMeasure pathMeasure1 = new PathMeasure(); //初始化PathMeasure
        pathMeasure.setPath(mPath, false);
        //路线分为三个部分，这是第一部分
        int lo = 0;
        // First part: one point per unit of length over the first half of the left circle, which
        // goes over the top to the point where it touches the right circle.
        while ((float) lo < pathMeasure.getLength() / 2) {
            pathMeasure.getPosTan((float) lo, pos, tan);
            graphics.add(new CPoint(pos[0], pos[1]));
            lo++;
        }
        //这是第二部分
        mPath1.addArc(rectF2, -180, 360);
        // The right circle starts at its leftmost point, the touch point. The loop then walks its
        // length backwards, so the route runs anticlockwise through the bottom, right side and
        // top.
        pathMeasure1.setPath(mPath1, false);
        for (int tem1 = (int) pathMeasure1.getLength(); tem1 > 0; tem1--) {
            pathMeasure1.getPosTan(tem1, pos, tan);
            graphics.add(new CPoint(pos[0], pos[1]));
        }
        //第三部分
        int tem2 = (int) pathMeasure.getLength() / 2;
        // Third part: the remaining half of the left circle, from the touch point through the
        // bottom back to the start. Together the three parts trace a continuous figure eight.
        while ((float) tem2 < pathMeasure.getLength()) {
            pathMeasure.getPosTan((float) tem2, pos, tan);
            graphics.add(new CPoint(pos[0], pos[1]));
            tem2++;
        }
        // pathRun holds the union of the two circles, but in this mode onDraw reads positions from
        // graphics, indexed by distance × phasePos and clamped to the last point.
        pathRun.op(mPath, mPath1, Path.Op.UNION);

        // With one sample per unit, a value of 4000 means the run ends when the index reaches 4000
        // or the list runs out, whichever comes first.
        distance = 4000;

        cacheCanvas.drawPath(mPath, paint); //画出左边的圆
        cacheCanvas.drawPath(mPath1, paint);//画出右边的圆

        cleanScreenFlag = true;
        // The clear button and press-down point go at the first sampled point, the left circle's
        // leftmost point.
        pressDownX = graphics.get(0).x;
        preX = graphics.get(0).x;
        pressDownY = graphics.get(0).y;
        preY = graphics.get(0).y;
        drawCancel();

    }
    //五角星
    public void pentagram(float left, float top, float rig, float bot) {
        Path mPath = new Path();
        is8 = false;
        graphics.clear();
        pathRun.reset();
        // The star's apex is placed at the horizontal centre of the given box, at the y value bot.
        float Center = left + (rig - left) / 2;
        // Reported vertices always come from a star with stroke length 420. The drawn star uses a
        // second set of nodes.
        float[] centerNodes = fivePoints(Center, bot, 420);
        // The bot terms cancel, so the drawn star's stroke length is (int) top.
        float[] nodes = fivePoints(Center, bot, (int) (top - bot + bot));
        pentagram_x1 = centerNodes[0];
        pentagram_y1 = centerNodes[1];
        pentagram_x2 = centerNodes[2];
        pentagram_y2 = centerNodes[3];
        pentagram_x3 = centerNodes[4];
        pentagram_y3 = centerNodes[5];
        pentagram_x4 = centerNodes[6];
        pentagram_y4 = centerNodes[7];
        pentagram_x5 = centerNodes[8];
        pentagram_y5 = centerNodes[9];
        // Drawing order is A, E, B, C, D and close back to A. Each segment skips one vertex, which
        // produces the five-pointed star.
        mPath.moveTo(nodes[0], nodes[1]);
        mPath.lineTo(nodes[2], nodes[3]);
        mPath.lineTo(nodes[4], nodes[5]);
        mPath.lineTo(nodes[6], nodes[7]);
        mPath.lineTo(nodes[8], nodes[9]);
        mPath.close();
        pathRun.moveTo(nodes[0], nodes[1]);
        pathRun.lineTo(nodes[2], nodes[3]);
        pathRun.lineTo(nodes[4], nodes[5]);
        pathRun.lineTo(nodes[6], nodes[7]);
        pathRun.lineTo(nodes[8], nodes[9]);
        pathRun.close();
        // Fixed run length of 5000, clamped by getPosTan to the path's actual length.
        distance = 5000;
        cacheCanvas.drawPath(mPath, paint);      //画结果路径

        path.reset();
        cleanScreenFlag = true;
        pressDownX = nodes[0];
        preX = nodes[0];
        pressDownY = nodes[1];
        preY = nodes[1];
        drawCancel();
        pentagram = true;
    }
    //画五角星的5个点（10个坐标值）
    public float[] fivePoints(float x, float y, int r) {
        float A_x, A_y;
        float B_x, B_y;
        float C_x, C_y;
        float D_x, D_y;
        float E_x, E_y;
        // A and B sit one stroke length r from the apex E, each 18 degrees off vertical and below
        // it, because screen y grows downward. For r = 420, A is at (x − 129.8, y + 399.4) and B
        // is at (x + 129.8, y + 399.4).
        A_x = (float) (x - (Math.sin(Math.toRadians(18)) * r));
        A_y = (float) (y + (Math.cos(Math.toRadians(18)) * r));
        B_x = (float) (x + (Math.sin(Math.toRadians(18)) * r));
        B_y = A_y;
        // r / 2 is integer division, so for odd r the side points come out half a pixel short.
        C_x = x - (r / 2);
        // C and D lie r/2 either side of x, at the height where their distance to B (and A) is r.
        // For r = 420, the chord AB is 259.6, so the offset is sqrt(259.6² − 210²) ≈ 152.6. That
        // makes all five strokes 420 long.
        C_y = (float) (y + Math.sqrt(Math.pow((B_x - A_x), 2) - Math.pow((r / 2), 2)));
        D_x = x + (r / 2);
        D_y = C_y;
        E_x = x;
        E_y = y;
        // Output layout is A, E, B, C, D as x,y pairs. pentagram relies on this order both for
        // drawing and for its reported vertices.
        float[] list = new float[10];
        list[0] = A_x;
        list[1] = A_y;
        list[2] = E_x;
        list[3] = E_y;
        list[4] = B_x;
        list[5] = B_y;
        list[6] = C_x;
        list[7] = C_y;
        list[8] = D_x;
        list[9] = D_y;
        return list;
    }
    //清除按钮
    private void drawCancel() {
        // Draws the clear button centred on the current press-down point into the cache, so it
        // stays visible until cleanScreen erases the cache.
        clearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.clear_drawline);
        if (clearBitmap != null) {
            cacheCanvas.drawBitmap(clearBitmap, null, new RectF(pressDownX - clearBitmap.getWidth() / 2,
                    pressDownY - clearBitmap.getHeight() / 2, pressDownX + clearBitmap.getWidth() / 2,
                    pressDownY + clearBitmap.getHeight() / 2), paintInner);
        }
    }

    /**
     * Mutable point used for touch samples, shape samples and the vehicle's current and previous
     * positions.
     */
    private static class CPoint {
        public float x = 0;
        public float y = 0;

        public float dx = 0;
        public float dy = 0;

        public CPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    //计算角度
    public float computeDegree(CPoint p, CPoint center) {
        float tempDegree = 0;
        float tran_x = p.x - center.x;
        float tran_y = p.y - center.y;
        // atan2 of the offset gives a screen-space angle in degrees, where 0 is right and 90 is
        // down.
        tempDegree = (float) (Math.atan2(tran_y, tran_x) * 180 / Math.PI);
        float ratate = 0;
        // Remaps to a heading measured clockwise from screen-up, with a range of (−135, 225].
        // Right maps to 90, up to 0, down to 180, and left (180) to −90.
        if((tempDegree <= 135) && (tempDegree >= -0)){
            ratate = tempDegree + 90;
        }else if ((tempDegree > 135) && (tempDegree <= 180)){
            ratate = tempDegree - 270;
        }else if ((tempDegree < 0) && (tempDegree > -180)){
            ratate = tempDegree + 90;
        }else{
            ratate = tempDegree;
        }
        return ratate;
    }



    ObjectAnimator mAnimatorAngle;  //角度动画
    ObjectAnimator mAnimatorPos;    //位置动画
    /**
     * Animation progress values in 0–1. They are set by the animators through the property setters
     * below.
     */
    private float phaseAngle, phasePos;     //动画的执行比例
    @Override
    public void onDraw(Canvas canvas) {
        canvas.save();//保存Canvas状态
        Paint p = new Paint();
        canvas.drawColor(getResources().getColor(R.color.backgroud_blue));
        // Each frame repaints the background colour, then the cached strokes, then any in-progress
        // freehand stroke.
        canvas.drawBitmap(cacheBitmap, 0, 0, p);
        canvas.restore();//回滚到上一次保存的状态
        canvas.drawPath(path, paint);
        if (startRun) {
            // While a turn animation is running, the position is frozen and only the rotation
            // changes.
            if (rotateFlag != ROTATE_START) {
                float[] pos = new float[2];
                float[] tan = new float[2];
                pathMeasure.setPath(pathRun, false);
                //获取运行路程的当前位置与角度
                pathMeasure.getPosTan((float) (distance * getPhasePos()), pos, tan);
                float v = (float) Math.atan2(tan[1], tan[0]);
                Log.d("发送数据","发送数据2: = ");
                if (is8){
                    // The figure-eight index equals the distance covered, because graphics holds
                    // one sample per unit. Indices past the end use the last sample.
                    int dis = (int) (distance * getPhasePos());
                    if (dis < graphics.size()){
                        pos[0] = graphics.get(dis).x;
                        pos[1] = graphics.get(dis).y;
                    }else {
                        pos[0] = graphics.get(graphics.size()-1).x;
                        pos[1] = graphics.get(graphics.size()-1).y;
                    }
                }
                curPoint.x = pos[0];
                curPoint.y = pos[1];
                /////////////////////////////按图形顶点发送相对坐标/////////////////////////////
                if (square){
                    // Each non-turning frame advances i. Frame 0 fixes the origin at the first
                    // corner, frames 1–4 report each following corner, and later frames report
                    // nothing. For a 0–400 square, the reports are (0,400), (400,400), (400,0) and
                    // (0,0). y is negated so that screen-up becomes positive.
                    switch (i){
                        case 0:
                            InitialX = (int) square_left;
                            InitialY = (int) square_bottom;
                            break;
                        case 1:
                            getX = (int) square_left - InitialX;
                            getY = -(((int) square_top - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 2:
                            getX = (int) square_right - InitialX;
                            getY = -(((int) square_top - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 3:
                            getX = (int) square_right - InitialX;
                            getY = -(((int) square_bottom - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 4:
                            getX = 0;
                            getY = 0;
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                    }
                    i++;
                }else if (triangle){
                    switch (i){
                        case 0:
                            InitialX = (int) triangle_x1;
                            InitialY = (int) triangle_y1;
                            break;
                        case 1:
                            getX = (int) triangle_x2 - InitialX;
                            getY = -(((int) triangle_y2 - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 2:
                            getX = (int) triangle_x3 - InitialX;
                            getY = -(((int) triangle_y3 - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 3:
                            getX = 0;
                            getY = 0;
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                    }
                    i++;
                }else if (pentagram){
                    switch (i){
                        case 0:
                            InitialX = (int) pentagram_x1;
                            InitialY = (int) pentagram_y1;
                            break;
                        case 1:
                            getX = (int) pentagram_x2 - InitialX;
                            getY = -(((int) pentagram_y2 - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 2:
                            getX = (int) pentagram_x3 - InitialX;
                            getY = -(((int) pentagram_y3 - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 3:
                            getX = (int) pentagram_x4 - InitialX;
                            getY = -(((int) pentagram_y4 - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 4:
                            getX = (int) pentagram_x5 - InitialX;
                            getY = -(((int) pentagram_y5 - InitialY));
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                        case 5:
                            getX = 0;
                            getY = 0;
                            if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            break;
                    }
                    i++;
                }else {
                    switch (i){
                        case 0:
                            InitialX = (int) curPoint.x;
                            InitialY = (int) curPoint.y;
                            break;
                        default:
                            // Freehand and circle runs report the current position relative to the
                            // frame-0 position on every sixth frame.
                            if (i % 6 == 0){
                                getX = (int) curPoint.x - InitialX;
                                getY = -(((int) curPoint.y - InitialY));
                                if (runCarListenerListener != null) runCarListenerListener.onRunCarxy(getX,getY);
                            }
                            break;
                    }
                    i++;
                }
                /////////////////////////////判断当前id运动方向/////////////////////////////////////////////////////////////////////////////////////////////
                /* currentDirection: 小车当前水平运动方向
                 * 0: X坐标不变
                 * 1：向右运动
                 * -1：向左运动 */
                if (pointXs.size()==0){
                    // x values are appended only when they change, so the last two entries show
                    // the latest horizontal movement.
                    pointXs.add(curPoint.x);
                }else if (curPoint.x != pointXs.get(pointXs.size() - 1)){
                    pointXs.add(curPoint.x);
                }
                // currentDirection is 1 for rightward and −1 for leftward movement. It picks the
                // vertical offset of the image after a turn finishes.
                if (pointXs.size()>1){
                    if (pointXs.get(pointXs.size() - 1) > pointXs.get(pointXs.size() - 2)){
                        currentDirection = 1;
                    }else if (pointXs.get(pointXs.size() - 1) < pointXs.get(pointXs.size() - 2)){
                        currentDirection = -1;
                    }else {
                        currentDirection = 0;
                    }
                }
                Log.d("niubility"," curPoint.x" + curPoint.x);
                Log.d("niubility"," curPoint.y" + curPoint.y);
                Log.d("niubility","pointBack.x " + pointBack.x);
                Log.d("niubility"," pointBack.y" + pointBack.y);
                //初始化旋转角
                if (pointBack.x == -1 && pointBack.y == -1) {
                    // First frame of a run: the image is placed with its centre at the start point
                    // and lifted by height/1.5, with no rotation.
                    rotateback = 0;
                    pointBack.x = curPoint.x;
                    pointBack.y = curPoint.y;
                    matrix.setTranslate((float) (startPoint.x - (carWidth / 2.0f)),
                            (float) (startPoint.y - (carHeight / 1.5f)));//将图片移到定位点
                } else if (rotateFlag == ROTATE_OVER) { //旋转结束
                    // Moves to ROTATE_READY so that the next frame computes the following turn.
                    rotateFlag = 3;
                    // The stored angles are halved before use. This is the same angle the turning
                    // branch ends on, rotate/2.
                    matrix.setRotate((float) rotate / 2, (float) carWidth / 2, (float) carHeight / 2);
                    if (currentDirection == 1){
                        matrix.postTranslate((float) (pointBack.x - (carWidth / 2.0f)),
                                (float) (pointBack.y - (carHeight / 1.2f)));
                    }else if (currentDirection == -1){
                        matrix.postTranslate((float) (pointBack.x - (carWidth / 2.0f)),
                                (float) (pointBack.y - (carHeight / 1.8f)));
                    }else {
                        matrix.postTranslate((float) (pointBack.x - (carWidth / 2.0f)),
                                (float) (pointBack.y - (carHeight / 1.5f)));
                    }
                    // Sends command 1 once after each turn finishes, unless it was already the
                    // last command sent.
                    if (runCarListenerListener!=null){
                        if (runType != 1) {
                            runType = 1;
                            runCarListenerListener.onRunCar(runType);
                        }
                    }
                    // The vehicle now sits at curPoint; the next heading is measured from here.
                    pointBack.x = curPoint.x;
                    pointBack.y = curPoint.y;
                } else if (rotateFlag == ROTATE_READY || rotateFlag == ROTATE_NOT_START) { //准备
                        // Heading from the last placed point to the current one.
                        rotate = computeDegree(curPoint, pointBack); //计算角度
                    // Unwraps the pair so their difference is at most 180. For example, rotateback
                    // 170 and rotate −170 differ by 340; since rotateback is positive, rotate
                    // becomes 190, leaving a 20 degree right turn.
                    if (Math.abs(rotate - rotateback) > 180){
                        if ((rotate > 0 && rotateback < 0) || (rotate < 0 && rotateback > 0)) {
                            if (rotateback > 0) {
                                rotate = rotate + 360;
                            } else {
                                rotateback = rotateback + 360;
                            }
                        } else if (rotate > 0 && rotateback > 0) {
                            if (rotateback > rotate) {
                                rotateback = rotateback - 360;
                            } else {
                                rotate = rotate - 360;
                            }
                        } else if (rotate < 0 && rotateback < 0) {
                            if ((float) rotateback < rotate) {
                                rotateback = rotateback + 360;
                            } else {
                                rotate = rotate + 360;
                            }
                        }
                    }
                    // Movement stops while the image turns; the angle animator's end callback
                    // resumes it.
                    animatorPause();//暂停位移动画
                    //通过旋转图片方向判断id运动方向
                    if (runCarListenerListener != null) {
                        Log.d("niubility角度","角度差值" + Math.abs(rotate - rotateback));
                        Log.d("niubility角度","初始角度rotate := " + rotate);
                        Log.d("niubility角度","末端角度rotateback :  = " + rotateback);
                        // Differences of 2 degrees or less count as straight ahead (5). Otherwise
                        // a smaller target angle sends a left turn (3) and a larger one a right
                        // turn (4).
                        if (Math.abs(rotate - rotateback) > 2) {
                            if (rotate < rotateback) {
                                if (runType != 3) {
                                    Log.e(TAG, "onDraw: 左转" );
                                    runType = 3;
                                    runCarListenerListener.onRunCar(runType);
                                }
                            } else {
                                if (runType != 4) {
                                    Log.e(TAG, "onDraw: 右转" );
                                    runType = 4;
                                    runCarListenerListener.onRunCar(runType);
                                }
                            }
                        } else {
                            if (runType != 5) {
                                Log.e(TAG, "onDraw1: 前进" );
                                runType = 5;
                                runCarListenerListener.onRunCar(runType);
                            }
                        }
                    }
                    //角度动画时长与角度差成正比
                    mAnimatorAngle.setDuration((long) (Math.abs(this.rotate - rotateback) * TIME_ANGLE));
                    // A zero difference gives a zero duration, so the end callback fires almost at
                    // once and movement resumes.
                    mAnimatorAngle.start();
                    rotateFlag = ROTATE_START;
                }
            } else {
                // Interpolates from rotateback/2 to rotate/2 as phaseAngle goes from 0 to 1. The
                // sign picks the direction, so the end value is always rotate/2.
                if (rotateback >rotate){
                    matrix.setRotate((float)(rotateback/2) - (getPhaseAngle() * Math.abs((rotate - rotateback) / 2)),
                            (float) carWidth / 1.5f, (float) (carHeight / 1.5f));//设置旋转角度
                    Log.d("niubilityqw","rotateback 1: =" + rotateback + " /   rotate 1: = " + rotate);
                }else {
                    matrix.setRotate((float)(rotateback/2) + (getPhaseAngle() * Math.abs((rotate - rotateback) / 2)),
                            (float) carWidth / 1.5f, (float) (carHeight / 1.5f));//设置旋转角度
                    Log.d("niubilityqw","rotateback 2: =" + rotateback + " /   rotate 2: = " + rotate);
                }
                // During a turn the image stays at pointBack.
                matrix.postTranslate((float) (pointBack.x - (carWidth / 2.0f)),
                            (float) (pointBack.y - (carHeight / 1.5f)));
            }
            //根据matrix在生成一个新的bitmap
            Bitmap bitmapCar = Bitmap.createBitmap(car, 0, 0, carWidth, carHeight, matrix, true);
            // createBitmap bakes the matrix into a new bitmap on every frame, and drawBitmap then
            // places that bitmap using the same matrix.
            canvas.drawBitmap(bitmapCar, matrix, null);//画
        }
    }


    private CPoint findRightPoint(){
        double[] xs = new double[4];
        double[] ys = new double[4];

        xs[0] = (double) ((-(carWidth/2.0f)) * Math.cos(rotate/2) + (-(carHeight/2.0f)) * Math.sin(rotate/2) + pointBack.x - (carWidth/2.0f));
        ys[0] = (double) ((-(carHeight/2.0f)) * Math.cos(rotate/2) + (-(carWidth/2.0f)) * Math.sin(rotate/2) + pointBack.y- (carHeight/2.0f));
        xs[1] = (double) ( (carWidth/2.0f) * Math.cos(rotate/2) + (-(carHeight/2.0f)) * Math.sin(rotate/2) + pointBack.x - (carWidth/2.0f));
        ys[1] = (double) ((-(carHeight/2.0f)) * Math.cos(rotate/2) + (carWidth/2.0f) * Math.sin(rotate/2) + pointBack.y- (carHeight/2.0f));
        xs[2] = (double) ((-(carWidth/2.0f)) * Math.cos(rotate/2) + (carHeight/2.0f) * Math.sin(rotate/2) + pointBack.x - (carWidth/2.0f));
        ys[2] = (double) ( (carHeight/2.0f) * Math.cos(rotate/2) + (-(carWidth/2.0f)) * Math.sin(rotate/2) + pointBack.y- (carHeight/2.0f));
        xs[3] = (double) ( (carWidth/2.0f) * Math.cos(rotate/2) + (carHeight/2.0f) * Math.sin(rotate/2) + pointBack.x - (carWidth/2.0f));
        ys[3] = (double) ((carHeight/2.0f) * Math.cos(rotate/2) + (carWidth/2.0f) * Math.sin(rotate/2) + pointBack.y- (carHeight/2.0f));
        double right_X = xs[0];
        double right_Y = ys[0];

        for(int i=1;i<4;i++){
            if (right_X < xs[i])
                right_X = xs[i];
            if (right_Y < ys[i])
                right_Y = ys[i];
        }
        return new CPoint((float)right_X,(float)right_Y);

    }

    /**
     * 继续播放
     */
    private void animatorResume() {
        // Pause and resume only affect the position animator; the angle animator is paused and
        // resumed directly in pause.
        mAnimatorPos.resume();
    }

    /**
     * 暂停播放
     */
    private void animatorPause() {
        mAnimatorPos.pause();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.i("animation11", "animation : =" + animation);
        Log.i("animation11", "mAnimatorPos : =" + mAnimatorPos);
        Log.i("animation11", "mAnimatorAngle : =" + mAnimatorAngle);
        // Run finished: this resets the turn state and the position sentinel so a new startPlay
        // begins clean, and sends stop (0) if needed. It also runs when stop or cleanScreen
        // cancels a running animator.
        if (animation == mAnimatorPos) {//运行结束
            Log.i("animation", "runOver");
            startRun = false;
            pauseFlag = false;
            rotateFlag = ROTATE_NOT_START;
            pointBack.x = (float) -1;
            pointBack.y = (float) -1;
            if (runCarListenerListener != null && runType != 0) {
                runType = 0;
                runCarListenerListener.onRunCar(runType);
            }

        } else if (animation == mAnimatorAngle) {//旋转结束
            // Turn finished: the heading becomes the new baseline, and the position at which the
            // turn started is recorded before movement resumes.
            Log.i("animation", "angleOver");
            rotateFlag = ROTATE_OVER;
            //在图像旋转完成之后，开始运行路径
            rotateback = rotate;
            pointBack.x = curPoint.x;
            pointBack.y = curPoint.y;
            animatorResume(); //恢复位移动画
        }
        invalidate();//刷新界面

    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {//位移或角度动画更新时调用

        // Redraws only on every sixth update from either animator, which limits how often onDraw
        // runs. The end callback always redraws.
        count++;
        if(count>5){
            invalidate();
            count=0;
        }
    }

    /**
     * 获取当前的路线
     */
    public ArrayList<CPoint> getCurrentPointArray() {
        // Returns the live list itself, which the shape methods and touch handling clear and
        // refill.
        return graphics;
    }

    /**
     * 清除路线，清除之前的路线绘制
     * 使用PorterDuff.Mode.CLEAR清空缓存画布
     */
    public void cleanScreen() {
        i = 0;
        square = false;
        triangle = false;
        round = false;
        pentagram = false;

        // Cancelling the angle animator first means that, when both are running, the position
        // animator's end callback runs last and leaves rotateFlag at ROTATE_NOT_START.
        mAnimatorAngle.cancel();
        mAnimatorPos.cancel();
        cleanScreenFlag = false;
        startRun = false;
        pauseFlag = false;
        graphics.clear();
        path.reset();
        pathRun.reset();
        Paint p = new Paint();
        // CLEAR mode wipes every pixel of the cache to transparent, erasing strokes and the clear
        // button.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        cacheCanvas.drawPaint(p);
        //恢复混合模式
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Clearing the button reference and cleanScreenFlag returns touch handling to drawing
        // mode.
        clearBitmap = null;
        invalidate();
        //恢复初始状态 id运行方向恢复停止
        if (runCarListenerListener != null && runType != 0) {
            // Tells the listener the vehicle has stopped if any other command was last.
            runType = 0;
            runCarListenerListener.onRunCar(runType);
        }
    }


    /**
     * id移动变化角度
     */
    public float getPhaseAngle() {
        return phaseAngle;
    }

    /**
     * Called by mAnimatorAngle through the "phaseAngle" property name; renaming it breaks the
     * animation.
     */
    public void setPhaseAngle(float phaseAngle) {
        this.phaseAngle = phaseAngle;
    }

    /**
     * id移动路径
     */
    public float getPhasePos() {
        return phasePos;
    }

    /**
     * Called by mAnimatorPos through the "phasePos" property name.
     */
    public void setPhasePos(float phasePos) {
        this.phasePos = phasePos;
    }


    /**
     * 播放
     */
    public boolean startPlay() {
        // Starts only when a path is committed and no run is active, and returns whether it
        // started. Durations are distance × 3 ms: 10.5 s for the square, 9 s for the triangle and
        // circle, 12 s for the figure eight and 15 s for the star.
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
     * 暂停
     */
    public void pause() {
        // Toggles between paused and running. Each call flips pauseFlag.
        if (pauseFlag) {
            pauseFlag = false;
            // Mid-turn, the position animator is left paused because the angle animator's end
            // callback resumes it.
            if (rotateFlag != ROTATE_START) animatorResume();
            mAnimatorAngle.resume();
        } else {
            // Pausing sends command 6 once. Resuming sends nothing here; the next turn computed in
            // onDraw sends the following command.
            pauseFlag = true;
            animatorPause();
            mAnimatorAngle.pause();
            if (runCarListenerListener != null) {
                if (runType != 6) {
                    runType = 6;
                    runCarListenerListener.onRunCar(runType);
                }
            }
        }
    }


    /**
     * 停止
     */
    public void stop() {
        // Same order as cleanScreen, so the position end callback runs last when both animators
        // are running.
        mAnimatorAngle.cancel();
        mAnimatorPos.cancel();
        startRun = false;
        pauseFlag = false;
        rotateFlag = ROTATE_NOT_START;
        pointBack.x = (float) -1;
        pointBack.y = (float) -1;
        if (runCarListenerListener != null) {
            if (runType != 0) {
                runType = 0;
                runCarListenerListener.onRunCar(runType);
            }
        }
        // Unlike cleanScreen, this keeps the drawn path and cleanScreenFlag, so startPlay can run
        // the same route again.
        i = 0;
        square = false;
        triangle = false;
        round = false;
        pentagram = false;
    }

    /**
     * id运动方向监听
     */
    public interface RunCarListener {
        /**
         * Command codes passed to onRunCar. Code 1 is sent after a turn finishes, 3 and 4 for
         * turns, 5 for a near-straight heading, 6 on pause and 0 when a run ends or is cleared.
         */
        int STOP_RUN = 0;
        int GO_AHEAD = 1;
        int GO_BACK = 2;
        int TURN_LEFT = 3;
        int TURN_RIGHT = 4;
        int GO_AHEAD_SLOW = 5;
        int PAUSE_RUN = 6;

        /**
         * Called only when the command differs from the last one sent.
         */
        void onRunCar(int runType);

        /**
         * Receives x and y offsets from the run's origin, with y positive toward the top of the
         * screen.
         */
        void onRunCarxy(int a, int b);
    }
    /**
     * Latest horizontal direction: 1 for right, −1 for left, 0 before any change is seen.
     */
    int currentDirection = 0;
    /**
     * Grows with each distinct x during runs; it is created in init and never cleared.
     */
    List<Float> pointXs;
}
