package androidx.compose.material3

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda69(
  val animatable: Animatable<*, *>,
  val floatState: MutableFloatState,
  val firstState: MutableState<*>,
  val secondState: MutableState<*>,
  val modifier: Modifier,
  val slot: Function2<*, *, *>,
  val shape: Shape,
  val colors: SearchBarColors,
  val firstDimension: Float,
  val secondDimension: Float,
  val windowInsets: WindowInsets,
  val scopedContent: Function3<*, *, *, *>,
  val firstFlags: Int,
  val secondFlags: Int,
  val thirdFlags: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * The animatable and the three state holders are passed as references, so the target reads and
   * writes these same instances. Swapped dimensions or flag words would still compile. flags must
   * be a non-null Int or the cast throws.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$nlIUE4Ep2SMCHG0CH1LEpZiry0s`(
    animatable,
    floatState,
    firstState,
    secondState,
    modifier,
    slot,
    shape,
    colors,
    firstDimension,
    secondDimension,
    windowInsets,
    scopedContent,
    firstFlags,
    secondFlags,
    thirdFlags,
    composer as Composer?,
    flags as Int,
  )
}
