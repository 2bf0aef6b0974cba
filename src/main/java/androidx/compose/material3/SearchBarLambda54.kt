package androidx.compose.material3

import androidx.compose.material3.internal.PredictiveBackState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Shape

/** Holds captured arguments and forwards them, with the call's own arguments, to SearchBarKt. */
class SearchBarLambda54(
  val state: SearchBarState,
  val modifier: Modifier,
  val shape: Shape,
  val colors: SearchBarColors,
  val firstDimension: Float,
  val secondDimension: Float,
  val firstSlot: Function2<*, *, *>,
  val secondSlot: Function2<*, *, *>,
  val scopedContent: Function3<*, *, *, *>,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
  /**
   * Captured values go first, then the call's focus requester, back state, composer and flags, in
   * that order. The first three casts allow null, but flags must be a non-null Int or the cast
   * throws.
   */
  override fun invoke(
    focusRequester: Any?,
    backState: Any?,
    composer: Any?,
    flags: Any?,
  ): Any? = SearchBarKt.`$r8$lambda$O6Nl50IxJ8hNQJFZa_Y1Kigt_Gk`(
    state,
    modifier,
    shape,
    colors,
    firstDimension,
    secondDimension,
    firstSlot,
    secondSlot,
    scopedContent,
    focusRequester as FocusRequester?,
    backState as PredictiveBackState?,
    composer as Composer?,
    flags as Int,
  )
}
