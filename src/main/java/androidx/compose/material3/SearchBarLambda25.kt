package androidx.compose.material3

import androidx.compose.material3.internal.PredictiveBackState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Shape

/** Holds captured arguments and forwards them, with the call's own arguments, to SearchBarKt. */
class SearchBarLambda25(
  val state: SearchBarState,
  val modifier: Modifier,
  val shape: Shape,
  val colors: SearchBarColors,
  val firstDimension: Float,
  val secondDimension: Float,
  val firstSlot: Function2<*, *, *>,
  val scopedContent: Function3<*, *, *, *>,
  val secondSlot: Function2<*, *, *>,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
  /**
   * The four call arguments arrive untyped. The first three may be null after their casts, but
   * flags must be a non-null Int or the cast throws. Here scopedContent sits between the two
   * slots.
   */
  override fun invoke(
    focusRequester: Any?,
    backState: Any?,
    composer: Any?,
    flags: Any?,
  ): Any? = SearchBarKt.`$r8$lambda$uiEDz_GH9o0qe_nxsrefY06D9xc`(
    state,
    modifier,
    shape,
    colors,
    firstDimension,
    secondDimension,
    firstSlot,
    scopedContent,
    secondSlot,
    focusRequester as FocusRequester?,
    backState as PredictiveBackState?,
    composer as Composer?,
    flags as Int,
  )
}
