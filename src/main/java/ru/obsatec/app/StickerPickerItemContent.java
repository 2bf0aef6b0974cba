/*
 * Renders one entry of a lazy sticker list. For an item index, it looks up the sticker in the
 * captured list and draws it as a thumbnail; clicking the thumbnail passes that sticker to
 * onSticker. The untyped invoke casts and unboxes its arguments, then forwards them to the typed
 * invoke. The typed invoke skips its body when the change bits show that neither the scope nor the
 * index changed.
 */
package ru.obsatec.app;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class StickerPickerItemContent implements Function4 {
    private final List items;
    private final String serverUrl;
    private final boolean enabled;
    private final Function1 onSticker;

    public StickerPickerItemContent(List items, String serverUrl, boolean enabled, Function1 onSticker) {
        this.items = items;
        this.serverUrl = serverUrl;
        this.enabled = enabled;
        this.onSticker = onSticker;
    }

    @Override
    public Object invoke(Object scope, Object index, Object composer, Object changed) {
        invoke((LazyItemScope) scope, ((Number) index).intValue(), (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // When the caller left the scope's change bits unset, the composer is asked directly: 4
        // marks the scope as changed and 2 as unchanged.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // The index gets the same check in the next bit pair: 32 if it changed, 16 if not. An
        // unchanged scope and index therefore add bits 2 and 16.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // The body runs unless the masked change bits show every input unchanged. Otherwise the
        // group is skipped and the earlier output stays in place.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // The index comes from the lazy list, so it must be within items, and the cast
            // requires every item to be a CustomStickerDto.
            CustomStickerDto sticker = (CustomStickerDto) items.get(index);
            composer.startReplaceGroup(736485036);
            composer.startReplaceGroup(-1633490746);
            // Click callback is remembered per callback and sticker
            boolean invalid = composer.changed(onSticker) | composer.changed(sticker);
            Object onClick = composer.rememberedValue();
            // The empty marker means nothing has been stored yet, as on the first composition.
            // Otherwise the stored lambda is reused, and the thumbnail gets the same click object
            // each time.
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                onClick = (Function0) () -> {
                    onSticker.invoke(sticker);
                    return Unit.INSTANCE;
                };
                composer.updateRememberedValue(onClick);
            }
            composer.endReplaceGroup();
            // serverUrl and enabled pass straight through. The two replace groups close in the
            // reverse order of opening.
            MainActivityKt.StickerThumb(sticker, serverUrl, enabled, (Function0) onClick, composer, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
