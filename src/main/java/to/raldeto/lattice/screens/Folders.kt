package to.raldeto.lattice.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.FolderColor
import to.raldeto.lattice.app.Route
import to.raldeto.lattice.app.TestCatalog
import to.raldeto.lattice.app.TestFolder
import to.raldeto.lattice.app.TestLayout
import to.raldeto.lattice.app.availableTestIds
import to.raldeto.lattice.app.folderMeta
import to.raldeto.lattice.app.testLayout
import to.raldeto.lattice.app.tileName
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UButton
import to.raldeto.lattice.design.UCaption
import to.raldeto.lattice.design.UCard
import to.raldeto.lattice.design.UChip
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.UModeTile
import to.raldeto.lattice.design.UNote
import to.raldeto.lattice.design.UTag

/** The ink a folder colour is drawn in. */
internal val FolderColor.ink: Color
    get() = when (this) {
        FolderColor.ORANGE -> U.accent
        FolderColor.CYAN -> U.cyan
        FolderColor.GREEN -> U.ok
        FolderColor.AMBER -> U.warn
        FolderColor.RED -> U.err
        FolderColor.GREY -> U.ink2
    }

/** Own folders take their colour; auto folders the neutral tint. */
internal val TestLayout.Folder.tint: FolderTint
    get() = when (val k = kind) {
        is TestLayout.Kind.Mine -> FolderTint(k.color.ink)
        else -> FolderTint.auto()
    }

/** Tiles two to a row; a tile opens its test's intro, remembering [from] for Back. */
@Composable
fun TestTileGrid(model: AppModel, ids: List<String>, from: String, padding: Dp) {
    Column(Modifier.padding(bottom = padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (row in ids.chunked(2)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (id in row) TestTile(model, id, from, Modifier.weight(1f))
                if (row.size < 2) Spacer(Modifier.weight(1f))
            }
        }
    }
}

@Composable
private fun TestTile(model: AppModel, id: String, from: String, modifier: Modifier) {
    val info = TestCatalog.byId(id) ?: return
    val shape = RoundedCornerShape(U.radiusLg)
    Column(
        modifier
            .clip(shape)
            .background(U.bg2)
            .border(1.dp, U.line2, shape)
            .clickable { model.open(id, from) }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            UModeTile(id)
            Spacer(Modifier.weight(1f))
            StarToggle(model.folders.organization.isFavorite(id)) { model.toggleFavorite(id) }
        }
        Text(info.tileName, style = U.sans(15, FontWeight.SemiBold))
        UCaption(model.statusLine(id), size = 11)
        info.tag?.let { UTag(it, false) }
    }
}

/** Filled star when starred; the spoken label names what a tap does. */
@Composable
internal fun StarToggle(on: Boolean, onToggle: () -> Unit) {
    GlyphIcon(
        if (on) Glyph.StarFill else Glyph.Star,
        if (on) U.accent else U.ink3,
        Modifier
            .semantics { contentDescription = if (on) L.Folders.unfavorite else L.Folders.favorite }
            .clickable(onClick = onToggle)
            .padding(6.dp)
            .size(20.dp),
    )
}

/** The Folders view of the Tests tab: auto folders, then own folders, then new / restore. */
@Composable
fun TestsSection(model: AppModel) {
    var creating by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (f in model.testLayout.folders) FolderRow(model, f)
        if (creating) {
            NewFolderCard(model) { creating = false }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                UChip(L.Folders.newFolder, false) { creating = true }
                UChip(L.Folders.restore, false) { model.folders.restoreStarting() }
            }
        }
    }
}

@Composable
private fun FolderRow(model: AppModel, f: TestLayout.Folder) {
    val tint = f.tint
    val shape = RoundedCornerShape(U.radiusLg)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(tint.wash)
            .border(1.dp, tint.edge, shape)
            .clickable { model.route = Route.Folder(f.id) }
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FolderMark(f, tint)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(f.name, style = U.sans(16, FontWeight.SemiBold))
            UCaption(model.folderMeta(f), size = 11)
        }
        Text(Copy.testsCount(f.itemIds.size), style = U.mono(11))
    }
}

