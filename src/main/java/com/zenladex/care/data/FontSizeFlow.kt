package com.zenladex.care.data

import com.zenladex.care.ui.theme.FontSize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** 글씨 크기. 미설정/미지 값은 NORMAL. 설정 목록에서 글씨 크기만 뽑는다. */
class FontSizeFlow(
    private val source: Flow<List<SettingEntity>>,
) : Flow<FontSize> {
    /**
     * Emits once per settings list, so unrelated setting changes repeat the same size.
     */
    override suspend fun collect(collector: FlowCollector<FontSize>) {
        source.collect(
            FontSizeCollector(
                downstream = collector,
            ),
        )
    }
}
