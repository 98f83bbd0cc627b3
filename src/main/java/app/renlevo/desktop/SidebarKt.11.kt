package app.renlevo.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex
import app.renlevo.desktop.librarydoctor.LibraryDoctorViewModel
import app.renlevo.desktop.scenes.MenuItem
import app.renlevo.desktop.scenes.contextMenuArea

private fun renderSectionItem(
    itemsProvider: (SidebarItem?) -> List<MenuItem>,
    colors: ThemeColors,
    title: String,
    onSelect: (String) -> Unit,
    filter: FilterType,
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
) {
    sourceInformation(composer, "C699@35093L7510:Sidebar.kt#rnhpop")
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                -888382941,
                changed,
                -1,
                "app.renlevo.desktop.Sidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Sidebar.kt:699)"
            )
        }
        val itemContent = rememberComposableLambda(
            1260453930,
            true,
            { self: Composer, selfChanged: Int ->
                sectionContent(colors, title, onSelect, filter, self, selfChanged)
            },
            composer,
            54
        ) as (Composer, Int) -> Unit
        // Section-level menu items are fetched with a null item, separate from the per-row items.
        val itemResolved: List<MenuItem> = itemsProvider(null)

        // A section whose items are all dividers gets no context menu
        if (itemResolved.all { it is MenuItem.Divider }) {
            // The two branches use distinct group keys. A switch between a plain row and a
            // menu-wrapped row replaces this subtree instead of reusing its slots.
            composer.startReplaceGroup(-219816841)
            sourceInformation(composer, "812@43022L8")

            itemContent.invoke(composer, 6)

            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-219737946)
            sourceInformation(composer, "814@43134L9,814@43145L12,814@43100L57")

            sourceInformationMarkerStart(composer, 962745068, "CC(remember):Sidebar.kt#9igjgp")
            // The menu lambda is rebuilt only when a different list instance is returned. The same
            // instance keeps the cached lambda and its captured list.
            val invalid = composer.changedInstance(itemResolved)
            val cached = composer.rememberedValue()
            val contextMenuItems = if (invalid || cached === Composer.Companion.Empty) {
                val created = { sectionMenuItems(itemResolved) }
                composer.updateRememberedValue(created)
                created
            } else {
                cached as () -> List<MenuItem>
            }
            sourceInformationMarkerEnd(composer)

            contextMenuArea(
                contextMenuItems,
                false,
                rememberComposableLambda(
                    -1508504423,
                    true,
                    { self: Composer, selfChanged: Int ->
                        invokeSectionContent(itemContent, self, selfChanged)
                    },
                    composer,
                    54
                ) as (Composer, Int) -> Unit,
                composer,
                384,
                2,
            )

            composer.endReplaceGroup()
        }
        // Paired with the trace start above, so a trace opened for this group is always closed
        // before leaving it.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Nothing changed, so the output from the previous composition of this group is kept.
        composer.skipToGroupEnd()
    }
}

private fun itemNameAt(list: List<SidebarItem>, index: Int): Any {
    // Throws if index is outside the list.
    return list[index].name
}

private fun notifySelected(onSelect: (SidebarItem) -> Unit, it: SidebarItem) {
    onSelect(it)
}

private fun applyTransform(
    index: Int,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    layerScope: GraphicsLayerScope,
) {
    if (getInteger(selectedDragIndex) == index) {
        // This state is read inside the layer block, so drag offset updates move the layer without
        // rebuilding the row. Rows other than the dragged one are never shifted.
        layerScope.translationY = getFloat(dragOffset)
    }
}

private fun recordHeight(
    index: Int,
    itemHeights: MutableState<Int>,
    it: IntSize,
) {
    // Only the first row is measured; its height is used for all rows
    if (index == 0) {
        setInt(itemHeights, it.height)
    }
}

