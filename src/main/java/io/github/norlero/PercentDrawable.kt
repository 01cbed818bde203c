/*
 * Draws one integer as bold, centered text in a 20 dp square drawable. Its color is a system
 * accent tone chosen by night mode. Text, size and color are fixed in the constructor, and
 * setAlpha and setColorFilter only change the one Paint used to draw that text.
 */
package io.github.norlero

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/** The percent number, drawn centered in the drawable's bounds. */
class PercentDrawable(percent: Int) : Drawable() {

    /**
     * The system Resources are used, not a context's, so density and night mode come from the
     * device-wide configuration.
     */
    private val res = Resources.getSystem()
    private val density = res.displayMetrics.density
    private val text = percent.toString()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor()
        // The size scales with density only, not with the font-scale setting. For example, density
        // 2.75 gives 30.25 px.
        textSize = 11f * density
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    // system accent tones, chosen by the night mode of the configuration
    private fun textColor(): Int {
        val id = if (res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)
            android.R.color.system_accent1_800 else android.R.color.system_accent1_0
        return res.getColor(id, null)
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // drawText places the baseline at y. ascent is negative, so subtracting half of descent
        // plus ascent centers the glyph box. For example, ascent -10 and descent 3 move the
        // baseline 3.5 px below the center.
        val y = b.exactCenterY() - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(text, b.exactCenterX(), y, paint)
    }

    override fun getIntrinsicWidth() = (20 * density).toInt()
    override fun getIntrinsicHeight() = (20 * density).toInt()
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
