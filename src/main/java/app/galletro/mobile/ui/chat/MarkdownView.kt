/*
 * Renders a chat message written in Markdown as Compose UI, with inline images and videos.
 * MarkdownMessage parses the text once per distinct string into blocks and hands each block to a
 * matching composable: InlineText for paragraphs and bullet items, CodeBlock, TableBlock and
 * MediaBlock. InlineText parses its own string into styled spans. MediaBlock keeps per-path state
 * for image loading and tap actions, and drives the MediaLoader from a coroutine scope tied to the
 * composition.
 */
package app.galletro.mobile.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galletro.mobile.core.media.MediaLoader
import kotlinx.coroutines.launch

/** Renderer نصّ Markdown الغنيّ + عرض الميديا المضمَّنة. */
@Composable
fun MarkdownMessage(
    text: String,
    media: MediaLoader,
    modifier: Modifier = Modifier,
) {
    // Parsing is keyed on the text, so recompositions with the same string reuse the block list; a
    // new string re-parses.
    val blocks = remember(text) { parseMarkdown(text) }
    // Blocks are drawn in parse order with 8dp gaps. Headings map levels 1, 2 and 3 to 20, 18 and
    // 16sp, and any other level falls back to 15sp.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { block ->
            when (block) {
                is MdBlock.Paragraph -> InlineText(block.text)
                is MdBlock.Heading -> Text(
                    block.text, color = MaterialTheme.colorScheme.onSurface,
                    fontSize = when (block.level) { 1 -> 20.sp; 2 -> 18.sp; 3 -> 16.sp; else -> 15.sp },
                    fontWeight = FontWeight.SemiBold,
                )
                is MdBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    block.items.forEach { item ->
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Text("• ", color = MaterialTheme.colorScheme.primary)
                            // The weight makes the item take the width left over after the bullet,
                            // so wrapped lines stay indented past the "• " instead of running
                            // under it.
                            InlineText(item, modifier = Modifier.weight(1f))
                        }
                    }
                }
                is MdBlock.Code -> CodeBlock(block)
                is MdBlock.Table -> TableBlock(block)
                is MdBlock.Media -> MediaBlock(block, media)
            }
        }
    }
}

/** فقرة بتنسيقات مضمَّنة: كود، عريض، مائل. */
@Composable
private fun InlineText(text: String, modifier: Modifier = Modifier) {
    // Span parsing is cached per text, but the annotated string below is rebuilt on every
    // recomposition and reads the current theme's surfaceVariant for code backgrounds.
    val spans = remember(text) { parseInline(text) }
    val annotated = buildAnnotatedString {
        spans.forEach { span ->
            when {
                // The when takes the first matching flag, so code wins over bold and bold wins
                // over italic. A span marked both bold and italic renders bold only.
                span.code -> withStyle(
                    SpanStyle(
                        fontFamily = FontFamily.Monospace, fontSize = 13.sp,
                        background = MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) { append(span.text) }
                span.bold -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(span.text) }
                span.italic -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(span.text) }
                else -> append(span.text)
            }
        }
    }
    // The line height is fixed at 24sp over whatever text style is in scope, so paragraphs and
    // bullet items share the same spacing.
    Text(annotated, modifier = modifier, style = LocalTextStyle.current.copy(lineHeight = 24.sp))
}

/**
 * Shows one media block as a rounded tappable box. Images load as soon as the block appears. A tap
 * on either kind calls openOrShare, which reports progress back into downloadPct and its success
 * into mediaErr.
 */
