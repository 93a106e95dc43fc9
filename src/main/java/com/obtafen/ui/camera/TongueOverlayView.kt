/*
 * Draws the camera guide over the preview: a translucent dark fill over the whole view, a white
 * outlined square and a white U-shaped curve inside it. onSizeChanged computes the square and the
 * curve path from the view's size, and onDraw only paints those stored shapes. The square's
 * geometry (85% of the width, centred) is the same one TongueCameraActivity uses when cropping the
 * captured frame.
 */
package com.obtafen.ui.camera

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class TongueOverlayView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs, 0) {

    private val maskPaint = Paint().apply {
        color = Color.parseColor("#99000000") // 半透明黑色
        style = Paint.Style.FILL
    }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }

    private val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val tonguePath = Path()
    /**
     * Assigned in onSizeChanged, which runs on layout before the first draw, so onDraw can rely on
     * it being set.
     */
    private lateinit var cropRect: RectF

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // 绘制半透明遮罩
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)

        // 绘制中心裁剪区域
        canvas.drawRect(cropRect, borderPaint)

        // 绘制舌苔曲线
        canvas.drawPath(tonguePath, curvePaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 计算中心区域矩形
        val width = w.toFloat()
        // The square's side comes from the width alone, so it stays square in portrait. For
        // example, w = 1080 gives a 918-pixel side with left and top at (1080 - 918) / 2 = 81 and
        // (h - 918) / 2.
        val centerSize = width * 0.85f
        val left = (width - centerSize) / 2
        val top = (h - centerSize) / 2
        val right = left + centerSize
        val bottom = top + centerSize
        cropRect = RectF(left, top, right, bottom)

        // 创建舌苔曲线路径（钩子形状）
        val curveWidth = cropRect.width() * 0.8f
        val curveHeight = curveWidth * 0.9f

        val curveLeft = cropRect.centerX() - curveWidth / 2
        val curveRight = cropRect.centerX() + curveWidth / 2
        val curveTop = cropRect.centerY() - curveHeight / 2
        val curveBottom = cropRect.centerY() + curveHeight / 2

        // reset clears the previous size's path so a resize does not add a second curve. The cubic
        // starts at the top-left corner of the curve box, with both control points on its bottom
        // edge, and ends at the top-right corner, giving a U shape. For a 918-pixel square the
        // curve is about 734 pixels wide and 661 pixels tall.
        tonguePath.reset()
        // 创建钩子形状的贝塞尔曲线
        tonguePath.moveTo(curveLeft, curveTop)
        tonguePath.cubicTo(
            curveLeft, curveBottom,
            curveRight, curveBottom,
            curveRight, curveTop
        )
    }
}