@Composable
private fun FolderMark(f: TestLayout.Folder, tint: FolderTint) {
    val glyph = when (f.kind) {
        TestLayout.Kind.AutoFavorites -> Glyph.StarFill
        TestLayout.Kind.AutoRecent -> Glyph.Clock
        TestLayout.Kind.AutoNew -> Glyph.Sparkle
        is TestLayout.Kind.Mine -> null
    }
    if (glyph != null) {
        GlyphIcon(glyph, tint.ink, Modifier.size(18.dp))
    } else {
        Box(Modifier.size(18.dp).clip(RoundedCornerShape(U.radiusSm)).background(tint.solid))
    }
}

/** Name (typed or a suggestion) and colour of an own folder. */
@Composable
private fun FolderFields(name: String, onName: (String) -> Unit, color: FolderColor, onColor: (FolderColor) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Eyebrow(L.Folders.name)
        BasicTextField(
            value = name,
            onValueChange = { onName(TestFolder.limitName(it)) },
            singleLine = true,
            textStyle = U.sans(16),
            cursorBrush = SolidColor(U.accent),
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, U.line3, RoundedCornerShape(U.radiusMd))
                .padding(10.dp),
        )
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (s in L.Folders.suggestions) UChip(s, s == name) { onName(s) }
        }
        Eyebrow(L.Folders.color)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (c in FolderColor.entries) UChip(c.label, c == color) { onColor(c) }
        }
    }
}

@Composable
private fun NewFolderCard(model: AppModel, onClose: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var color by remember { mutableStateOf(model.folders.organization.suggestedColor) }
    UCard(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Eyebrow(L.Folders.newFolder)
            FolderFields(name, { name = it }, color, { color = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                UButton(L.Folders.create, enabled = TestFolder.cleanName(name).isNotEmpty()) {
                    val id = model.folders.addFolder(name, color, emptyList())
                    onClose()
                    model.route = Route.Folder(id)
                }
                UButton(L.Common.cancel, primary = false, onClick = onClose)
            }
        }
    }
}

/** One folder's tests; an own folder can be edited, refilled and deleted here. */
@Composable
fun FolderScreen(model: AppModel, folderId: String) {
    val folder = model.testLayout.folders.firstOrNull { it.id == folderId }
    var editing by remember(folderId) { mutableStateOf(false) }

    ScreenColumn {
        if (folder == null) {
            UNote(L.Folders.gone)
            return@ScreenColumn
        }
        Column(
            Modifier.fillMaxWidth().background(folder.tint.headerWash),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            UHeader(folder.name, if (folder.isAuto) L.Folders.auto else L.Folders.mine)
            UCaption(model.folderMeta(folder))
        }
        val own = model.folders.organization.folder(folderId)
        if (own != null && editing) {
            FolderEditCard(model, own) { editing = false }
        } else {
            if (folder.itemIds.isEmpty()) {
                Text(L.Folders.empty, style = U.sans(15, color = U.ink2))
            } else {
                TestTileGrid(model, folder.itemIds, folder.id, 16.dp)
            }
            if (own != null) UChip(L.Folders.edit, false) { editing = true }
        }
    }
}

@Composable
private fun FolderEditCard(model: AppModel, folder: TestFolder, onDone: () -> Unit) {
    var name by remember(folder.id) { mutableStateOf(folder.name) }
    UCard(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FolderFields(
                name, { name = it },
                folder.color, { c -> model.folders.edit { it.update(folder.id, color = c) } },
            )
            UButton(L.Folders.save, enabled = TestFolder.cleanName(name).isNotEmpty()) {
                model.folders.edit { it.update(folder.id, name = name) }
            }

            Eyebrow(L.Folders.addTests)
            for (id in model.availableTestIds) {
                val inFolder = id in folder.itemIds
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { model.folders.edit { it.setMembership(listOf(id), folder.id, !inFolder) } }
                        .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UModeTile(id, size = 24.dp, muted = !inFolder)
                    Text(
                        TestCatalog.byId(id)?.tileName ?: id,
                        style = U.sans(15, color = if (inFolder) U.ink else U.ink3),
                        modifier = Modifier.weight(1f),
                    )
                    GlyphIcon(
                        if (inFolder) Glyph.FolderMinus else Glyph.FolderPlus,
                        if (inFolder) U.accent else U.ink3,
                        Modifier
                            .semantics { contentDescription = if (inFolder) L.Folders.remove else L.Folders.addToFolder }
                            .size(18.dp),
                    )
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                UButton(L.Folders.done, onClick = onDone)
                UButton(L.Folders.delete, primary = false) {
                    model.folders.edit { it.delete(folder.id) }
                    model.goHome()
                }
            }
            UCaption(L.Folders.deleteNote)
        }
    }
}
