/*
 * Draws a fixed muted label inside a row by calling MutedLabelText with the captured mutedColor.
 * The untyped invoke casts its arguments and forwards them to the typed invoke.
 */
package ru.obsatec.app;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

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
        // Drawing is skipped when the change bits show no changed input and the composer is
        // skipping. mutedColor is fixed for each instance, so a different colour needs a new
        // instance.
        if ((changed & 0x11) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1249457951, changed, -1,
                        "ru.obsatec.app.VideoAttachmentPlayer.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:3442)");
            }
            MainActivityKt.MutedLabelText("Открыть файлом", mutedColor, composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
    }
}
