package androidx.compose.material3

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.window.PopupProperties

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda41(
  val state: SearchBarState,
  val slot: Function2<*, *, *>,
  val modifier: Modifier,
  val firstShape: Shape,
  val secondShape: Shape,
  val firstDimension: Float,
  val packedValue: Long,
  val colors: SearchBarColors,
  val secondDimension: Float,
  val thirdDimension: Float,
  val popupProperties: PopupProperties,
  val scopedContent: Function3<*, *, *, *>,
  val firstFlags: Int,
  val secondFlags: Int,
  val thirdFlags: Int,
) : Function2<Any?, Any?, Any?> {
  /**
   * The two shapes, three dimensions and three flag words each share a type. Only their order here
   * keeps them matched to the target's parameters. A null or non-Int flags makes the cast throw.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$sowHj_oQKFqjRwykzyRs93_h6tw`(
    state,
    slot,
    modifier,
    firstShape,
    secondShape,
    firstDimension,
    packedValue,
    colors,
    secondDimension,
    thirdDimension,
    popupProperties,
    scopedContent,
    firstFlags,
    secondFlags,
    thirdFlags,
    composer as Composer?,
    flags as Int,
  )
}
