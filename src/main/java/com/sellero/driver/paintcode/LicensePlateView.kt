/*
 * Draws a plate-shaped badge: a white rounded rectangle, a colored band across the top carrying
 * the state text in white, the number in bold black below it, and a black inner outline. Setting
 * licenseNumber, licenseState or the band color requests a new layout pass. onDraw forces the
 * width to twice the height, refills the shared frame and hands it to drawCanvas, which builds
 * every path, paint and text layout afresh on each draw. Text sizes, padding and corner radius are
 * converted from sp or dp to pixels once, when the view is constructed.
 */
package com.sellero.driver.paintcode

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.sellero.driver.R
import com.sellero.driver.convertDpToPixels
import com.sellero.driver.convertSpToPixels
import kotlin.math.min

class LicensePlateView(val c: Context, attrs: AttributeSet): View(c, attrs) {
    private val STATE_TEXT_SIZE_SP = 18f
    private val NUMBER_TEXT_SIZE_SP = 24f
    private val PADDING_DP = 2f
    private val CORNERS_DP = 6f
    private val LICENSE_STATE_TEXT_COLOR = Color.WHITE
    private val LICENSE_NUMBER_TEXT_COLOR = Color.BLACK

    /**
     * Only read when drawCanvas builds its StaticLayout, so a change shows up on the next draw.
     */
    var licenseNumber: String = ""
        set(value) {
            field = value
            this.requestLayout()

        }

    var licenseState: String = ""
        set(value) {
            field = value
            this.requestLayout()
        }

    var licenseStateBackgroundColor: Int = ContextCompat.getColor(c, R.color.blueTranslucent)
        set(value) {
            field = value
            this.requestLayout()
        }

    private val frame = RectF()

    private var stateTextSize: Int = c.convertSpToPixels(STATE_TEXT_SIZE_SP)

    private var numberTextSize: Int = c.convertSpToPixels(NUMBER_TEXT_SIZE_SP)

    private var paddingSize: Int = c.convertDpToPixels(PADDING_DP)

