/*
 * Draws each day cell of a month calendar: a filled circle or an outlined coin badge taken from
 * the day's first scheme, then the day number. The overridden MonthView hooks get the cell's
 * top-left x and y and center everything on the point (x + itemWidth/2, y + itemHeight/2). The
 * hooks share mBgPaint and mTextPaint, so each branch sets the color, style or text size it needs
 * before it draws.
 */
package tech.velvivan.focusnow.component.calendarview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.android.ui.DensityUtils
import app.util.ScreenUtils
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

class CustomerMonthView(context: Context) : MonthView(context) {

  /**
   * Color of plain day numbers, also used for the badge text in onDrawScheme.
   */
  var textColorNomal = Color.parseColor("#FF333333")
  var textColorScheme = Color.WHITE

  var bgColorLong = Color.parseColor("#4D172B88")
  var bgColorMid = Color.parseColor("#FF172B88")
  var bgColorShort = Color.parseColor("#457CFD")
  var bgColorCurrentDay = Color.parseColor("#FF9D4B")

  /**
   * Shared by the scheme circles, the badge outline and the current-day circle, so its color and
   * style are reset before each use.
   */
  var mBgPaint: Paint? = null
  var mTextPaint: Paint? = null
  var coninPaint: Paint? = null
  var coinBitmap: Bitmap

  init {
    mBgPaint = Paint().apply {
      color = Color.WHITE
      isAntiAlias = true
      style = Paint.Style.FILL
    }

    mTextPaint = Paint().apply {
      color = this@CustomerMonthView.textColorNomal
      isAntiAlias = true
      style = Paint.Style.FILL
      textSize = ScreenUtils.spToPx(FocusApp.getContext(), 12f)
      textAlign = Paint.Align.CENTER
    }

    coninPaint = Paint().apply {
      isAntiAlias = true
    }
    // Decoded once here and reused for every badge draw.
    coinBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.ic_calendar_coin)

  }

  /**
   * Matched against the type of a day's first scheme. TYPE_HIDDEN also stops onDrawText from
   * drawing the day number.
   */
  companion object {
    const val TYPE_LONG = 1
    const val TYPE_MID = 2
    const val TYPE_SHORT = 3
    const val TYPE_HIDDEN = 4
  }

  override fun onDrawScheme(canvas: Canvas, calendar: Calendar, x: Int, y: Int) {
    // Only the first scheme counts. The list must be non-null and non-empty, or this line throws.
    val scheme = calendar.schemes!![0]

    when (scheme.type) {
      TYPE_LONG -> {
        mBgPaint?.color = bgColorLong
        mBgPaint?.style = Paint.Style.FILL
        canvas.drawCircle(
          x + itemWidth / 2f,
          y + itemHeight / 2f,
          DensityUtils.dpToPx(9.5f),
          mBgPaint
        )
      }
      TYPE_MID -> {
        mBgPaint?.color = bgColorMid
        mBgPaint?.style = Paint.Style.FILL
        canvas.drawCircle(
          x + itemWidth / 2f,
          y + itemHeight / 2f,
          DensityUtils.dpToPx(9.5f),
          mBgPaint
        )
      }
      TYPE_SHORT -> {
        mBgPaint?.color = bgColorShort
        mBgPaint?.style = Paint.Style.FILL
        canvas.drawCircle(
          x + itemWidth / 2f,
          y + itemHeight / 2f,
          DensityUtils.dpToPx(9.5f),
          mBgPaint
        )
      }
      else -> {
        // Any other type, TYPE_HIDDEN included, gets a 27dp square outline (13.5dp each side of
        // center) with 5dp corners, the coin above center and the scheme text below.
        mBgPaint?.color = Color.parseColor("#FFF75E36")
        mBgPaint?.style = Paint.Style.STROKE
        mBgPaint?.strokeWidth = DensityUtils.dpToPx(1f)
        // The 9sp size stays on the shared paint. onDrawText sets 12sp again before it draws.
        mTextPaint?.textSize = ScreenUtils.spToPx(FocusApp.getContext(), 9f)
        mTextPaint?.color = textColorNomal
        canvas.drawRoundRect(
          x + itemWidth / 2f - DensityUtils.dpToPx(13.5f),
          y + itemHeight / 2f - DensityUtils.dpToPx(13.5f),
          x + itemWidth / 2f + DensityUtils.dpToPx(13.5f),
          y + itemHeight / 2 + DensityUtils.dpToPx(13.5f),
          DensityUtils.dpToPx(5f),
          DensityUtils.dpToPx(5f),
          mBgPaint
        )

        // The coin's bottom edge sits 1.5dp above the cell's vertical center.
        canvas.drawBitmap(
          coinBitmap,
          x + itemWidth / 2f - coinBitmap.width / 2f,
          y + itemHeight / 2f - coinBitmap.height - DensityUtils.dpToPx(1.5f),
          coninPaint
        )

        // Ascent is negative, so the baseline lies below center by the ascent's size less 2.5dp,
        // which puts the tops of the glyphs about 2.5dp above center.
        canvas.drawText(
          scheme.text,
          x + itemWidth / 2f,
          y + itemHeight / 2f - DensityUtils.dpToPx(2.5f) - mTextPaint!!.fontMetrics.ascent,
          mTextPaint
        )
      }
    }
  }

  override fun onDrawText(
    canvas: Canvas,
    calendar: Calendar,
    x: Int,
    y: Int,
    isSelected: Boolean,
    hasScheme: Boolean
  ) {

    val schemes = calendar.schemes
    // The badge from onDrawScheme takes the place of the number on hidden days.
    if (schemes != null && schemes.isNotEmpty() && schemes[0].type == TYPE_HIDDEN) {
      return
    }
    val cx = x + itemWidth / 2
    val top = itemHeight / 6
    // Selection is checked first, so a selected current day gets white text but no orange circle.
    when {
      isSelected -> {
        mTextPaint?.color = this.textColorScheme
      }
      calendar.isCurrentDay -> {
        mTextPaint?.color = this.textColorScheme
        mBgPaint?.color = bgColorCurrentDay
        mBgPaint?.style = Paint.Style.FILL
        canvas.drawCircle(
          x + itemWidth / 2f,
          y + itemHeight / 2f,
          DensityUtils.dpToPx(9.5f),
          mBgPaint
        )
      }
      else -> {
        mTextPaint?.color = this.textColorNomal
      }
    }

    val text = calendar.day.toString()
    mTextPaint?.textSize = ScreenUtils.spToPx(FocusApp.getContext(), 12f)
    // Subtracting half the negative ascent moves the baseline down, which roughly centers the
    // digits vertically.
    canvas.drawText(
      text, (cx).toFloat(),
      y + itemHeight / 2 - mTextPaint!!.fontMetrics.ascent / 2f,
      mTextPaint
    )
  }

  override fun onDrawSelected(
    canvas: Canvas,
    calendar: Calendar,
    x: Int,
    y: Int,
    hasScheme: Boolean
  ): Boolean {

    // Draws nothing and returns true.
    return true
  }

  fun release() {

  }
}
