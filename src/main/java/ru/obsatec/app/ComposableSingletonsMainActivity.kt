/*
 * Builds a fixed table of Compose composable lambda instances and hands each one out through a
 * read-only property. The first time the object is used, each private field is filled in order by
 * calling the file's private composableLambdaInstance wrapper with an Int key, a tracked flag of
 * false and a body object. The wrapper asks the Compose runtime for a ComposableLambda and wraps
 * it in Slot3 when the body is a three-parameter function. Each public getter returns its stored
 * instance on every read. The field types split into bodies with no receiver (Function2) and
 * bodies that receive a RowScope or LazyItemScope (Function3).
 */
package ru.obsatec.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance as composeLambdaInstance

// Composable lambdas of MainActivity, created once and shared between recompositions.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainActivityKt` {
    /**
     * The runtime is asked for a lambda under key 421398723, and the Compose runtime uses that Int
     * to identify the group this body's content occupies when it runs, so giving the entry another
     * key makes the runtime see a different group. The returned Any is then cast to Function3.
     * Type arguments are erased on the JVM, so the cast only checks that the object is some
     * Function3 and never checks RowScope, Composer? or Int; that is the unchecked cast the
     * object's suppression covers.
     */
    private val lambda421398723: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        421398723,
        false,
        `ComposableSingletons$MainActivityKt$lambda$421398723$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    /**
     * The getter hands back the field and never builds a new object, so two reads give the
     * identical instance. Compose compares lambda arguments by equality, so an instance that stays
     * the same lets a composable that receives it skip when nothing else changed.
     */
    val `lambda$421398723$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda421398723
    /**
     * Function2 entries have no scope receiver, and the body takes only the Composer and the
     * changed-flags Int. When the body object is not a Function3, the wrapper returns the
     * runtime's ComposableLambda itself. This cast then succeeds only if that object is a
     * Function2 on its own.
     */
    private val lambda_1484217647: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1484217647,
        false,
        `ComposableSingletons$MainActivityKt$17`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    /**
     * A negative key shows in the property name with an underscore in place of the minus sign. Key
     * -1484217647 is read back through the getter ending _1484217647, while a positive key such as
     * 421398723 keeps its digits unchanged.
     */
    val `lambda$_1484217647$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1484217647
    private val lambda1633106696: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1633106696,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1633106696$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1633106696$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1633106696
    /**
     * RowScope entries receive the scope of a row layout as their first argument, which Slot3
     * passes on as p1. Through that receiver the body can reach the scope's members, such as the
     * weight and align modifiers. The key -2038689963 is an ordinary signed Int and lies well
     * inside the range -2147483648 to 2147483647.
     */
    private val lambda_2038689963: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -2038689963,
        false,
        `ComposableSingletons$MainActivityKt$38`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_2038689963$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_2038689963
    /**
     * The false argument is the tracked flag. With it off, invoking the instance does not record
     * the calling recompose scopes against it. The runtime needs that record only when a lambda's
     * block is later replaced through update, and nothing in this file replaces a block after it
     * is passed in here.
     */
    private val lambda_81954541: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -81954541,
        false,
        `ComposableSingletons$MainActivityKt$62`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_81954541$app_release`: Function2<Composer?, Int, Unit> get() = lambda_81954541
    /**
     * Field initializers run from top to bottom the first time the object is used, and none of
     * them reads another field, so entries can be moved freely. A new initializer that read a
     * field declared further down would see null, because that field is not yet assigned at that
     * point.
     */
    private val lambda2051564152: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        2051564152,
        false,
        `ComposableSingletons$MainActivityKt$lambda$2051564152$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$2051564152$app_release`: Function2<Composer?, Int, Unit> get() = lambda2051564152
    private val lambda1825385930: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1825385930,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1825385930$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1825385930$app_release`: Function2<Composer?, Int, Unit> get() = lambda1825385930
    private val lambda616263003: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        616263003,
        false,
        `ComposableSingletons$MainActivityKt$lambda$616263003$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$616263003$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda616263003
    /**
     * If the runtime call or a cast throws while these fields are being filled, the object's
     * initialization fails with ExceptionInInitializerError on first use. Every later access to
     * any getter then fails with NoClassDefFoundError, not only the access to this entry.
     */
    private val lambda1165198351: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1165198351,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1165198351$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1165198351$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1165198351
    private val lambda67894890: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        67894890,
        false,
        `ComposableSingletons$MainActivityKt$lambda$67894890$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$67894890$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda67894890
    /**
     * This is the first of five consecutive entries whose bodies receive a LazyItemScope, the
     * scope a lazy list gives its item content, instead of a RowScope. Slot3 types its first
     * argument as Any?, so the same wrapper class serves both scope kinds, and the field's cast
     * supplies the specific receiver type.
     */
    private val lambda_1226966641: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1226966641,
        false,
        `ComposableSingletons$MainActivityKt$9`.INSTANCE
    ) as Function3<LazyItemScope, Composer?, Int, Unit>
    val `lambda$_1226966641$app_release`: Function3<LazyItemScope, Composer?, Int, Unit> get() = lambda_1226966641
    /**
     * Object initialization runs once under the JVM's class initialization lock. Threads that
     * reach the object at the same moment all wait for that one pass and then see the same
     * instance in this field and in every other.
     */
    private val lambda1463914950: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
        1463914950,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1463914950$1`.INSTANCE
    ) as Function3<LazyItemScope, Composer?, Int, Unit>
    val `lambda$1463914950$app_release`: Function3<LazyItemScope, Composer?, Int, Unit> get() = lambda1463914950
    private val lambda1139906567: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
        1139906567,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1139906567$1`.INSTANCE
    ) as Function3<LazyItemScope, Composer?, Int, Unit>
    val `lambda$1139906567$app_release`: Function3<LazyItemScope, Composer?, Int, Unit> get() = lambda1139906567
    private val lambda815898184: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
        815898184,
        false,
        `ComposableSingletons$MainActivityKt$lambda$815898184$1`.INSTANCE
    ) as Function3<LazyItemScope, Composer?, Int, Unit>
    val `lambda$815898184$app_release`: Function3<LazyItemScope, Composer?, Int, Unit> get() = lambda815898184
    /**
     * This is the last entry of the LazyItemScope run. The scope type named in the cast must be
     * the one the caller actually passes, because nothing in this file checks the receiver again
     * between the getter and the body.
     */
    private val lambda_1862222919: Function3<LazyItemScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1862222919,
        false,
        `ComposableSingletons$MainActivityKt$32`.INSTANCE
    ) as Function3<LazyItemScope, Composer?, Int, Unit>
    val `lambda$_1862222919$app_release`: Function3<LazyItemScope, Composer?, Int, Unit> get() = lambda_1862222919
    /**
     * The RowScope bodies resume here. For a three-parameter field the call order is fixed: scope
     * first, then Composer, then the changed-flags Int. This matches the order in which
     * Slot3.invoke forwards its arguments, without reordering.
     */
    private val lambda_720709086: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -720709086,
        false,
        `ComposableSingletons$MainActivityKt$59`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_720709086$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_720709086
    private val lambda7459932: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        7459932,
        false,
        `ComposableSingletons$MainActivityKt$lambda$7459932$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$7459932$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda7459932
    private val lambda2071221369: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        2071221369,
        false,
        `ComposableSingletons$MainActivityKt$lambda$2071221369$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$2071221369$app_release`: Function2<Composer?, Int, Unit> get() = lambda2071221369
    private val lambda1779232171: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1779232171,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1779232171$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1779232171$app_release`: Function2<Composer?, Int, Unit> get() = lambda1779232171
    private val lambda_911005963: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -911005963,
        false,
        `ComposableSingletons$MainActivityKt$64`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_911005963$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_911005963
    private val lambda287083417: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        287083417,
        false,
        `ComposableSingletons$MainActivityKt$lambda$287083417$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$287083417$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda287083417
    private val lambda_1362649253: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1362649253,
        false,
        `ComposableSingletons$MainActivityKt$13`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1362649253$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1362649253
    /**
     * Reading any one getter, here or elsewhere in the object, builds every entry and not only the
     * one asked for, since all fields belong to the same one-time initialization. The cost of the
     * whole table is therefore paid on first use.
     */
    private val lambda_1171249774: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1171249774,
        false,
        `ComposableSingletons$MainActivityKt$7`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1171249774$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1171249774
    private val lambda931995127: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        931995127,
        false,
        `ComposableSingletons$MainActivityKt$lambda$931995127$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$931995127$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda931995127
    private val lambda1558892441: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1558892441,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1558892441$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1558892441$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1558892441
    private val lambda1996731508: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1996731508,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1996731508$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1996731508$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1996731508
    private val lambda_102406073: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -102406073,
        false,
        `ComposableSingletons$MainActivityKt$3`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_102406073$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_102406073
    /**
     * The Int after the Composer in each function type is the changed-flags word of the Compose
     * calling convention. The caller supplies it, the runtime lambda passes it on to the body, and
     * Compose uses it to decide whether the body's work can be skipped.
     */
    private val lambda_540508112: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -540508112,
        false,
        `ComposableSingletons$MainActivityKt$53`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_540508112$app_release`: Function2<Composer?, Int, Unit> get() = lambda_540508112
    private val lambda_1587931631: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1587931631,
        false,
        `ComposableSingletons$MainActivityKt$22`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1587931631$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1587931631
    private val lambda1586877739: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1586877739,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1586877739$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1586877739$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1586877739
    private val lambda_319577380: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -319577380,
        false,
        `ComposableSingletons$MainActivityKt$44`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_319577380$app_release`: Function2<Composer?, Int, Unit> get() = lambda_319577380
    private val lambda_462829563: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -462829563,
        false,
        `ComposableSingletons$MainActivityKt$49`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_462829563$app_release`: Function2<Composer?, Int, Unit> get() = lambda_462829563
    /**
     * When the body is not a Function3, a Function2 entry's getter returns the runtime object
     * directly. A call then goes straight into ComposableLambda.invoke(composer, changed), with no
     * Slot3 step in between.
     */
    private val lambda_1233762834: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1233762834,
        false,
        `ComposableSingletons$MainActivityKt$10`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1233762834$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1233762834
    private val lambda_575379955: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -575379955,
        false,
        `ComposableSingletons$MainActivityKt$54`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_575379955$app_release`: Function2<Composer?, Int, Unit> get() = lambda_575379955
    private val lambda83002924: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        83002924,
        false,
        `ComposableSingletons$MainActivityKt$lambda$83002924$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$83002924$app_release`: Function2<Composer?, Int, Unit> get() = lambda83002924
    private val lambda741385803: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        741385803,
        false,
        `ComposableSingletons$MainActivityKt$lambda$741385803$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$741385803$app_release`: Function2<Composer?, Int, Unit> get() = lambda741385803
    private val lambda_291000221: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -291000221,
        false,
        `ComposableSingletons$MainActivityKt$43`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_291000221$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_291000221
    private val lambda1593842207: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1593842207,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1593842207$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1593842207$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1593842207
    private val lambda_974387346: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -974387346,
        false,
        `ComposableSingletons$MainActivityKt$67`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_974387346$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_974387346
    private val lambda_1340363981: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1340363981,
        false,
        `ComposableSingletons$MainActivityKt$11`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1340363981$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1340363981
    private val lambda_1835748348: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1835748348,
        false,
        `ComposableSingletons$MainActivityKt$28`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1835748348$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1835748348
    private val lambda_1400938821: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1400938821,
        false,
        `ComposableSingletons$MainActivityKt$15`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1400938821$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1400938821
    private val lambda_1071230684: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1071230684,
        false,
        `ComposableSingletons$MainActivityKt$5`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1071230684$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1071230684
    private val lambda_1631305229: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1631305229,
        false,
        `ComposableSingletons$MainActivityKt$25`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1631305229$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1631305229
    private val lambda627850296: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        627850296,
        false,
        `ComposableSingletons$MainActivityKt$lambda$627850296$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$627850296$app_release`: Function2<Composer?, Int, Unit> get() = lambda627850296
    private val lambda1103286665: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1103286665,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1103286665$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1103286665$app_release`: Function2<Composer?, Int, Unit> get() = lambda1103286665
    private val lambda1317458880: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1317458880,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1317458880$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1317458880$app_release`: Function2<Composer?, Int, Unit> get() = lambda1317458880
    /**
     * The body argument is typed Any, so its shape is checked only in two places. The wrapper's is
     * Function3 test picks Slot3 or the bare lambda, and the cast just after the call fails during
     * initialization if the result has the wrong arity.
     */
    private val lambda240258493: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        240258493,
        false,
        `ComposableSingletons$MainActivityKt$lambda$240258493$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$240258493$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda240258493
    private val lambda_1488168503: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1488168503,
        false,
        `ComposableSingletons$MainActivityKt$18`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1488168503$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1488168503
    private val lambda476884772: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        476884772,
        false,
        `ComposableSingletons$MainActivityKt$lambda$476884772$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$476884772$app_release`: Function2<Composer?, Int, Unit> get() = lambda476884772
    private val lambda696941884: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        696941884,
        false,
        `ComposableSingletons$MainActivityKt$lambda$696941884$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$696941884$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda696941884
    private val lambda1051430565: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1051430565,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1051430565$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1051430565$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1051430565
    private val lambda1940619534: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1940619534,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1940619534$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1940619534$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1940619534
    /**
     * When this field holds a Slot3, equality is plain identity, because Slot3 does not override
     * equals. A composable that is switched from one getter to another therefore sees a changed
     * argument, even if the two bodies draw the same content.
     */
    private val lambda_1370169094: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1370169094,
        false,
        `ComposableSingletons$MainActivityKt$14`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1370169094$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1370169094
    private val lambda1276541281: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1276541281,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1276541281$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1276541281$app_release`: Function2<Composer?, Int, Unit> get() = lambda1276541281
    private val lambda2036675520: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        2036675520,
        false,
        `ComposableSingletons$MainActivityKt$lambda$2036675520$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$2036675520$app_release`: Function2<Composer?, Int, Unit> get() = lambda2036675520
    private val lambda_2017913443: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -2017913443,
        false,
        `ComposableSingletons$MainActivityKt$36`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_2017913443$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_2017913443
    private val lambda_1520059337: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1520059337,
        false,
        `ComposableSingletons$MainActivityKt$21`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1520059337$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1520059337
    private val lambda_365031556: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -365031556,
        false,
        `ComposableSingletons$MainActivityKt$46`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_365031556$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_365031556
    private val lambda_644838603: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -644838603,
        false,
        `ComposableSingletons$MainActivityKt$57`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_644838603$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_644838603
    private val lambda_1345363260: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1345363260,
        false,
        `ComposableSingletons$MainActivityKt$12`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1345363260$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1345363260
    private val lambda_862355639: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -862355639,
        false,
        `ComposableSingletons$MainActivityKt$63`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_862355639$app_release`: Function2<Composer?, Int, Unit> get() = lambda_862355639
    private val lambda1763172969: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1763172969,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1763172969$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1763172969$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1763172969
    private val lambda1565626040: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1565626040,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1565626040$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1565626040$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1565626040
    private val lambda1418708861: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1418708861,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1418708861$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1418708861$app_release`: Function2<Composer?, Int, Unit> get() = lambda1418708861
    private val lambda_593284786: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -593284786,
        false,
        `ComposableSingletons$MainActivityKt$55`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_593284786$app_release`: Function2<Composer?, Int, Unit> get() = lambda_593284786
    private val lambda847479557: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        847479557,
        false,
        `ComposableSingletons$MainActivityKt$lambda$847479557$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$847479557$app_release`: Function2<Composer?, Int, Unit> get() = lambda847479557
    private val lambda_461884112: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -461884112,
        false,
        `ComposableSingletons$MainActivityKt$48`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_461884112$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_461884112
    private val lambda_482548220: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -482548220,
        false,
        `ComposableSingletons$MainActivityKt$51`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_482548220$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_482548220
    private val lambda_473750483: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -473750483,
        false,
        `ComposableSingletons$MainActivityKt$50`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_473750483$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_473750483
    private val lambda372242269: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        372242269,
        false,
        `ComposableSingletons$MainActivityKt$lambda$372242269$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$372242269$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda372242269
    private val lambda_1985112839: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1985112839,
        false,
        `ComposableSingletons$MainActivityKt$35`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1985112839$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1985112839
    private val lambda_1837691199: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1837691199,
        false,
        `ComposableSingletons$MainActivityKt$29`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1837691199$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1837691199
    private val lambda1411251832: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1411251832,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1411251832$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1411251832$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1411251832
    private val lambda_730608646: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -730608646,
        false,
        `ComposableSingletons$MainActivityKt$60`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_730608646$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_730608646
    private val lambda481172031: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        481172031,
        false,
        `ComposableSingletons$MainActivityKt$lambda$481172031$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$481172031$app_release`: Function2<Composer?, Int, Unit> get() = lambda481172031
    private val lambda_1137479843: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1137479843,
        false,
        `ComposableSingletons$MainActivityKt$6`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1137479843$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1137479843
    private val lambda_649432737: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -649432737,
        false,
        `ComposableSingletons$MainActivityKt$58`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_649432737$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_649432737
    private val lambda1183310564: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1183310564,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1183310564$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1183310564$app_release`: Function2<Composer?, Int, Unit> get() = lambda1183310564
    private val lambda1121454709: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1121454709,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1121454709$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1121454709$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1121454709
    private val lambda_1685154756: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1685154756,
        false,
        `ComposableSingletons$MainActivityKt$26`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1685154756$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1685154756
    private val lambda1639521533: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1639521533,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1639521533$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1639521533$app_release`: Function2<Composer?, Int, Unit> get() = lambda1639521533
    private val lambda_916115473: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -916115473,
        false,
        `ComposableSingletons$MainActivityKt$65`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_916115473$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_916115473
    private val lambda282180006: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        282180006,
        false,
        `ComposableSingletons$MainActivityKt$lambda$282180006$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$282180006$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda282180006
    private val lambda_525789139: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -525789139,
        false,
        `ComposableSingletons$MainActivityKt$52`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_525789139$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_525789139
    private val lambda_365275723: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -365275723,
        false,
        `ComposableSingletons$MainActivityKt$47`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_365275723$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_365275723
    private val lambda923494961: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        923494961,
        false,
        `ComposableSingletons$MainActivityKt$lambda$923494961$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$923494961$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda923494961
    private val lambda_1631155942: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1631155942,
        false,
        `ComposableSingletons$MainActivityKt$24`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1631155942$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1631155942
    private val lambda1641898906: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1641898906,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1641898906$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1641898906$app_release`: Function2<Composer?, Int, Unit> get() = lambda1641898906
    private val lambda609604083: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        609604083,
        false,
        `ComposableSingletons$MainActivityKt$lambda$609604083$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$609604083$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda609604083
    /**
     * A three-parameter entry whose body is a Function3 costs two objects, the runtime lambda and
     * the Slot3 around it. A Function2 entry whose body is not a Function3 costs only the runtime
     * lambda.
     */
    private val lambda_149127641: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -149127641,
        false,
        `ComposableSingletons$MainActivityKt$19`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_149127641$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_149127641
    private val lambda_81305777: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -81305777,
        false,
        `ComposableSingletons$MainActivityKt$61`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_81305777$app_release`: Function2<Composer?, Int, Unit> get() = lambda_81305777
    private val lambda_64218221: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -64218221,
        false,
        `ComposableSingletons$MainActivityKt$56`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_64218221$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_64218221
    private val lambda_102759161: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -102759161,
        false,
        `ComposableSingletons$MainActivityKt$4`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_102759161$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_102759161
    private val lambda835444077: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        835444077,
        false,
        `ComposableSingletons$MainActivityKt$lambda$835444077$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$835444077$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda835444077
    private val lambda1828709295: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1828709295,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1828709295$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1828709295$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1828709295
    private val lambda2063495572: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        2063495572,
        false,
        `ComposableSingletons$MainActivityKt$lambda$2063495572$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$2063495572$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda2063495572
    private val lambda1118714642: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1118714642,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1118714642$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1118714642$app_release`: Function2<Composer?, Int, Unit> get() = lambda1118714642
    private val lambda1451899067: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1451899067,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1451899067$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1451899067$app_release`: Function2<Composer?, Int, Unit> get() = lambda1451899067
    private val lambda1317316378: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1317316378,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1317316378$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1317316378$app_release`: Function2<Composer?, Int, Unit> get() = lambda1317316378
    private val lambda_2115530244: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -2115530244,
        false,
        `ComposableSingletons$MainActivityKt$40`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_2115530244$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_2115530244
    private val lambda1250215980: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1250215980,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1250215980$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1250215980$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1250215980
    private val lambda_1219806283: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1219806283,
        false,
        `ComposableSingletons$MainActivityKt$8`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1219806283$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1219806283
    private val lambda1522385862: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1522385862,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1522385862$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1522385862$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1522385862
    private val lambda_264599775: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -264599775,
        false,
        `ComposableSingletons$MainActivityKt$42`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_264599775$app_release`: Function2<Composer?, Int, Unit> get() = lambda_264599775
    private val lambda1819168516: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1819168516,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1819168516$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1819168516$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1819168516
    private val lambda_2034351095: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -2034351095,
        false,
        `ComposableSingletons$MainActivityKt$37`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_2034351095$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_2034351095
    private val lambda_194070953: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -194070953,
        false,
        `ComposableSingletons$MainActivityKt$33`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_194070953$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_194070953
    /**
     * An entry's position in this list follows neither its key nor the number in its body's name;
     * the body ending in $1 sits near the end. Callers find an entry only through its getter name,
     * so entries can be inserted anywhere without shifting the others.
     */
    private val lambda_1003527320: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1003527320,
        false,
        `ComposableSingletons$MainActivityKt$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1003527320$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1003527320
    /**
     * A Function2 field must be paired with a body that is not a Function3. With a Function3 body
     * the wrapper returns a Slot3, which implements only Function3, so the cast here would throw
     * ClassCastException during initialization and take the whole object down with it.
     */
    private val lambda_2093031997: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -2093031997,
        false,
        `ComposableSingletons$MainActivityKt$39`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_2093031997$app_release`: Function2<Composer?, Int, Unit> get() = lambda_2093031997
    private val lambda_1601573230: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1601573230,
        false,
        `ComposableSingletons$MainActivityKt$23`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1601573230$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1601573230
    private val lambda1736120123: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1736120123,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1736120123$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1736120123$app_release`: Function2<Composer?, Int, Unit> get() = lambda1736120123
    private val lambda699003546: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        699003546,
        false,
        `ComposableSingletons$MainActivityKt$lambda$699003546$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$699003546$app_release`: Function2<Composer?, Int, Unit> get() = lambda699003546
    private val lambda_338113031: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -338113031,
        false,
        `ComposableSingletons$MainActivityKt$45`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_338113031$app_release`: Function2<Composer?, Int, Unit> get() = lambda_338113031
    private val lambda_953957099: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -953957099,
        false,
        `ComposableSingletons$MainActivityKt$66`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_953957099$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_953957099
    private val lambda1718273171: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1718273171,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1718273171$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1718273171$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1718273171
    private val lambda_184843112: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -184843112,
        false,
        `ComposableSingletons$MainActivityKt$30`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_184843112$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_184843112
    private val lambda235954409: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        235954409,
        false,
        `ComposableSingletons$MainActivityKt$lambda$235954409$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$235954409$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda235954409
    private val lambda_1946981628: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1946981628,
        false,
        `ComposableSingletons$MainActivityKt$34`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1946981628$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1946981628
    private val lambda1859937427: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        1859937427,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1859937427$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$1859937427$app_release`: Function2<Composer?, Int, Unit> get() = lambda1859937427
    private val lambda_1512659368: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1512659368,
        false,
        `ComposableSingletons$MainActivityKt$20`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1512659368$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1512659368
    private val lambda_1710206297: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1710206297,
        false,
        `ComposableSingletons$MainActivityKt$27`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1710206297$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1710206297
    private val lambda_1857123476: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1857123476,
        false,
        `ComposableSingletons$MainActivityKt$31`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1857123476$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1857123476
    private val lambda425850173: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        425850173,
        false,
        `ComposableSingletons$MainActivityKt$lambda$425850173$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$425850173$app_release`: Function2<Composer?, Int, Unit> get() = lambda425850173
    private val lambda_245325921: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -245325921,
        false,
        `ComposableSingletons$MainActivityKt$41`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_245325921$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_245325921
    private val lambda1743936560: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        1743936560,
        false,
        `ComposableSingletons$MainActivityKt$lambda$1743936560$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$1743936560$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda1743936560
    /**
     * Changing a key also changes the name of its getter, as with -1011404533 here. Every caller
     * that reads that getter therefore has to be updated at the same time as the key.
     */
    private val lambda_1011404533: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        -1011404533,
        false,
        `ComposableSingletons$MainActivityKt$2`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$_1011404533$app_release`: Function2<Composer?, Int, Unit> get() = lambda_1011404533
    private val lambda811549274: Function2<Composer?, Int, Unit> = composableLambdaInstance(
        811549274,
        false,
        `ComposableSingletons$MainActivityKt$lambda$811549274$1`.INSTANCE
    ) as Function2<Composer?, Int, Unit>
    val `lambda$811549274$app_release`: Function2<Composer?, Int, Unit> get() = lambda811549274
    private val lambda_1453503516: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        -1453503516,
        false,
        `ComposableSingletons$MainActivityKt$16`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    val `lambda$_1453503516$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda_1453503516
    /**
     * A new entry needs four parts: a private field built through composableLambdaInstance with a
     * key not already used in this object, a body, a cast to the function type whose arity matches
     * that body, and a public getter returning the field.
     */
    private val lambda248272013: Function3<RowScope, Composer?, Int, Unit> = composableLambdaInstance(
        248272013,
        false,
        `ComposableSingletons$MainActivityKt$lambda$248272013$1`.INSTANCE
    ) as Function3<RowScope, Composer?, Int, Unit>
    /**
     * Like every getter here, this one keeps no value of its own and only reads the private field.
     * After initialization, each read is therefore a plain field load.
     */
    val `lambda$248272013$app_release`: Function3<RowScope, Composer?, Int, Unit> get() = lambda248272013
}

