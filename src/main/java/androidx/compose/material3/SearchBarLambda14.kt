package androidx.compose.material3

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda14(
  val state: SearchBarState,
  val firstSlot: Function2<*, *, *>,
  val modifier: Modifier,
  val secondSlot: Function2<*, *, *>,
  val scopedContent: Function3<*, *, *, *>,
  val shape: Shape,
  val colors: AppBarWithSearchColors,
  val firstDimension: Float,
  val secondDimension: Float,
  val paddingValues: PaddingValues,
  val windowInsets: WindowInsets,
  val scrollBehavior: SearchBarScrollBehavior,
  val firstFlags: Int,
  val secondFlags: Int,
  val thirdFlags: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * Arguments are positional, so swapping two of one type, such as the two dimensions or the three
   * flag words, still compiles but misroutes them. A null composer passes through, but a null or
   * non-Int flags makes the cast throw.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$ecNPcz8HR2KlUZV6xg5S_o6c0Q0`(
    state,
    firstSlot,
    modifier,
    secondSlot,
    scopedContent,
    shape,
    colors,
    firstDimension,
    secondDimension,
    paddingValues,
    windowInsets,
    scrollBehavior,
    firstFlags,
    secondFlags,
    thirdFlags,
    composer as Composer?,
    flags as Int,
  )
}
