/*
 * Draws a radar chart inside a WebView: nested polygon rings, spokes from the centre, a value and
 * label at each outer vertex, and a translucent polygon for the data. onSizeChanged fixes the
 * centre and radius. Each onDraw recomputes every vertex through calcAllPoints and hands those
 * arrays to the render methods in turn, so touch handling and the data area depend on the last
 * draw. Labels and values are two parallel lists whose size sets the corner count, and a tap near
 * an outer vertex sends a local broadcast carrying that label through one shared Intent.
 * Arithmetic goes through BigDecimal helpers that round back to float.
 */
package com.milevex.cloudmanager.ui.files;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milevex.cloudmanager.common.DLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MyRadarChart extends WebView {
    /**
     * Reset to the list size by setLableList and setDataList; calcAllPoints divides 360 by it, so
     * a count of zero makes div throw ArithmeticException.
     */
    public int mCornerCount = 5;//绘制的图形角数量
    /**
     * Ring 0 is the centre point itself, so five rings give six rows in the point arrays.
     */
    private final int mRingCount = 5;//网格圈数

    private float mRadius = 0;//半径
    private float mCenterX;//中心点X
    private float mCenterY;//中心点Y
    private Paint mPaintLine;
    private Paint mPaintLabel;
    private Paint mPaintArea;
    private Path mRdPath;
    /**
     * Indexed [ring][vertex]; row mRingCount holds the outer vertices that spokes, labels and
     * touch hit-testing use.
     */
    private float[][] mArrayDotX = null;//行数为圈数+1
    private float[][] mArrayDotY = null;//行数为圈数+1
    /**
     * Only row mRingCount is written, by renderAxisLabels, after the quadrant offset is applied.
     */
    private float[][] mArrayLabelX = null;
    private float[][] mArrayLabelY = null;
    private Float[] mArrayRadius = null;
    /**
     * Angle in degrees of each vertex, turning clockwise on screen from the positive x axis;
     * renderDataArea reuses it so data points sit on the same spokes.
     */
    private Float[] mArrayLabelAgent = null;
    private List<String> mlables;//设置显示文本
    /**
     * One Intent is reused for every broadcast, so cTitle is overwritten on each send while
     * position keeps whatever setPosition last stored.
     */
    private final Intent intent = new Intent("com.milevex.cloudmanager.LOCAL_BROADCAST");
    private LinkedList<Double> dataSeries; //设置对应数据值
    private LocalBroadcastManager localBroadcastManager;
    private ArrayList<RelativeLayout> titleList;

    public MyRadarChart(Context context) {
        this(context, null);
        initView();
    }

    public MyRadarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initView();
    }

    public MyRadarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();

    }

    /**
     * Builds the paints and fills five default labels and five values, matching the default
     * mCornerCount; every field it sets is replaced, so calling it again discards data set
     * earlier.
     */
    public void initView() {
        localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        mRdPath = new Path();
        mlables = new LinkedList<>();
        mlables.add("数学");
        mlables.add("化学");
        mlables.add("英语");
        mlables.add("物理");
        mlables.add("语文");
        dataSeries = new LinkedList<>();
        dataSeries.add(80D);
        dataSeries.add(50D);
        dataSeries.add(60D);
        dataSeries.add(30D);
        dataSeries.add(90D);
        titleList = new ArrayList<>();
        mPaintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintLine.setColor(Color.parseColor("#FFEBF1F5"));
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeWidth(2);

        mPaintLabel = new Paint();
        mPaintLabel.setColor(Color.BLACK);
        mPaintLabel.setTextSize(30);
        mPaintLabel.setAntiAlias(true);
        mPaintLabel.setTextAlign(Paint.Align.CENTER);

        mPaintArea = new Paint();
        mPaintArea.setColor(Color.parseColor("#b0c2ff"));
        mPaintArea.setAntiAlias(true);
        mPaintArea.setStrokeWidth(5);
        // Alpha is set after setColor because the six-digit colour is opaque and setColor replaces
        // any earlier alpha; this leaves the filled data polygon translucent.
        mPaintArea.setAlpha(100);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For a 1080x800 view the centre is (540, 400) and the radius is min(540, 400) * 0.65 =
        // 260, so rings are 52 px apart.
        mCenterX = Math.abs(div(w , 2)); //获取中心点坐标
        mCenterY = Math.abs(div(h , 2));
        mRadius = Math.min(div(w ,  2) , div(h ,  2)) * 0.65f; //雷达图半径
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Order matters: calcAllPoints fills the arrays every later step reads, and the data area
        // is drawn last so it lies over the grid and labels.
        calcAllPoints();//获取锚点位置
        renderGridLinesRadar(canvas); //绘制webview雷达图
        renderAxisLines(canvas); //绘制线段
        renderAxisLabels(canvas); //绘制文字、数值
        renderDataArea(canvas); //绘制数值区域
    }


    /**
     * Counts entries exactly equal to 0.0 through Double.equals, so -0.0 is not counted.
     */
    private Integer caluZero() {
        int countZ = 0;
        for (int i = 0; i < dataSeries.size(); i++) {
            if (dataSeries.get(i).equals(0.00D))
                countZ++;
        }
        return countZ;
    }


    //获取多边形锚点坐标和label角度，并保存多边形顶点到中心的线段锚点坐标
    private void calcAllPoints() {
        float dLinearAngle = div(360f, mCornerCount); //计算雷达图角度
        //设置绘制起始点
        float ajust = sub(270f, dLinearAngle);
        //存储锚点
        mArrayDotX = new float[mRingCount + 1][mCornerCount];
        mArrayDotY = new float[mRingCount + 1][mCornerCount];
        //存储锚点居中时坐标
        mArrayLabelX = new float[mRingCount + 1][mCornerCount];
        mArrayLabelY = new float[mRingCount + 1][mCornerCount];
        mArrayRadius = new Float[mRingCount + 1];
        //从中心点开始，向外绘制，一圈一圈遍历
        float linearValue = div(mRadius,  mRingCount);
        //存储label相对位置圆心角
        mArrayLabelAgent = new Float[mCornerCount];
        // With radius 260 and five rings the ring radii are 0, 52, 104, 156, 208 and 260.
        for (int ring = 0; ring <= mRingCount; ring++) {
            //计算半径
            mArrayRadius[ring] = ring * linearValue;
            for (int rad = 0; rad < mCornerCount; rad++) {
                // With five corners: 360/5 = 72, ajust = 198, and the angle is 198 + rad*72 + 72 =
                // 270 + rad*72, giving 270, 342, 414, 486 and 558, so vertex 0 is straight up and
                // the rest follow clockwise.
                float angle = add(add(ajust , rad * dLinearAngle), dLinearAngle);
                //获取多边形顶点，放入锚点数组中
                if (Float.compare(0f, mArrayRadius[ring]) == 0) {
                    //半径为0时，x,y为中心
                    mArrayDotX[ring][rad] = mCenterX;
                    mArrayDotY[ring][rad] = mCenterY;
                } else {
                    //其余锚点
                    mArrayDotX[ring][rad] = calcArcEndPointXY(mCenterX, mCenterY, mArrayRadius[ring], angle).x;
                    mArrayDotY[ring][rad] = calcArcEndPointXY(mCenterX, mCenterY, mArrayRadius[ring], angle).y;
                }
                // Angles are the same on every ring, so they are recorded only once.
                if (ring == 0) {
                    //获得label对应的圆心角
                    mArrayLabelAgent[rad] = angle;
                }
            }
        }
    }

    //绘制webview的雷达图
    private void renderGridLinesRadar(Canvas canvas) {
        // Each ring is its own closed path and is reset after drawing, so rings are never joined
        // to each other; ring 0 collapses to the centre.
        mRdPath.reset();
        for (int ring = 0; ring <= mRingCount; ring++) {
            for (int rad = 0; rad < mCornerCount; rad++) {
                if (rad == 0) {
                    mRdPath.moveTo(mArrayDotX[ring][rad], mArrayDotY[ring][rad]);
                } else {
                    mRdPath.lineTo(mArrayDotX[ring][rad], mArrayDotY[ring][rad]);
                }
            }
            mRdPath.close();
            canvas.drawPath(mRdPath, mPaintLine);
            mRdPath.reset();
        }
    }

    //根据锚点位置绘制线，从中心点到多边形顶点
    private void renderAxisLines(Canvas canvas) {
        for (int i = 0; i < mCornerCount; i++) {
            canvas.drawLine(mCenterX, mCenterY, mArrayDotX[mRingCount][i], mArrayDotY[mRingCount][i], mPaintLine);
        }
    }

    //根据锚点位置绘制文本label
    private void renderAxisLabels(Canvas canvas) {
        // 放置label
        for (int i = 0; i < mlables.size(); i++) {
            // Row mRingCount is the outer ring. The top vertex has x equal to mCenterX and y
            // below it, so it matches no quadrant and falls to the else branch. Its label then
            // sits on the vertex itself.
            if (mArrayDotX[mRingCount][i] > mCenterX && mArrayDotY[mRingCount][i] < mCenterY) {
                /*
                 * 右上，label放于点的右侧
                 */
                mArrayLabelX[mRingCount][i] = mArrayDotX[mRingCount][i] + 30;
                mArrayLabelY[mRingCount][i] = mArrayDotY[mRingCount][i];
            } else if (mArrayDotX[mRingCount][i] > mCenterX && mArrayDotY[mRingCount][i] > mCenterY) {
                /*
                 * 右下，label放于点的右下角
                 */
                mArrayLabelX[mRingCount][i] = mArrayDotX[mRingCount][i] + 30;
                mArrayLabelY[mRingCount][i] = mArrayDotY[mRingCount][i] + 30;
            } else if (mArrayDotX[mRingCount][i] <= mCenterX && mArrayDotY[mRingCount][i] > mCenterY) {
                /*
                 * 左下，label放于点的左下角
                 */
                mArrayLabelX[mRingCount][i] = mArrayDotX[mRingCount][i] - 30;
                mArrayLabelY[mRingCount][i] = mArrayDotY[mRingCount][i] + 30;
            } else if (mArrayDotX[mRingCount][i] < mCenterX && mArrayDotY[mRingCount][i] < mCenterY) {
                /*
                 * 左上，label放于点的左侧
                 */
                mArrayLabelX[mRingCount][i] = mArrayDotX[mRingCount][i] - 30;
                mArrayLabelY[mRingCount][i] = mArrayDotY[mRingCount][i];
            } else {
                mArrayLabelX[mRingCount][i] = mArrayDotX[mRingCount][i];
                mArrayLabelY[mRingCount][i] = mArrayDotY[mRingCount][i];
            }
            // The integer part of the value (80.7 shows as 80) is drawn 30 px above the label
            // name. The loop runs over mlables but indexes arrays sized by mCornerCount and reads
            // dataSeries, so all three sizes must match.
            canvas.drawText(String.valueOf(dataSeries.get(i).intValue()), mArrayLabelX[mRingCount][i], mArrayLabelY[mRingCount][i] - 30, mPaintLabel);
            canvas.drawText(mlables.get(i), mArrayLabelX[mRingCount][i], mArrayLabelY[mRingCount][i], mPaintLabel);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are raw screen positions, so the view's on-screen origin is added to
        // each vertex before comparing; the vertex arrays are null until the first onDraw.
        int[] location = new int[2];
        getLocationOnScreen(location);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {//点击事件
            float mTouchX = event.getRawX();
            float mTouchY = event.getRawY();
            // With more than eight labels the hit box around a vertex is ±50 px across and ±30 px
            // down, otherwise ±70 and ±50. Every vertex inside the box sends a broadcast, so
            // overlapping boxes send several.
            if (mlables.size() > 8) {
                for (int i = 0; i < mlables.size(); i++) {
                    if (mTouchX - 50 <= mArrayDotX[mRingCount][i] + location[0] && mArrayDotX[mRingCount][i] + location[0] <= mTouchX + 50 && mTouchY - 30 <= mArrayDotY[mRingCount][i] + location[1] && mArrayDotY[mRingCount][i] + location[1] <= mTouchY + 30) {
                        DLog.Companion.log("text: " + mlables.get(i));
                        intent.putExtra("cTitle", mlables.get(i));
                        localBroadcastManager.sendBroadcast(intent); //直接发送广播
                    }
                }
            } else {
                for (int i = 0; i < mlables.size(); i++) {
                    if (mTouchX - 70 <= mArrayDotX[mRingCount][i] + location[0] && mArrayDotX[mRingCount][i] + location[0] <= mTouchX + 70 && mTouchY - 50 <= mArrayDotY[mRingCount][i] + location[1] && mArrayDotY[mRingCount][i] + location[1] <= mTouchY + 50) {
                        DLog.Companion.log("text: " + mlables.get(i));
                        intent.putExtra("cTitle", mlables.get(i));
                        localBroadcastManager.sendBroadcast(intent); //直接发送广播
                    }
                }
            }
        }
        // The event is always passed on to WebView, so its own touch handling still runs.
        return super.onTouchEvent(event);
    }

    /**
     * 综合能力对应的title
     * @param titletext 文本
     * @param right 左右距离
     * @param height 高低距离
     */
    private void setTitle(final String titletext, int right, int height) {
        // Shows value and title on two lines in a TextView placed by start and top padding inside
        // its own RelativeLayout, added as a child of this view and kept in titleList. The value
        // is found through the title's first index in mlables, so the title must be present.
        final RelativeLayout titlelayout = new RelativeLayout(getContext());
        final TextView title = new TextView(getContext());
        title.setText(String.valueOf(dataSeries.get(mlables.indexOf(titletext)).intValue()) + "\n" + titletext);
        title.setMaxEms(8);
        title.setGravity(Gravity.CENTER);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(Color.parseColor("#333333"));

        titlelayout.addView(title);
        titlelayout.setPaddingRelative(right, height, 0, 0);
        addView(titlelayout);
        titleList.add(titlelayout);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("cTitle", titletext);
                localBroadcastManager.sendBroadcast(intent); //直接发送广播
            }
        });
    }

    /**
     *
     * @return 相对应的title
     */
    public ArrayList<RelativeLayout> getTitleList() {
        // Returns the live list, not a copy.
        return titleList;
    }

    //绘制数据
    private void renderDataArea(Canvas canvas) {
        // Points are counted from dataSeries but angles come from mArrayLabelAgent, sized by
        // mCornerCount, so the data list must not be longer than the corner count.
        int mCount = dataSeries.size();
        Float[] mArrayLastPointX = new Float[mCount];
        Float[] mArrayLastPointY = new Float[mCount];
        int i = 0;
        for (Double value : dataSeries) {
            if (Double.compare(value, 0) == 0) {
                //为0时，点在中心位置
                mArrayLastPointX[i] = mCenterX;
                mArrayLastPointY[i] = mCenterY;
            } else {
                // Values are percentages of the outer radius: with radius 260 a value of 80 lands
                // 208 px from the centre, on the fourth ring; values above 100 reach past the
                // outer ring.
                Float ldResultRadius = (float) (mRadius * value / 100);
                mArrayLastPointX[i] = calcArcEndPointXY(mCenterX, mCenterY, ldResultRadius, mArrayLabelAgent[i]).x;
                mArrayLastPointY[i] = calcArcEndPointXY(mCenterX, mCenterY, ldResultRadius, mArrayLabelAgent[i]).y;
            }
            i++;
        }
        mRdPath.reset();
        float firstX = 0, firstY = 0;
        for (int k = 0; k < mCount; k++) {
            if (k == 0) {
                firstX = mArrayLastPointX[k];
                firstY = mArrayLastPointY[k];
                mRdPath.moveTo(firstX, firstY);
            } else {
                mRdPath.lineTo(mArrayLastPointX[k], mArrayLastPointY[k]);
            }
        }
        mRdPath.lineTo(firstX, firstY);
        mRdPath.close();
        //绘制数据区域
        canvas.drawPath(mRdPath, mPaintArea);
    }

    //设置文本数据
    public void setLableList(List<String> lableList) {
        // Stores the caller's list itself, so later changes to it show on the next draw.
        // mCornerCount follows whichever of this and setDataList ran last, so both lists should
        // have the same size.
        this.mlables = lableList;
        this.mCornerCount = lableList.size();
        // postInvalidate may be called off the UI thread; it schedules onDraw, which recomputes
        // all points.
        postInvalidate();
    }

    //设置数据
    public void setDataList(LinkedList<Double> value) {
        this.dataSeries = value;
        this.mCornerCount = value.size();
        postInvalidate();
    }

    /** The position every click of this chart broadcasts with its title (the row it sits in). */
    public void setPosition(int position) {
        intent.putExtra("position", position);
    }

    public List<String> getLableList() {
        return this.mlables;
    }

    public LinkedList<Double> getDataList() {
        return this.dataSeries;
    }


    /**
     * 通过给定的中心点，半径，角度计算返回弧线结束点的坐标
     *
     * @param centerX     中心点x坐标
     * @param centerY     中心点y坐标
     * @param ldMyRadius  弧线半径
     * @param ldMyAngle   弧线角度
     * @return y = R * sin(ldMyAngle); X = R * cos(ldMyAngle)
     */
    public PointF calcArcEndPointXY(float centerX, float centerY, float ldMyRadius, float ldMyAngle) {
        // The result is centre + radius*(cos a, sin a) with a in degrees; screen y grows downward,
        // so angles turn clockwise and 270 points straight up. Each branch computes this from an
        // acute angle. If the angle or radius is exactly zero the branches are skipped and the
        // point stays at (0, 0), not the centre, so callers check for a zero radius first.
        PointF mPoint = new PointF();
        if (Float.compare(ldMyAngle, 0f) != 0 && Float.compare(ldMyRadius, 0f) != 0) {
            // 弧度
            float ldRadians = (float) (div(ldMyAngle , 180) * Math.PI);
            //弧度为负时，坐标置为0
            if (Float.compare(ldRadians, 0f) == -1) {
                mPoint.y = 0.0f;
                mPoint.x = 0.0f;
            }
            // For 54: x = cx + r*0.588 and y = cy + r*0.809, below and right of the centre.
            if (Float.compare(ldMyAngle, 90f) == -1) {
                //第一象限
                mPoint.x = add(centerX , (float) Math.cos(ldRadians) * ldMyRadius);
                mPoint.y = add(centerY , (float) Math.sin(ldRadians) * ldMyRadius);
            } else if (Float.compare(ldMyAngle, 90f) == 0) {
                //y轴上
                mPoint.x = centerX;
                mPoint.y = add(centerY , ldMyRadius);
            } else if (Float.compare(ldMyAngle, 90f) == 1 && Float.compare(ldMyAngle, 180f) == -1) {
                //第二象限
                ldRadians = (float) (sub(180f , ldMyAngle) * Math.PI / 180);
                mPoint.x = sub(centerX , (float) (ldMyRadius * Math.cos(ldRadians)));
                mPoint.y = add(centerY , (float) (ldMyRadius * Math.sin(ldRadians)));
            } else if (Float.compare(ldMyAngle, 180f) == 0) {
                //x轴左侧
                mPoint.x = centerX - ldMyRadius;
                mPoint.y = centerY;
            } else if (Float.compare(ldMyAngle, 180f) == 1 && Float.compare(ldMyAngle, 270f) == -1) {
                //第三象限
                ldRadians = (float) (sub(ldMyAngle , 180f) * Math.PI / 180);
                mPoint.x = sub(centerX , (float) (ldMyRadius * Math.cos(ldRadians)));
                mPoint.y = sub(centerY , (float) (ldMyRadius * Math.sin(ldRadians)));
            } else if (Float.compare(ldMyAngle, 270f) == 0) {
                //y轴上
                mPoint.x = centerX;
                mPoint.y = sub(centerY , ldMyRadius);
            } else {
                //第四象限
                ldRadians = (float) (sub(360f , ldMyAngle) * Math.PI / 180);
                mPoint.x = add(centerX , (float) (ldMyRadius * Math.cos(ldRadians)));
                mPoint.y = sub(centerY , (float) (ldMyRadius * Math.sin(ldRadians)));
            }
        }
        return mPoint;
    }

    /**
     * 提供(相对)精确的除法运算。当发生除不尽的情况时，保留5位小数，
     * 以后的数字四舍五入。
     */
    public float div(float v1, float v2) {
        // Float.toString keeps the short decimal form, so 0.1f becomes exactly 0.1. The quotient
        // keeps 5 decimals rounded half up, e.g. div(360, 7) = 51.42857; a zero divisor throws
        // ArithmeticException.
        BigDecimal b1 = new BigDecimal(Float.toString(v1));
        BigDecimal b2 = new BigDecimal(Float.toString(v2));
        return b1.divide(b2, 5, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public float add(double v1, double v2) {
        // Arguments are doubles, so floats widen first and Double.toString then shows their binary
        // expansion, e.g. 0.1f becomes 0.10000000149011612; the exact sum is rounded to float.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.add(b2).floatValue();
    }

    public float sub(float v1, float v2) {
        // Exact difference of the short decimal forms of both floats, rounded back to float.
        BigDecimal b1 = new BigDecimal(Float.toString(v1));
        BigDecimal b2 = new BigDecimal(Float.toString(v2));
        return b1.subtract(b2).floatValue();
    }
}