/**
 * The runtime's lambda implements Function2 before Function3, and Kotlin's cast to a function type checks the first arity
 * it finds, so the casts above to Function3 would fail for it. Bodies of three parameters (RowScope and LazyItemScope
 * content) are therefore handed out through Slot3, which is a plain Function3 over the same lambda.
 */
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any {
    // The androidx function is visible in this file only under the alias composeLambdaInstance. So
    // every unqualified call to composableLambdaInstance, including all the field initializers
    // above, reaches this wrapper, and this line is the one place that reaches the runtime. The
    // key, the tracked flag and the block pass through unchanged.
    val lambda = composeLambdaInstance(key, tracked, block)
    // The test looks at the block and not at the declared type of the field being filled. If the
    // body behind the field at the head of the LazyItemScope run is a Function3, that field holds
    // a Slot3. Otherwise it holds the bare ComposableLambda, and its cast must succeed on that
    // object. The star projection means only the arity is checked.
    return if (block is Function3<*, *, *, *>) Slot3(lambda) else lambda
}

/**
 * Slot3 holds exactly one ComposableLambda and no other state. It is declared over Any?, Composer,
 * Int and Any?, so a single class covers both RowScope and LazyItemScope receivers, and the field
 * casts view it under erasure. Each wrapper call makes a new Slot3, but each field calls the
 * wrapper only once, so the field's instance stays the same.
 */
private class Slot3(private val lambda: ComposableLambda) : Function3<Any?, Composer, Int, Any?> {
    /**
     * invoke forwards all three arguments unchanged and in order, then returns whatever the
     * runtime lambda returns, which callers see as Unit through the erased cast. For example, when
     * the field ending _1003527320 holds a Slot3, calling it with (rowScope, composer, 0) becomes
     * lambda.invoke(rowScope, composer, 0).
     */
    override fun invoke(p1: Any?, c: Composer, changed: Int): Any? = lambda.invoke(p1, c, changed)
}
