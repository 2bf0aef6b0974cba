package ru.obsatec.app;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Draws a 12sp label in the muted color passed in and holds no other state.
 */
final class VideoAttachmentMutedLabel implements Function3 {
    private final long mutedColor;

    VideoAttachmentMutedLabel(long mutedColor) {
        this.mutedColor = mutedColor;
    }

    @Override
    public Object invoke(Object scope, Object composer, Object changed) {
        invoke((RowScope) scope, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope scope, Composer composer, int changed) {
        // Redraws unless the change flags permit skipping and the composer is currently skipping.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1249457951, changed, -1,
                        "ru.obsatec.app.VideoAttachmentPlayer.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3442)");
            }
            // The label text is a literal; only its color varies between instances.
            TextKt.Text_Nvy7gAk("Открыть файлом", null,
                    mutedColor, null, TextUnitKt.getSp(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 24582, 0, 262122);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
