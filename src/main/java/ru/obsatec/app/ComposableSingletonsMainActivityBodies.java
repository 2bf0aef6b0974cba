package ru.obsatec.app;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Bodies of the static slot contents held by ComposableSingletons$MainActivityKt. Each body draws one fixed text or icon
 * through a MainActivityKt composable; the base classes below (one per arity) are shared with
 * ComposableSingletonsMainActivityBodies2.java.
 */
abstract class RowSlot implements Function3<RowScope, Composer, Integer, Unit> {
    final String text;
    RowSlot(String text) { this.text = text; }
    @Override public Unit invoke(RowScope scope, Composer composer, Integer changed) { MainActivityKt.SlotText(text, composer, 0); return Unit.INSTANCE; }
}

abstract class RowIconSlot implements Function3<RowScope, Composer, Integer, Unit> {
    final int iconRes; final String text;
    RowIconSlot(int iconRes, String text) { this.iconRes = iconRes; this.text = text; }
    @Override public Unit invoke(RowScope scope, Composer composer, Integer changed) { MainActivityKt.SlotIconText(iconRes, text, composer, 0); return Unit.INSTANCE; }
}

abstract class Slot implements Function2<Composer, Integer, Unit> {
    final String text;
    Slot(String text) { this.text = text; }
    @Override public Unit invoke(Composer composer, Integer changed) { MainActivityKt.SlotText(text, composer, 0); return Unit.INSTANCE; }
}

abstract class IconSlot implements Function2<Composer, Integer, Unit> {
    final int iconRes; final String text;
    IconSlot(int iconRes, String text) { this.iconRes = iconRes; this.text = text; }
    @Override public Unit invoke(Composer composer, Integer changed) { MainActivityKt.SlotIcon(iconRes, text, composer, 0); return Unit.INSTANCE; }
}

abstract class ItemSlot implements Function3<LazyItemScope, Composer, Integer, Unit> {
    final String text;
    ItemSlot(String text) { this.text = text; }
    @Override public Unit invoke(LazyItemScope scope, Composer composer, Integer changed) { MainActivityKt.SlotHeader(text, composer, 0); return Unit.INSTANCE; }
}

