package androidx.compose.material3

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.internal.PredictiveBackState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda65(
  val state: SearchBarState,
  val predictiveBackState: PredictiveBackState,
  val slot: Function2<*, *, *>,
  val paddingValues: PaddingValues,
  val modifier: Modifier,
  val shape: Shape,
  val colors: SearchBarColors,
  val firstDimension: Float,
  val secondDimension: Float,
  val windowInsets: WindowInsets,
  val condition: Boolean,
  val scopedContent: Function3<*, *, *, *>,
  val firstFlags: Int,
  val secondFlags: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * predictiveBackState is fixed when this object is built, not supplied per call. Both dimensions
   * and both flag words share types, so swapping either pair compiles but misroutes them. A null
   * composer passes through, but flags must be a non-null Int.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$JxO5n1TZiGWjhGZQBwD9zkCJR7I`(
    state,
    predictiveBackState,
    slot,
    paddingValues,
    modifier,
    shape,
    colors,
    firstDimension,
    secondDimension,
    windowInsets,
    condition,
    scopedContent,
    firstFlags,
    secondFlags,
    composer as Composer?,
    flags as Int,
  )
}
