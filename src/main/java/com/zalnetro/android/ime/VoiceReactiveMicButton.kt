/*
 * Redraws the button's bitmap drawable in a 128-unit space. It draws a rounded frame filled with a
 * gradient sampled from the bitmap, a white outline, a mascot cut out of a resource, and a badge
 * region copied back from the bitmap. showAmplitude animates level toward the normalized amplitude
 * and advances voicePhase while the level rises, and onDraw turns both into sway, lift, tilt and
 * squash. showProcessing runs an endless twirl that squeezes the mascot horizontally. resetMeter
 * clears all of this state, and window visibility and detachment stop or restart the animators.
 */
package com.zalnetro.android.ime

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import com.zalnetro.android.R
import com.zalnetro.android.core.VoiceMeter
import kotlin.collections.ArrayDeque
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the mascot inside the microphone button. The mascot moves with the voice level
 * while recording and twirls while processing.
 */
class VoiceReactiveMicButton(context: Context) : ImageButton(context) {
    /**
     * One paint serves every pass, so alpha, shader and style are set before each draw.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private var level = 0f
    private var voicePhase = 0f
    private var previousTarget = 0f
    private var processing = false
    private var processingPhase = 0f
    private var potatoAlpha = 255
    /**
     * Frame and full are in the 128-unit space that onDraw sets up, not in pixels.
     */
    private val frame = RectF(1f, 5f, 127f, 123f)
    private val full = RectF(0f, 0f, 128f, 128f)
    /**
     * Source region in bitmap pixels, drawn into the same rectangle of the 128-unit space.
     */
    private val badge = Rect(84, 14, 118, 40)
    private val badgeTarget = RectF(badge)
    private val clip = Path().apply {
        addRoundRect(frame, 20f, 20f, Path.Direction.CW)
    }
    private var backgroundBitmap: Bitmap? = null
    private var backgroundGradient: LinearGradient? = null
    private var animator: ValueAnimator? = null
    private var twirl: ValueAnimator? = null
    /**
     * Decoded on first draw; getPixels needs the resource to be at least 128 by 128 pixels.
     */
    private val mascot: Bitmap by lazy {
        BitmapFactory.decodeResource(resources, R.drawable.zalnetro_mic_recording)
            .let { source ->
                val w = 128
                val h = 128
                val pixels = IntArray(w * h)
                source.getPixels(pixels, 0, w, 0, 0, w, h)

                fun inBody(i: Int): Boolean {
                    val x = i % w
                    val y = i / w
                    // The body box is x 18..97 and y 16..117 without its top-right corner (x 82
                    // and up, y under 38), and only non-transparent pixels count.
                    return x in 18..97 && y in 16..117 && (x < 82 || y >= 38) && Color.alpha(pixels[i]) != 0
                }

                // Flood fill from a pixel inside the mascot; everything not reached becomes transparent.
                val visited = BooleanArray(w * h)
                val stack = ArrayDeque<Int>()
                // The index is 60 * 128 + 60 = 7740. The seed is marked visited without the body
                // or tint tests, so it always stays opaque.
                stack.add(60 * w + 60) // seed pixel inside the mascot body
                visited[stack.first()] = true
                while (stack.isNotEmpty()) {
                    val i = stack.removeFirst()
                    // Stepping one pixel left or right never wraps across rows into the body,
                    // because inBody rejects x outside 18..97.
                    intArrayOf(i - 1, i + 1, i - w, i + w).forEach { n ->
                        if (n in pixels.indices && !visited[n] && inBody(n)) {
                            val colour = pixels[n]
                            // Strongly red pixels (red above 150, green and blue below 90) block
                            // the fill and end up transparent, like every pixel the fill does not
                            // reach.
                            val tinted = Color.red(colour) > 150 &&
                                Color.green(colour) < 90 && Color.blue(colour) < 90
                            if (!tinted) {
                                visited[n] = true
                                stack.add(n)
                            }
                        }
                    }
                }
                for (i in pixels.indices) if (!visited[i]) pixels[i] = Color.TRANSPARENT
                Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
            }
    }

    fun showProcessing() {
        processing = true
        startTwirl()
    }

