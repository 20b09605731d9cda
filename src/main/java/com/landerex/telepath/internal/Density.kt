/*
 * Converts between px and dp by dividing or multiplying by scale.
 */
package com.landerex.telepath.internal

class Density(val scale: Float) {
  fun toDp(px: Int): Float = px / scale

  fun toDp(px: Float): Float = px / scale

  fun toPx(dp: Float): Float = dp * scale
}