private fun dragHandleModifier(
    index: Int,
    items: List<SidebarItem>,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    onReorder: (Int, Int) -> Unit,
    itemHeights: MutableState<Int>,
    mod: Modifier,
): Modifier {
    // The handler restarts whenever this row's index or the list size changes, so a running drag
    // never keeps a stale position.
    return mod.pointerInput(index, items.size, ReorderDragHandler(index, selectedDragIndex, dragOffset, items, onReorder, itemHeights))
}

private fun renderSidebarItem(
    item: SidebarItem,
    selected: SidebarItem,
    selectedKey: Boolean,
    playlistExpanded: Boolean,
    applyReorderSemantics: Boolean,
    onSelect: (SidebarItem) -> Unit,
    index: Int,
    section: SidebarSection,
    onReorder: ((Int, Int) -> Unit)?,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    itemHeights: MutableState<Int>,
    items: List<SidebarItem>,
    composer: Composer,
    changed: Int,
) {
    sourceInformation(composer, "C826@43795L25,829@44012L135,832@44199L43,821@43451L3482:Sidebar.kt#rnhpop")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                588029176,
                changed,
                -1,
                "app.renlevo.desktop.Sidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Sidebar.kt:821)"
            )
        }
        // An open playlist view does not mark the playlists entry as selected
        val isSelected = item == selected && !selectedKey && (item != SidebarItem.PLAYLISTS || !playlistExpanded)

        sourceInformationMarkerStart(composer, -1839632943, "CC(remember):Sidebar.kt#9igjgp")
        // The click handler is rebuilt only when onSelect or the item's ordinal changes.
        val clickInvalid = composer.changed(onSelect) or composer.changed(item.ordinal)
        val cachedClick = composer.rememberedValue()
        val onClick = if (clickInvalid || cachedClick === Composer.Companion.Empty) {
            val created = {
                notifySelected(onSelect, item)
            }

            composer.updateRememberedValue(created)
            created
        } else {
            cachedClick as () -> Unit
        }
        sourceInformationMarkerEnd(composer)
        // The dragged row is drawn above its neighbours while it is translated over them.
        val stacked = Modifier.zIndex(if (getInteger(selectedDragIndex) == index) 1f else 0f)
        sourceInformationMarkerStart(composer, -1839625889, "CC(remember):Sidebar.kt#9igjgp")
        // This is keyed only on index. The drag state holders are read when the block runs, so a
        // change in their values needs no new block.
        val layerInvalid = composer.changed(index)
        val cachedLayer = composer.rememberedValue()
        val layerBlock = if (layerInvalid || cachedLayer === Composer.Companion.Empty) {
            val created = { layerScope: GraphicsLayerScope ->
                applyTransform(
                    index,
                    selectedDragIndex,
                    dragOffset,
                    layerScope,
                )
            }

            composer.updateRememberedValue(created)
            created
        } else {
            cachedLayer as (GraphicsLayerScope) -> Unit
        }
        sourceInformationMarkerEnd(composer)
        // The transform is applied after the z-order, so the lifted row is both above its
        // neighbours and offset.
        val layered = stacked.graphicsLayer(layerBlock)
        sourceInformationMarkerStart(composer, -1839619997, "CC(remember):Sidebar.kt#9igjgp")
        // Keyed on index because only the row at index 0 writes the shared height.
        val sizeInvalid = composer.changed(index)
        val cachedSize = composer.rememberedValue()
        val onSize = if (sizeInvalid || cachedSize === Composer.Companion.Empty) {
            val created = { next: IntSize ->
                recordHeight(index, itemHeights, next)
            }

            composer.updateRememberedValue(created)
            created
        } else {
            cachedSize as (IntSize) -> Unit
        }
        sourceInformationMarkerEnd(composer)
        // Every row reports its size, but the callback ignores all rows except the first.
        val sized = layered.onSizeChanged(onSize)
        // Only library rows can be dragged to reorder
        val panelModifier: ((Modifier) -> Modifier)? = if (section == SidebarSection.LIBRARY) {
            composer.startReplaceGroup(-1193228789)
            sourceInformation(composer, "")
            // With no reorder callback the panel gets no drag modifier at all.
            val dragModifier = if (onReorder == null) {
                // Each branch opens its own empty or filled group, so a change in whether
                // onReorder is null replaces the group.
                composer.startReplaceGroup(-1193185638)
                composer.endReplaceGroup()
                null
            } else {
                composer.startReplaceGroup(-1193185637)
                sourceInformation(composer, "*838@44649L2099")
                sourceInformationMarkerStart(composer, 783460431, "CC(remember):Sidebar.kt#9igjgp")
                // Rebuilt when the index, the items list instance or the reorder callback changes.
                // Each change gives a handler with fresh captured values.
                val dragInvalid = composer.changed(index) or composer.changedInstance(items) or composer.changed(onReorder)
                val cachedDrag = composer.rememberedValue()
                val remembered = if (dragInvalid || cachedDrag === Composer.Companion.Empty) {
                    val created = { mod: Modifier ->
                        dragHandleModifier(
                            index,
                            items,
                            selectedDragIndex,
                            dragOffset,
                            onReorder,
                            itemHeights,
                            mod,
                        )
                    }

                    composer.updateRememberedValue(created)
                    created
                } else {
                    cachedDrag as (Modifier) -> Modifier
                }
                sourceInformationMarkerEnd(composer)
                composer.endReplaceGroup()
                remembered
            }
            composer.endReplaceGroup()
            dragModifier
        } else {
            composer.startReplaceGroup(-1191038050)
            composer.endReplaceGroup()
            null
        }
        // panelModifier is null for non-library sections and when reordering is off. A non-null
        // value adds drag handling on top of the sized modifier.
        SidebarPanel(
            item,
            isSelected,
            applyReorderSemantics,
            onClick,
            sized,
            panelModifier,
            composer,
            0,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Unchanged input keeps the previously composed row.
        composer.skipToGroupEnd()
    }
}

