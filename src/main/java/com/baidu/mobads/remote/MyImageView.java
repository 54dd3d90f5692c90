/*
 * An ImageView that draws a stroked rectangle over its image, using the colour and borderWidth
 * from the setters. colour starts at 0, which is fully transparent, so no border shows until
 * setColour is called. The setters don't invalidate the view, so a change appears on the next
 * draw.
 */
package com.baidu.mobads.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    /**
     * 绘制框的颜色
     */
    private int colour;
    /**
     * 绘制框的宽度
     */
    private int borderWidth;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is drawn after the image so it sits on top.
        super.onDraw(canvas);
        //获取绘制区域整体
        Rect clipRect = canvas.getClipBounds();
        //进行内缩进，否则会出现边框无法显示
        clipRect.bottom--;
        // For example, a clip of (0,0,100,100) becomes (0,0,99,99), so the right and bottom lines
        // fall on the last visible pixel.
        clipRect.right--;
        // A new Paint is built on every draw.
        Paint paint = new Paint();
        paint.setColor(colour);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        //绘制框(注意是线框)
        canvas.drawRect(clipRect, paint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }

}
