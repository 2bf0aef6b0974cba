package androidx.compose.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda48(
  val text: String,
  val firstCallback: Function1<*, *>,
  val secondCallback: Function1<*, *>,
  val firstCondition: Boolean,
  val thirdCallback: Function1<*, *>,
  val modifier: Modifier,
  val secondCondition: Boolean,
  val firstSlot: Function2<*, *, *>,
  val secondSlot: Function2<*, *, *>,
  val thirdSlot: Function2<*, *, *>,
  val shape: Shape,
  val colors: SearchBarColors,
  val firstDimension: Float,
  val secondDimension: Float,
  val interactionSource: MutableInteractionSource,
  val scopedContent: Function3<*, *, *, *>,
  val firstFlags: Int,
  val secondFlags: Int,
  val thirdFlags: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * The order runs from text and callbacks, through conditions, slots and styling, to the flag
   * words, then the call's composer and flags. Matching types mean a reorder compiles silently.
   * The flags cast throws unless given a non-null Int, while composer may be null.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$YrmHWmsE8ijZvPjMctYMn3WErno`(
    text,
    firstCallback,
    secondCallback,
    firstCondition,
    thirdCallback,
    modifier,
    secondCondition,
    firstSlot,
    secondSlot,
    thirdSlot,
    shape,
    colors,
    firstDimension,
    secondDimension,
    interactionSource,
    scopedContent,
    firstFlags,
    secondFlags,
    thirdFlags,
    composer as Composer?,
    flags as Int,
  )
}