// One line per body (slots declared before line 470 of ComposableSingletonsMainActivity.kt).
final class ComposableSingletons$MainActivityKt$lambda$421398723$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$421398723$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$421398723$1(); private ComposableSingletons$MainActivityKt$lambda$421398723$1() { super("Закрыть"); } }
final class ComposableSingletons$MainActivityKt$17 extends Slot { static final ComposableSingletons$MainActivityKt$17 INSTANCE = new ComposableSingletons$MainActivityKt$17(); private ComposableSingletons$MainActivityKt$17() { super("Адрес сервера"); } }
final class ComposableSingletons$MainActivityKt$lambda$1633106696$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1633106696$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1633106696$1(); private ComposableSingletons$MainActivityKt$lambda$1633106696$1() { super("Подключиться"); } }
final class ComposableSingletons$MainActivityKt$38 extends RowSlot { static final ComposableSingletons$MainActivityKt$38 INSTANCE = new ComposableSingletons$MainActivityKt$38(); private ComposableSingletons$MainActivityKt$38() { super("Зарегистрироваться"); } }
final class ComposableSingletons$MainActivityKt$62 extends Slot { static final ComposableSingletons$MainActivityKt$62 INSTANCE = new ComposableSingletons$MainActivityKt$62(); private ComposableSingletons$MainActivityKt$62() { super("Имя"); } }
final class ComposableSingletons$MainActivityKt$lambda$2051564152$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$2051564152$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$2051564152$1(); private ComposableSingletons$MainActivityKt$lambda$2051564152$1() { super("Email"); } }
final class ComposableSingletons$MainActivityKt$lambda$1825385930$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$1825385930$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1825385930$1(); private ComposableSingletons$MainActivityKt$lambda$1825385930$1() { super("Пароль"); } }
final class ComposableSingletons$MainActivityKt$lambda$616263003$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$616263003$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$616263003$1(); private ComposableSingletons$MainActivityKt$lambda$616263003$1() { super("Отправить письмо"); } }
final class ComposableSingletons$MainActivityKt$lambda$1165198351$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1165198351$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1165198351$1(); private ComposableSingletons$MainActivityKt$lambda$1165198351$1() { super("Войти"); } }
final class ComposableSingletons$MainActivityKt$lambda$67894890$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$67894890$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$67894890$1(); private ComposableSingletons$MainActivityKt$lambda$67894890$1() { super("У меня есть аккаунт"); } }
final class ComposableSingletons$MainActivityKt$9 extends ItemSlot { static final ComposableSingletons$MainActivityKt$9 INSTANCE = new ComposableSingletons$MainActivityKt$9(); private ComposableSingletons$MainActivityKt$9() { super("Чатов пока нет"); } }
final class ComposableSingletons$MainActivityKt$lambda$1463914950$1 extends ItemSlot { static final ComposableSingletons$MainActivityKt$lambda$1463914950$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1463914950$1(); private ComposableSingletons$MainActivityKt$lambda$1463914950$1() { super("Контактов пока нет"); } }
final class ComposableSingletons$MainActivityKt$lambda$1139906567$1 extends ItemSlot { static final ComposableSingletons$MainActivityKt$lambda$1139906567$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1139906567$1(); private ComposableSingletons$MainActivityKt$lambda$1139906567$1() { super("Ответы"); } }
final class ComposableSingletons$MainActivityKt$lambda$815898184$1 extends ItemSlot { static final ComposableSingletons$MainActivityKt$lambda$815898184$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$815898184$1(); private ComposableSingletons$MainActivityKt$lambda$815898184$1() { super("Закреплённые"); } }
final class ComposableSingletons$MainActivityKt$32 extends ItemSlot { static final ComposableSingletons$MainActivityKt$32 INSTANCE = new ComposableSingletons$MainActivityKt$32(); private ComposableSingletons$MainActivityKt$32() { super("Сотрудники"); } }
final class ComposableSingletons$MainActivityKt$59 extends RowSlot { static final ComposableSingletons$MainActivityKt$59 INSTANCE = new ComposableSingletons$MainActivityKt$59(); private ComposableSingletons$MainActivityKt$59() { super("Создать аккаунт"); } }
final class ComposableSingletons$MainActivityKt$lambda$7459932$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$7459932$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$7459932$1(); private ComposableSingletons$MainActivityKt$lambda$7459932$1() { super("Забыли пароль?"); } }
final class ComposableSingletons$MainActivityKt$lambda$2071221369$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$2071221369$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$2071221369$1(); private ComposableSingletons$MainActivityKt$lambda$2071221369$1() { super("Сообщение"); } }
final class ComposableSingletons$MainActivityKt$lambda$1779232171$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$1779232171$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1779232171$1(); private ComposableSingletons$MainActivityKt$lambda$1779232171$1() { super("Изменить сообщение"); } }
final class ComposableSingletons$MainActivityKt$64 extends RowSlot { static final ComposableSingletons$MainActivityKt$64 INSTANCE = new ComposableSingletons$MainActivityKt$64(); private ComposableSingletons$MainActivityKt$64() { super("Сменить сервер"); } }
final class ComposableSingletons$MainActivityKt$lambda$287083417$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$287083417$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$287083417$1(); private ComposableSingletons$MainActivityKt$lambda$287083417$1() { super("Выйти"); } }
final class ComposableSingletons$MainActivityKt$13 extends RowSlot { static final ComposableSingletons$MainActivityKt$13 INSTANCE = new ComposableSingletons$MainActivityKt$13(); private ComposableSingletons$MainActivityKt$13() { super("Готово"); } }
final class ComposableSingletons$MainActivityKt$7 extends RowSlot { static final ComposableSingletons$MainActivityKt$7 INSTANCE = new ComposableSingletons$MainActivityKt$7(); private ComposableSingletons$MainActivityKt$7() { super("Порядок закреплённых"); } }
final class ComposableSingletons$MainActivityKt$lambda$931995127$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$931995127$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$931995127$1(); private ComposableSingletons$MainActivityKt$lambda$931995127$1() { super("Выше"); } }
final class ComposableSingletons$MainActivityKt$lambda$1558892441$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1558892441$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1558892441$1(); private ComposableSingletons$MainActivityKt$lambda$1558892441$1() { super("Ниже"); } }
final class ComposableSingletons$MainActivityKt$lambda$1996731508$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1996731508$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1996731508$1(); private ComposableSingletons$MainActivityKt$lambda$1996731508$1() { super("Отмена"); } }
final class ComposableSingletons$MainActivityKt$3 extends RowSlot { static final ComposableSingletons$MainActivityKt$3 INSTANCE = new ComposableSingletons$MainActivityKt$3(); private ComposableSingletons$MainActivityKt$3() { super("Ответить"); } }
final class ComposableSingletons$MainActivityKt$53 extends Slot { static final ComposableSingletons$MainActivityKt$53 INSTANCE = new ComposableSingletons$MainActivityKt$53(); private ComposableSingletons$MainActivityKt$53() { super("Текст"); } }
final class ComposableSingletons$MainActivityKt$22 extends RowSlot { static final ComposableSingletons$MainActivityKt$22 INSTANCE = new ComposableSingletons$MainActivityKt$22(); private ComposableSingletons$MainActivityKt$22() { super("Открыть ветку"); } }
final class ComposableSingletons$MainActivityKt$lambda$1586877739$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1586877739$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1586877739$1(); private ComposableSingletons$MainActivityKt$lambda$1586877739$1() { super("Изменить"); } }
final class ComposableSingletons$MainActivityKt$44 extends Slot { static final ComposableSingletons$MainActivityKt$44 INSTANCE = new ComposableSingletons$MainActivityKt$44(); private ComposableSingletons$MainActivityKt$44() { super("Теги"); } }
final class ComposableSingletons$MainActivityKt$49 extends Slot { static final ComposableSingletons$MainActivityKt$49 INSTANCE = new ComposableSingletons$MainActivityKt$49(); private ComposableSingletons$MainActivityKt$49() { super("Ветка"); } }
final class ComposableSingletons$MainActivityKt$10 extends Slot { static final ComposableSingletons$MainActivityKt$10 INSTANCE = new ComposableSingletons$MainActivityKt$10(); private ComposableSingletons$MainActivityKt$10() { super("Новый канал"); } }
final class ComposableSingletons$MainActivityKt$54 extends Slot { static final ComposableSingletons$MainActivityKt$54 INSTANCE = new ComposableSingletons$MainActivityKt$54(); private ComposableSingletons$MainActivityKt$54() { super("Настройки канала"); } }
final class ComposableSingletons$MainActivityKt$lambda$83002924$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$83002924$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$83002924$1(); private ComposableSingletons$MainActivityKt$lambda$83002924$1() { super("Название"); } }
final class ComposableSingletons$MainActivityKt$lambda$741385803$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$741385803$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$741385803$1(); private ComposableSingletons$MainActivityKt$lambda$741385803$1() { super("Описание"); } }
final class ComposableSingletons$MainActivityKt$43 extends RowSlot { static final ComposableSingletons$MainActivityKt$43 INSTANCE = new ComposableSingletons$MainActivityKt$43(); private ComposableSingletons$MainActivityKt$43() { super("Удалить"); } }
final class ComposableSingletons$MainActivityKt$lambda$1593842207$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1593842207$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1593842207$1(); private ComposableSingletons$MainActivityKt$lambda$1593842207$1() { super("Убрать из сохранённых"); } }
final class ComposableSingletons$MainActivityKt$67 extends RowSlot { static final ComposableSingletons$MainActivityKt$67 INSTANCE = new ComposableSingletons$MainActivityKt$67(); private ComposableSingletons$MainActivityKt$67() { super("Сохранить"); } }
final class ComposableSingletons$MainActivityKt$11 extends Slot { static final ComposableSingletons$MainActivityKt$11 INSTANCE = new ComposableSingletons$MainActivityKt$11(); private ComposableSingletons$MainActivityKt$11() { super("Новый опрос"); } }
final class ComposableSingletons$MainActivityKt$28 extends Slot { static final ComposableSingletons$MainActivityKt$28 INSTANCE = new ComposableSingletons$MainActivityKt$28(); private ComposableSingletons$MainActivityKt$28() { super("Вопрос"); } }
final class ComposableSingletons$MainActivityKt$15 extends Slot { static final ComposableSingletons$MainActivityKt$15 INSTANCE = new ComposableSingletons$MainActivityKt$15(); private ComposableSingletons$MainActivityKt$15() { super("Варианты, по одному в строке"); } }
final class ComposableSingletons$MainActivityKt$5 extends RowSlot { static final ComposableSingletons$MainActivityKt$5 INSTANCE = new ComposableSingletons$MainActivityKt$5(); private ComposableSingletons$MainActivityKt$5() { super("Напомнить через час"); } }
final class ComposableSingletons$MainActivityKt$25 extends RowSlot { static final ComposableSingletons$MainActivityKt$25 INSTANCE = new ComposableSingletons$MainActivityKt$25(); private ComposableSingletons$MainActivityKt$25() { super("Напомнить завтра"); } }
final class ComposableSingletons$MainActivityKt$lambda$627850296$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$627850296$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$627850296$1(); private ComposableSingletons$MainActivityKt$lambda$627850296$1() { super("Поиск"); } }
final class ComposableSingletons$MainActivityKt$lambda$1103286665$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$1103286665$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1103286665$1(); private ComposableSingletons$MainActivityKt$lambda$1103286665$1() { super("Комментарий"); } }
final class ComposableSingletons$MainActivityKt$lambda$1317458880$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$1317458880$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1317458880$1(); private ComposableSingletons$MainActivityKt$lambda$1317458880$1() { super("Ссылка"); } }
final class ComposableSingletons$MainActivityKt$lambda$240258493$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$240258493$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$240258493$1(); private ComposableSingletons$MainActivityKt$lambda$240258493$1() { super("Снять напоминание"); } }
final class ComposableSingletons$MainActivityKt$18 extends RowSlot { static final ComposableSingletons$MainActivityKt$18 INSTANCE = new ComposableSingletons$MainActivityKt$18(); private ComposableSingletons$MainActivityKt$18() { super("Открепить"); } }
final class ComposableSingletons$MainActivityKt$lambda$476884772$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$476884772$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$476884772$1(); private ComposableSingletons$MainActivityKt$lambda$476884772$1() { super("Получатель"); } }
final class ComposableSingletons$MainActivityKt$lambda$696941884$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$696941884$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$696941884$1(); private ComposableSingletons$MainActivityKt$lambda$696941884$1() { super("Закрепить"); } }
final class ComposableSingletons$MainActivityKt$lambda$1051430565$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1051430565$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1051430565$1(); private ComposableSingletons$MainActivityKt$lambda$1051430565$1() { super("Закрыть опрос"); } }
final class ComposableSingletons$MainActivityKt$lambda$1940619534$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1940619534$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1940619534$1(); private ComposableSingletons$MainActivityKt$lambda$1940619534$1() { super("Сохранить изменения"); } }
final class ComposableSingletons$MainActivityKt$14 extends RowSlot { static final ComposableSingletons$MainActivityKt$14 INSTANCE = new ComposableSingletons$MainActivityKt$14(); private ComposableSingletons$MainActivityKt$14() { super("Ответить в ветке"); } }
final class ComposableSingletons$MainActivityKt$lambda$1276541281$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$1276541281$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1276541281$1(); private ComposableSingletons$MainActivityKt$lambda$1276541281$1() { super("Тема"); } }
final class ComposableSingletons$MainActivityKt$lambda$2036675520$1 extends Slot { static final ComposableSingletons$MainActivityKt$lambda$2036675520$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$2036675520$1(); private ComposableSingletons$MainActivityKt$lambda$2036675520$1() { super("Дата"); } }
final class ComposableSingletons$MainActivityKt$36 extends RowSlot { static final ComposableSingletons$MainActivityKt$36 INSTANCE = new ComposableSingletons$MainActivityKt$36(); private ComposableSingletons$MainActivityKt$36() { super("Создать"); } }
final class ComposableSingletons$MainActivityKt$21 extends RowSlot { static final ComposableSingletons$MainActivityKt$21 INSTANCE = new ComposableSingletons$MainActivityKt$21(); private ComposableSingletons$MainActivityKt$21() { super("Создать опрос"); } }
final class ComposableSingletons$MainActivityKt$46 extends RowSlot { static final ComposableSingletons$MainActivityKt$46 INSTANCE = new ComposableSingletons$MainActivityKt$46(); private ComposableSingletons$MainActivityKt$46() { super("Скрыть"); } }
final class ComposableSingletons$MainActivityKt$57 extends RowSlot { static final ComposableSingletons$MainActivityKt$57 INSTANCE = new ComposableSingletons$MainActivityKt$57(); private ComposableSingletons$MainActivityKt$57() { super("Повторить"); } }
final class ComposableSingletons$MainActivityKt$12 extends RowSlot { static final ComposableSingletons$MainActivityKt$12 INSTANCE = new ComposableSingletons$MainActivityKt$12(); private ComposableSingletons$MainActivityKt$12() { super("Очистить"); } }
final class ComposableSingletons$MainActivityKt$63 extends Slot { static final ComposableSingletons$MainActivityKt$63 INSTANCE = new ComposableSingletons$MainActivityKt$63(); private ComposableSingletons$MainActivityKt$63() { super("Код"); } }
final class ComposableSingletons$MainActivityKt$lambda$1763172969$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1763172969$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1763172969$1(); private ComposableSingletons$MainActivityKt$lambda$1763172969$1() { super("Продолжить"); } }
final class ComposableSingletons$MainActivityKt$lambda$1565626040$1 extends RowSlot { static final ComposableSingletons$MainActivityKt$lambda$1565626040$1 INSTANCE = new ComposableSingletons$MainActivityKt$lambda$1565626040$1(); private ComposableSingletons$MainActivityKt$lambda$1565626040$1() { super("Подробнее"); } }
