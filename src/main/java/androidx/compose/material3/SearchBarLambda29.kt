package androidx.compose.material3

import androidx.compose.runtime.Composer

/** Holds captured arguments and forwards them, with the composer and flags, to SearchBarKt. */
class SearchBarLambda29(
  val condition: Boolean,
  val packedValue: Long,
  val state: SearchBarState,
  val callback: Function0<*>,
  val scopedContent: Function3<*, *, *, *>,
) : Function2<Any?, Any?, Any?> {
  /**
   * condition and packedValue are passed through unchanged. flags must be a non-null Int, while a
   * null composer is accepted.
   */
  override fun invoke(composer: Any?, flags: Any?): Any? = SearchBarKt.`$r8$lambda$P_BldepwZvoSupO4rWqGByBopHI`(
    condition,
    packedValue,
    state,
    callback,
    scopedContent,
    composer as Composer?,
    flags as Int,
  )
}
