/*
 * Draws one lazy-list item: casts items[index] to Task and renders it with TaskRow, the stored
 * repository and onOpen, passing false then true as the two flags; if the change bits and composer
 * allow a skip, it jumps to the group end instead. The boxed invoke unboxes and delegates.
 */
package com.zenladex.care.ui.today;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.zenladex.care.data.CareRepository;
import com.zenladex.care.data.CustomerEntity;
import com.zenladex.care.data.Task;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class UpcomingTaskItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final CareRepository repo;
    private final Function1<CustomerEntity, Unit> onOpen;

    public UpcomingTaskItemContent(List<?> items, CareRepository repo, Function1<CustomerEntity, Unit> onOpen) {
        this.items = items;
        this.repo = repo;
        this.onOpen = onOpen;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty;
        if ((changed & 6) == 0) {
            dirty = (composer.changed(scope) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Index state goes in bits 4–5, three above scope's: 32 when the composer reports a
        // change, 16 when the same, unless the caller already set those bits.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // scope·index 가 그대로면 건너뛴다
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Fails with a cast error if the element is not a Task.
            Task task = (Task) items.get(index);
            composer.startReplaceGroup(1727271053);
            ComposerKt.sourceInformation(composer, "CN(it)*147@6638L42:TodayScreen.kt#cuq5fc");
            // 0x6000 sets bits 13 and 14, the state slot of the fifth argument, the literal true;
            // the trailing 8 sets only bit 3.
            TodayScreenKt.TaskRow(task, repo, onOpen, false, true, composer,
                    Task.$stable | 0x6000 | CareRepository.$stable << 3, 8);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
