package app.xgo.captain.bubble

import kotlin.math.hypot

/** Чистая геометрия плавающей кнопки. */
object BubbleMath {
    /** Центр кнопки левее середины экрана → к левому краю, иначе к правому. */
    fun snapX(left: Int, size: Int, screenWidth: Int, margin: Int): Int {
        val center = left + size / 2
        // Example: left 100, size 60, width 400 gives center 130 < 200, so x = margin. A center
        // exactly at mid-width snaps right.
        return if (center < screenWidth / 2) margin else screenWidth - size - margin
    }

    /** Y зажимается между верхним и нижним отступами. */
    fun clampY(top: Int, size: Int, screenHeight: Int, topInset: Int, bottomInset: Int): Int =
        top.coerceIn(topInset, maxOf(topInset, screenHeight - size - bottomInset))

    /**
     * Точка (bx, by) находится в пределах радиуса от центра цели крестика (tx, ty).
     */
    fun overDismiss(bx: Int, by: Int, tx: Int, ty: Int, radius: Int): Boolean =
        hypot((bx - tx).toDouble(), (by - ty).toDouble()) <= radius

    /** Тап / быстрый тап — debounce 700 мс. */
    fun tapAllowed(shownAt: Long, now: Long): Boolean = now - shownAt >= 700
}