private fun groupMenuItems(
    menuItems: List<MenuItem>,
): List<MenuItem> {
    // Returns the list as built at composition time. The menu shows those items even if the source
    // changes before it opens.
    return menuItems
}

private fun invokeGroupContent(
    content: (Composer, Int) -> Unit,
    composer: Composer,
    changed: Int,
) {
    sourceInformation(composer, "C878@47228L5:Sidebar.kt#rnhpop")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1697512924,
                changed,
                -1,
                "app.renlevo.desktop.Sidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Sidebar.kt:878)"
            )
        }
        content.invoke(composer, 6)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Skips the content when the change bits show nothing to redo.
        composer.skipToGroupEnd()
    }
}

private fun renderGroup(
    items: List<SidebarItem>,
    itemActions: (SidebarItem) -> List<MenuItem>,
    selected: SidebarItem,
    selectedKey: Boolean,
    playlistExpanded: Boolean,
    applyReorderSemantics: Boolean,
    onSelect: (SidebarItem) -> Unit,
    section: SidebarSection,
    onReorder: ((Int, Int) -> Unit)?,
    selectedDragIndex: MutableState<Int?>,
    dragOffset: MutableState<Float>,
    itemHeights: MutableState<Int>,
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
) {
    var actualChanged = changed
    sourceInformation(composer, "C820@43421L3538:Sidebar.kt#rnhpop")
    // When the caller gives no change state for index (both of these bits clear), it is compared
    // here: 32 marks it changed, 16 marks it the same.
    if ((changed and 0x30) == 0) {
        actualChanged = actualChanged or if (composer.changed(index)) 32 else 16
    }
    // The body is skipped only when the checked change bits show index unchanged and nothing
    // forces a run; otherwise the row is rebuilt.
    if (composer.shouldExecute((actualChanged and 0x91) != 144, actualChanged and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                243162970,
                actualChanged,
                -1,
                "app.renlevo.desktop.Sidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Sidebar.kt:819)"
            )
        }
        // index must lie within items; an out-of-range index throws here.
        val item = items[index]
        val itemContent = rememberComposableLambda(
            588029176,
            true,
            { self: Composer, selfChanged: Int ->
                renderSidebarItem(
                    item,
                    selected,
                    selectedKey,
                    playlistExpanded,
                    applyReorderSemantics,
                    onSelect,
                    index,
                    section,
                    onReorder,
                    selectedDragIndex,
                    dragOffset,
                    itemHeights,
                    items,
                    self,
                    selfChanged,
                )
            },
            composer,
            54
        ) as (Composer, Int) -> Unit
        val itemMenuItems = itemActions(item)
        // A row whose items are all dividers gets no context menu
        if (itemMenuItems.all { it is MenuItem.Divider }) {
            // As in the section case, distinct keys keep the plain and menu-wrapped forms of a row
            // from sharing slots.
            composer.startReplaceGroup(-1538031477)
            sourceInformation(composer, "876@47114L5")

            itemContent.invoke(composer, 6)

            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1537963494)
            sourceInformation(composer, "878@47215L9,878@47226L9,878@47181L54")

            sourceInformationMarkerStart(composer, 1751505539, "CC(remember):Sidebar.kt#9igjgp")
            // Same rule as the section menu: a new list instance rebuilds the lambda, an equal but
            // distinct list does too.
            val invalid = composer.changedInstance(itemMenuItems)
            val cached = composer.rememberedValue()
            val contextMenuItems = if (invalid || cached === Composer.Companion.Empty) {
                val created = { groupMenuItems(itemMenuItems) }
                composer.updateRememberedValue(created)
                created
            } else {
                cached as () -> List<MenuItem>
            }
            sourceInformationMarkerEnd(composer)

            contextMenuArea(
                contextMenuItems,
                false,
                rememberComposableLambda(
                    -1697512924,
                    true,
                    { self: Composer, selfChanged: Int ->
                        invokeGroupContent(itemContent, self, selfChanged)
                    },
                    composer,
                    54
                ) as (Composer, Int) -> Unit,
                composer,
                384,
                2,
            )

            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Unchanged index and inputs keep the previous row, its menu and its drag state wiring.
        composer.skipToGroupEnd()
    }
}

