/*
 * Draws one lazy-list item: from the caller's change bits and the composer it decides whether the
 * row must run, then casts items[index] to SmsLogEntity and renders it through FailedSmsCard with
 * the stored repository, or skips the group. The boxed invoke unboxes its Integer arguments and
 * delegates to the int overload.
 */
package com.zenladex.care.ui.today;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.zenladex.care.data.CareRepository;
import com.zenladex.care.data.SmsLogEntity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class FailedSmsItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final CareRepository repo;

    public FailedSmsItemContent(List<?> items, CareRepository repo) {
        this.items = items;
        this.repo = repo;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        // Only when the caller left bits 1–2 zero is the composer asked about scope, giving 4 if
        // changed or 2 if same; bits 4–5 get 32 or 16 for index the same way.
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // scope·index 가 그대로면 건너뛴다
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Throws if the element is not an SmsLogEntity.
            SmsLogEntity entity = (SmsLogEntity) items.get(index);
            composer.startReplaceGroup(439417647);
            ComposerKt.sourceInformation(composer, "CN(it)*128@5705L23:TodayScreen.kt#cuq5fc");
            SmsTodaySectionKt.FailedSmsCard(entity, repo, composer,
                    SmsLogEntity.$stable | CareRepository.$stable << 3);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // Reached on skip; the row composed earlier stays as it was.
        composer.skipToGroupEnd();
    }
}
