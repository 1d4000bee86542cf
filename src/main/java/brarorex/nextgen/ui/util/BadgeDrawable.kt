/*
 * Draws a base drawable over this drawable's bounds and, when the count is positive, a filled
 * circle in the top-right corner with the count centered inside. setCount redraws only when the
 * value changes. Alpha and color filter go to the base alone, so the badge keeps its own colors.
 */
package brarorex.nextgen.ui.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * A simple layer-style drawable that renders a count badge over a
 * base icon drawable.
 */
class BadgeDrawable(
    private val base: Drawable,
    private val density: Float
) : Drawable() {

    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E53935")
    }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        textSize = 9f * density
    }

    private var count: Int = 0

    fun setCount(value: Int) {
        if (count == value) return
        count = value
        invalidateSelf()
    }

    fun getCount(): Int = count

    override fun draw(canvas: Canvas) {
        base.bounds = bounds
        base.draw(canvas)
        if (count <= 0) return

        // Counts above 99 show as "99+", so a count of 150 renders "99+".
        val text = if (count > 99) "99+" else count.toString()
        // At density 2 the radius is 13 px, so the circle touches the top and right edges, with
        // its center 13 px in from each.
        val r = 6.5f * density
        val cx = bounds.right - r
        val cy = bounds.top + r

        canvas.drawCircle(cx, cy, r, badgePaint)
        // Ascent is negative and descent positive, so subtracting half their sum centers the
        // glyphs vertically on cy.
        val textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, cx, textY, textPaint)
    }

    override fun setAlpha(alpha: Int) {
        base.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        base.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = base.intrinsicWidth
    override fun getIntrinsicHeight(): Int = base.intrinsicHeight
}