private fun hideFromSidebar(
    it: LibraryDoctorViewModel,
) {
    // The flag is stored before the run is finished. The sidebar visibility setting is read under
    // this exact key string.
    it.configStore.setBoolean(
        "renlevo.libraryDoctor.showInSidebar",
        false,
    )
    it.close()
}

private fun invoke(
    action: () -> Unit,
) {
    action.invoke()
}

private fun copyItems(
    menuItems: List<MenuItem>,
): List<MenuItem> {
    // Returns the same list unchanged.
    return menuItems
}

private fun invokeAction(
    onClick: (() -> Unit)?,
) {
    // A null action makes the click a no-op.
    onClick?.invoke()
}

private fun renderLibraryDoctorRow(
    checked: Boolean,
    enabled: Boolean,
    count: Int,
    onLibraryDoctorClick: (() -> Unit)?,
    composer: Composer,
    changed: Int,
) {
    sourceInformation(composer, "C903@48829L33,899@48589L308:Sidebar.kt#rnhpop")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1806964835,
                changed,
                -1,
                "app.renlevo.desktop.Sidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Sidebar.kt:899)"
            )
        }
        sourceInformationMarkerStart(composer, -1326410050, "CC(remember):Sidebar.kt#9igjgp")
        // The handler wraps a nullable action. The row always receives a non-null click, which
        // does nothing while onLibraryDoctorClick is null.
        val invalid = composer.changed(onLibraryDoctorClick)
        val cached = composer.rememberedValue()
        val onClick = if (invalid || cached === Composer.Companion.Empty) {
            val created = {
                invokeAction(onLibraryDoctorClick)
            }

            composer.updateRememberedValue(created)
            created
        } else {
            cached as () -> Unit
        }
        sourceInformationMarkerEnd(composer)
        libraryDoctorSidebarRow(
            checked,
            enabled,
            count,
            onClick,
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Unchanged input keeps the previous row.
        composer.skipToGroupEnd()
    }
}