@Composable
private fun MediaBlock(block: MdBlock.Media, media: MediaLoader) {
    val path = block.path
    // Every state holder is keyed on the path, so a block that gets a different path starts over
    // with no bitmap, no failure and no download in progress.
    var bitmap by remember(path) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(path) { mutableStateOf(false) }
    // حالة الإجراء عند النقر: تنزيل الفيديو أو مشاركة الصورة.
    var downloading by remember(path) { mutableStateOf(false) }
    var downloadPct by remember(path) { mutableStateOf(0) }
    var mediaErr   by remember(path) { mutableStateOf<String?>(null) }
    // Coroutines launched from this scope are cancelled when the block leaves composition, which
    // ends any openOrShare call that is still running.
    val scope = rememberCoroutineScope()

    // نحمّل الصور فقط عند العرض المبدئي (الفيديو يُنزَّل عند النقر).
    if (!block.isVideo) {
        // The effect restarts whenever the path changes. A null result from media.image is treated
        // as a failure, and the placeholder is then replaced by the error tile.
        LaunchedEffect(path) {
            val img = media.image(block.path)
            if (img != null) bitmap = img else failed = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .clickable(enabled = !downloading) {
                // State is reset before the coroutine starts. Because the clickable is disabled
                // while downloading is true, a second tap cannot launch a parallel call.
                downloading = true; mediaErr = null; downloadPct = 0
                scope.launch {
                    val ok = media.openOrShare(
                        path = block.path,
                        isVideo = block.isVideo,
                        title = block.alt,
                        onProgress = { pct -> downloadPct = pct },
                    )
                    downloading = false
                    // Only a false result sets an error. The message depends on the kind: video
                    // download versus image share.
                    if (!ok) mediaErr = if (block.isVideo) "تعذّر تحميل الفيديو" else "تعذّر مشاركة الصورة"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (block.isVideo) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The hourglass replaces the play icon for as long as the openOrShare call is
                // running.
                val emoji = if (downloading) "⏳" else "▶️"
                Text(emoji, fontSize = 34.sp)
                Spacer(Modifier.height(6.dp))
                val label = when {
                    // The percentage appears only once progress is above zero. For example,
                    // onProgress(42) gives "…42٪", while the first state after a tap shows the
                    // label without a number.
                    downloading && downloadPct > 0 -> "ينزّل الفيديو… ${downloadPct}٪"
                    downloading -> "ينزّل الفيديو…"
                    else -> "اضغط لتشغيل الفيديو"
                }
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        } else {
            val bmp = bitmap
            if (bmp != null) {
                Image(
                    bitmap = bmp, contentDescription = block.alt,
                    modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth,
                )
            } else if (failed) {
                Column(
                    modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("🖼️", fontSize = 26.sp)
                    Text("تعذّر تحميل الصورة",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            } else {
                // Until the bitmap arrives or loading fails, a 4:3 box with a spinner holds the
                // space so the layout does not jump as much.
                Box(modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.height(26.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
    // The error line sits below the box and stays until the next tap clears mediaErr.
    mediaErr?.let { err ->
        Text(err, color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
    }
    // The share caption shows only for a loaded image with no error; after a failed share the
    // error line replaces it until the next tap clears mediaErr.
    if (!block.isVideo && bitmap != null && mediaErr == null) {
        // The caption changes while downloading is true, which for images covers the time the
        // share is being prepared.
        val caption = when { downloading -> "يجهّز المشاركة…"; else -> "اضغط الصورة لمشاركتها" }
        Text(caption, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    }
}

@Composable
private fun CodeBlock(block: MdBlock.Code) {
    // الكود يُعرض دائماً LTR بغضّ النظر عن اتجاه الواجهة.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Ltr,
    ) {
        // Code blocks use the theme background colour rather than surfaceVariant, which sets them
        // apart from inline code spans.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The language label is drawn only when it has a non-blank value; otherwise the code
            // starts at the top.
            if (block.language.isNotBlank()) {
                Text(
                    block.language, color = MaterialTheme.colorScheme.primary, fontSize = 10.sp,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }
            // Horizontal scroll gives the text unbounded width, so long lines scroll sideways
            // instead of wrapping.
            Text(
                block.code,
                fontFamily = FontFamily.Monospace, fontSize = 13.sp, lineHeight = 19.sp,
                textAlign = TextAlign.Start,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            )
        }
    }
}

@Composable
private fun TableBlock(block: MdBlock.Table) {
    // The scroll modifier comes before the padding, so the padding scrolls along with the content.
    // Every column is a fixed 130dp, so a four-column table is 520dp of cells plus padding,
    // scrolled inside the bubble.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.background)
            .horizontalScroll(rememberScrollState())
            .padding(8.dp),
    ) {
        Row {
            block.header.forEach {
                Text(it, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp, modifier = Modifier.width(130.dp).padding(4.dp))
            }
        }
        block.rows.forEach { row ->
            Row {
                // Cells are laid out by position with no check against the header count. A row
                // with more cells than the header runs past the header row, and a row with fewer
                // simply ends early.
                row.forEach { cell ->
                    Text(cell, fontSize = 13.sp, modifier = Modifier.width(130.dp).padding(4.dp))
                }
            }
        }
    }
}
