/*
 * Draws one lazy-list item by casting items[index] to Task and rendering it with TaskRow, passing
 * the repository, the onOpen callback and the flags true and false; when the change bits allow, it
 * skips instead. The boxed invoke only unboxes and delegates.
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

public final class MissedTaskItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<?> items;
    private final CareRepository repo;
    private final Function1<CustomerEntity, Unit> onOpen;

    public MissedTaskItemContent(List<?> items, CareRepository repo, Function1<CustomerEntity, Unit> onOpen) {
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
        // A skip needs dirty & 0x93 == 146, meaning bits 1, 4 and 7 set and bit 0 clear; bit 7
        // comes only from changed, so with changed = 0 and nothing changed dirty is 2 | 16 = 18,
        // 18 & 0x93 = 18, and the row still runs.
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
            composer.startReplaceGroup(714842130);
            ComposerKt.sourceInformation(composer, "CN(it)*134@6040L40:TodayScreen.kt#cuq5fc");
            // 0xc00 sets bits 10 and 11, the state slot of the fourth argument, the literal true;
            // the trailing 16 sets bit 4 alone.
            TodayScreenKt.TaskRow(task, repo, onOpen, true, false, composer,
                    Task.$stable | 0xc00 | CareRepository.$stable << 3, 16);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