    private var cornersSize: Int = c.convertDpToPixels(CORNERS_DP)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Keeps a 2:1 aspect ratio: a height of 50 px sets the width to 100 px. This needs
        // layoutParams to be non-null, so the view must already have layout params when it draws.
        layoutParams.width = (height * 2)
        this.requestLayout()
        // The frame is reused between draws and always starts at the origin, which the state
        // text's translate relies on.
        frame.set(0f, 0f, width.toFloat(), height.toFloat())
        drawCanvas(canvas, frame)
    }

    /**
     * Resolves the resource through the view's context to an ARGB int before it is stored.
     */
    fun setLicenseStateBackgroundResourceColor(colorResId: Int) {
        this.licenseStateBackgroundColor = ContextCompat.getColor(this.c, colorResId)
        this.requestLayout()
    }

    /**
     * Later draws paint over earlier ones, so the order is white plate, colored band, number text,
     * black inner outline, then state text.
     */
    private fun drawCanvas(canvas: Canvas, plateFrame: RectF) {
        // Licence plate border
        // Color Declarations
        val fillColor = Color.WHITE

        // Frames
        val licencePlateFrame = RectF(plateFrame.left, plateFrame.top, plateFrame.right, plateFrame.bottom)

        // licence plate border
        val licencePlateBorderPath = Path()
        licencePlateBorderPath.addRoundRect(
                RectF(licencePlateFrame.left, licencePlateFrame.top, licencePlateFrame.right, licencePlateFrame.bottom),
                cornersSize.toFloat(),
                cornersSize.toFloat(),
                Path.Direction.CW
        )

        val licensePlateBorderFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        licensePlateBorderFillPaint.style = Paint.Style.FILL
        licensePlateBorderFillPaint.color = fillColor

        canvas.drawPath(licencePlateBorderPath, licensePlateBorderFillPaint)

        // County color
        val countyColorFrame = RectF(licencePlateFrame.left, licencePlateFrame.top, licencePlateFrame.right, licencePlateFrame.bottom - Math.floor(licencePlateFrame.height() * (2.0 / 3.0) + 0.5).toFloat() + paddingSize)
        val countyColorPath = Path()

        // Caps the corner radius at half the band's smaller side. For example, a 120x24 band with
        // 6 px corners keeps 6, while an 8 px tall band would drop to 4.
        val radius = min(min(countyColorFrame.width(), countyColorFrame.height()) / 2.0f, cornersSize.toFloat())

        // The (x, y) radius pairs run top-left, top-right, bottom-right, bottom-left. Only the top
        // corners are rounded to follow the plate, and the bottom edge stays straight.
        val radii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)

        countyColorPath.addRoundRect(countyColorFrame, radii, Path.Direction.CW)

        val licensePlateCountyColorFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        licensePlateCountyColorFillPaint.style = Paint.Style.FILL
        licensePlateCountyColorFillPaint.color = licenseStateBackgroundColor

        canvas.drawPath(countyColorPath, licensePlateCountyColorFillPaint)

        // Number text
        val licenseNumberTextPaint = TextPaint()
        licenseNumberTextPaint.textSize = numberTextSize.toFloat()
        licenseNumberTextPaint.color = LICENSE_NUMBER_TEXT_COLOR
        licenseNumberTextPaint.typeface = Typeface.DEFAULT_BOLD
        // Wraps the number to the full plate width, centered. A long number breaks onto further
        // lines, and the clip below trims anything outside the plate.
        val licenseNumberTextStaticLayout = StaticLayout(this.licenseNumber, licenseNumberTextPaint, plateFrame.width().toInt(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false)
        canvas.save()
        canvas.clipRect(plateFrame)
        // Centers the text block in the area under the band. With the band ending at 24, the plate
        // at 60 and a text height of 30: 24 + 18 - 15 = 27. The layout height is halved with
        // integer division.
        canvas.translate(plateFrame.left, countyColorFrame.bottom + (plateFrame.bottom - countyColorFrame.bottom) / 2.0f - licenseNumberTextStaticLayout.height / 2)
        licenseNumberTextStaticLayout.draw(canvas)
        canvas.restore()

        // Inner border
        val innerBorderFrame = RectF(licencePlateFrame.left + paddingSize / 2, licencePlateFrame.top + paddingSize / 2, licencePlateFrame.right - paddingSize / 2, licencePlateFrame.bottom - paddingSize / 2)
        val innerBorderPath = Path()
        innerBorderPath.addRoundRect(innerBorderFrame, cornersSize.toFloat(), cornersSize.toFloat(), Path.Direction.CW)
        val licensePlateInnerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        licensePlateInnerBorderPaint.strokeWidth = paddingSize.toFloat()
        licensePlateInnerBorderPaint.strokeMiter = 10.0f

        canvas.save()
        licensePlateInnerBorderPaint.style = Paint.Style.STROKE
        licensePlateInnerBorderPaint.color = LICENSE_NUMBER_TEXT_COLOR

        canvas.drawPath(innerBorderPath, licensePlateInnerBorderPaint)
        canvas.restore()

        // County text
        val licenseCountyTextPaint = TextPaint()
        licenseCountyTextPaint.textSize = stateTextSize.toFloat()
        licenseCountyTextPaint.color = LICENSE_STATE_TEXT_COLOR
        // Narrows the wrap width by the padding on each side so the text keeps clear of the band's
        // edges.
        val licenseCountyTextStaticLayout = StaticLayout(this.licenseState, licenseCountyTextPaint, countyColorFrame.width().toInt() - paddingSize * 2, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)

        canvas.save()
        // Sits the text at the bottom of the band, just above half the outline width, rather than
        // centering it. With a 24 px band, 20 px of text and a 4 px stroke, the translate is 24 -
        // 20 - 2 = 2.
        canvas.translate(0f, countyColorFrame.height() - licenseCountyTextStaticLayout.height - licensePlateInnerBorderPaint.strokeWidth / 2f)
        licenseCountyTextStaticLayout.draw(canvas)
        canvas.restore()
    }
}
