package androidx.compose.material3

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda17(
  val animatable: Animatable<*, *>,
  val floatState: MutableFloatState,
  val firstState: MutableState<*>,
  val secondState: MutableState<*>,
  val modifier: Modifier,
  val windowInsets: WindowInsets,
  val firstSlot: Function2<*, *, *>,
  val secondSlot: Function2<*, *, *>,
  val thirdSlot: Function2<*, *, *>,
  val firstFlags: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * Captured fields go first, in this exact order, then the call's composer and flags. The three
   * slots share one type, so reordering them compiles without error. The flags cast throws unless
   * given a non-null Int.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$F1NkDPJfrdFgYQi8Y7Lx8hnIwSo`(
    animatable,
    floatState,
    firstState,
    secondState,
    modifier,
    windowInsets,
    firstSlot,
    secondSlot,
    thirdSlot,
    firstFlags,
    composer as Composer?,
    flags as Int,
  )
}
