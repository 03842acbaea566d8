/*
 * Draws one lazy-list item: casts items[index] to Task and renders it with TaskRow, the stored
 * repository and onOpen, with both boolean flags false, unless the composer's change tracking lets
 * the row be skipped. The boxed invoke unboxes its Integer arguments and hands off to the int
 * overload.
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

public final class TodayTaskItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final CareRepository repo;
    private final Function1<CustomerEntity, Unit> onOpen;

    public TodayTaskItemContent(List<?> items, CareRepository repo, Function1<CustomerEntity, Unit> onOpen) {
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
        // A nonzero caller value in bits 1–2 is taken as is; otherwise composer.changed(scope)
        // records 4 for different or 2 for same.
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
            Task task = (Task) items.get(index);
            // The constant key opens a replace group that endReplaceGroup closes right after the
            // row; both calls must stay paired.
            composer.startReplaceGroup(-1584703393);
            ComposerKt.sourceInformation(composer, "CN(it)*143@6433L25:TodayScreen.kt#cuq5fc");
            // No state bits beyond the two stable flags are added; the trailing 24 sets bits 3 and
            // 4, where MissedTaskItemContent and UpcomingTaskItemContent pass 16 and 8.
            TodayScreenKt.TaskRow(task, repo, onOpen, false, false, composer,
                    Task.$stable | CareRepository.$stable << 3, 24);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