    // Starts the processing twirl at most once; called from showProcessing and visibility changes.
    private fun startTwirl() {
        // Needs processing set, a shown view, no running twirl and animators enabled, so repeated
        // calls never stack twirls.
        if (!processing || !isShown || twirl != null || !ValueAnimator.areAnimatorsEnabled()) return
        // One full turn of 0..2π every 2 seconds, repeating without end.
        ValueAnimator.ofFloat(0f, (2f * Math.PI).toFloat()).apply {
            duration = 2_000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                processingPhase = it.animatedValue as Float
                invalidate()
            }
            start()
            twirl = this
        }
    }

    fun showAmplitude(amplitude: Int) {
        if (!isShown) {
            resetMeter()
            return
        }
        val target = VoiceMeter.normalized(amplitude)
        // The phase only moves while the level rises. Going from 0.2 to 0.5 adds 1.2 radians, and
        // a falling level adds nothing.
        voicePhase = (
            voicePhase + (target - previousTarget).coerceAtLeast(0f) * 4f
            ) % (2f * Math.PI).toFloat()
        previousTarget = target
        animator?.cancel()
        // With animators disabled, the mascot stays still and the level is shown by opacity
        // instead: a target of 0 gives alpha 204 and a target of 1 gives 255.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            level = 0f
            potatoAlpha = (204f + 51f * target).toInt()
            invalidate()
            return
        }
        potatoAlpha = 255
        // Starting from the current level lets a cancelled animation carry on without a jump.
        // Rises take 90 ms and falls take 160 ms.
        animator = ValueAnimator.ofFloat(level, target).apply {
            duration = if (target > level) 90L else 160L
            addUpdateListener {
                level = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun resetMeter() {
        twirl?.cancel()
        twirl = null
        processing = false
        processingPhase = 0f
        animator?.cancel()
        animator = null
        level = 0f
        voicePhase = 0f
        previousTarget = 0f
        potatoAlpha = 255
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Only a BitmapDrawable is custom drawn; any other drawable uses the normal ImageButton
        // drawing.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap
        if (bitmap == null) {
            super.onDraw(canvas)
            return
        }
        val save = canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        canvas.concat(imageMatrix)
        // After the image matrix, 128 units span the drawable's intrinsic size, so a 256-pixel
        // drawable gets a scale of 2.
        canvas.scale(
            drawable.intrinsicWidth.toFloat() / 128f,
            drawable.intrinsicHeight.toFloat() / 128f,
        )
        canvas.clipPath(clip)
        // The gradient is rebuilt only when the bitmap object changes. Its colours come from the
        // centre column at rows 10/128 and 118/128 of the height, matching the gradient ends at y
        // 10 and 118.
        if (backgroundBitmap !== bitmap) {
            backgroundBitmap = bitmap
            backgroundGradient = LinearGradient(
                0f,
                10f,
                0f,
                118f,
                bitmap.getPixel(bitmap.width / 2, (bitmap.height * 10) / 128),
                bitmap.getPixel(bitmap.width / 2, (bitmap.height * 118) / 128),
                Shader.TileMode.CLAMP,
            )
        }
        paint.alpha = 255
        paint.shader = backgroundGradient
        canvas.drawRoundRect(frame, 20f, 20f, paint)
        paint.shader = null
        // Setting a colour also sets alpha to 255, and the shader is cleared first so the outline
        // is plain white.
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.5f
        canvas.drawRoundRect(frame, 20f, 20f, paint)
        paint.style = Paint.Style.FILL

        val mascotSave = canvas.save()
        if (processing) {
            // The mascot point (60, 67) is placed at (64, 70) and scaled to 88 percent. cos makes
            // the width shrink, flip through zero and return, which reads as a spin. With
            // animators disabled the scale stays fixed at 88 percent.
            canvas.translate(64f, 70f)
            val squash = if (ValueAnimator.areAnimatorsEnabled()) {
                cos(processingPhase)
            } else {
                1f
            }
            canvas.scale(0.88f * squash, 0.88f)
            canvas.translate(-60f, -67f)
        } else {
            // At level 1 the mascot shifts up to 5 units sideways and 5 units up, tilts up to 11
            // degrees, and stretches by 6 percent about (60, 100).
            val wave = sin(voicePhase)
            canvas.translate(wave * 5f * level, -5f * level)
            canvas.rotate(11f * wave * level, 60f, 100f)
            canvas.scale(1f + level * 0.06f, 1f - level * 0.06f, 60f, 100f)
        }
        paint.alpha = potatoAlpha
        canvas.drawBitmap(mascot, null, full, paint)
        // The badge is drawn after the mascot's transforms are undone, so it stays fixed and sits
        // on top of the mascot.
        canvas.restoreToCount(mascotSave)
        paint.alpha = 255
        canvas.drawBitmap(bitmap, badge, badgeTarget, paint)
        canvas.restoreToCount(save)
    }

    // Restarts the twirl when the window becomes visible and stops the animations otherwise.
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility == View.VISIBLE) {
            startTwirl()
        } else {
            // The voice animator is only cancelled, and level keeps its last value. twirl is
            // nulled so that startTwirl can create a new one when the window shows again.
            animator?.cancel()
            twirl?.cancel()
            twirl = null
        }
    }

    override fun onDetachedFromWindow() {
        // Clears the animators and state before the view leaves the window.
        resetMeter()
        super.onDetachedFromWindow()
    }
}
