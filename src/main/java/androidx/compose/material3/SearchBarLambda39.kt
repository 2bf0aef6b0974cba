package androidx.compose.material3

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda39(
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
  val windowInsets: WindowInsets,
  val interactionSource: MutableInteractionSource,
  val scopedContent: Function3<*, *, *, *>,
  val firstFlags: Int,
  val secondFlags: Int,
  val thirdFlags: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * Twenty captured values come before the composer and flags. Callbacks, slots, conditions,
   * dimensions and flag words each share a type within their group, so reordering inside a group
   * compiles but misroutes arguments. A null or non-Int flags makes the final cast throw.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$X2_PDc5eU5uh_q_KpCQcHalYYFU`(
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
    windowInsets,
    interactionSource,
    scopedContent,
    firstFlags,
    secondFlags,
    thirdFlags,
    composer as Composer?,
    flags as Int,
  )
}
