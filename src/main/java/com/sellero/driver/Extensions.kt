package com.sellero.driver

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/**
 * attachToRoot is false: the view gets this group's layout params, but the caller must add it.
 */
fun ViewGroup.inflate(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, this, false)

/**
 * Uses the device's default time zone; ZZZ writes the offset as e.g. -0700, without a colon.
 */
fun Date.toIso8601(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ", Locale.getDefault()).format(this)

fun Date.toLongFormat(): String = SimpleDateFormat("E, MMM dd, yyyy, hh:mm a", Locale.getDefault()).format(this)

fun Date.toMessageFormat(): String = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(this)

fun Context.convertSpToPixels(sp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics).toInt()
/**
 * densityDpi / 160 is the dp scale; e.g. 16dp at 480dpi gives 48px. The result is truncated, not
 * rounded.
 */
fun Context.convertDpToPixels(dp: Float) = (dp * (this.resources.displayMetrics.densityDpi / 160f)).toInt()
fun Context.getDimenInPixels(resId: Int) = this.resources.getDimension(resId).toInt()

fun Context.getColorCompat(id: Int) = ContextCompat.getColor(this, id)
fun Context.getDrawableCompat(id: Int) = ContextCompat.getDrawable(this, id)

/**
 * Returns the Drawable for the left (start) side of the TextView
 */
fun TextView.getCompoundLeft() = compoundDrawables[0]

/**
 * Sets the Drawable for the right (end) side of the TextView
 *
 * Keeps the Drawables on the other sides
 * Also sets the bounds for the Drawable to be the intrinsic size
 */
fun TextView.setCompoundRight(drawable: Drawable?) {
    // Left, top and bottom are re-read so only the right slot changes; the indices are 0 left, 1
    // top, 2 right, 3 bottom.
    setCompoundDrawablesWithIntrinsicBounds(getCompoundLeft(), getCompoundTop(), drawable, getCompoundBottom())
}

/**
 * Returns the Drawable for the top side of the TextView
 */
fun TextView.getCompoundTop() = compoundDrawables[1]

/**
 * Returns the Drawable for the bottom side of the TextView
 */
fun TextView.getCompoundBottom() = compoundDrawables[3]

fun Context.checkPermission(permission: String) = ContextCompat.checkSelfPermission(this, permission)

fun Context.listOfPermissionsToAcquire(vararg permissions: String): Array<String> {
    // Returns only permissions not yet granted; an empty array means nothing needs requesting.
    return permissions.filter { permission -> checkPermission(permission) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
}

/**
 * Interpret HTML -- Convenience method to interpret the HTML and handle the missing flag before Android 7.0
 */
fun String.interpretHtml() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
} else {
    @Suppress("DEPRECATION")
    Html.fromHtml(this)
}

/**
 * Generate Message Reference ID - generate a 15-digit numeric string using pSeudoRandom number generator.
 */
fun String.Companion.generateMessageReferenceId(): String {
    val random = Random()
    var bits: Long
    var result: Long
    // Rejection sampling: draws in the last partial block of 10^14 below Long.MAX_VALUE would
    // favour small remainders, and the loop test overflows negative exactly for those.
    do {
        //make sure the long is positive
        bits = (random.nextLong() shl 1).ushr(1)
        result = bits % 100_0000_0000_0000 //keep the lowest 14 digits
    } while (bits - result + 99_9999_9999_9999 < 0) //reject values that would skew the distribution

    //Message reference IDs start with 2.
    result += 200_0000_0000_0000
    // Result lies in 2×10^14 to 3×10^14−1, so it always has 15 digits and starts with 2.
    return result.toString()
}
