/*
 * Draws a list row in Compose: a clickable layer with rounded start corners sits behind a Row that
 * holds an optional thumbnail (with an optional corner badge) and a content column that draws a
 * separator line under itself. The title/detail overload styles its two slots and passes them as
 * the content column of the general overload. Both layers share one outer Box whose height is
 * IntrinsicSize.Min, so the click layer takes exactly the height the Row measures.
 */
package de.norlevo.baseui.compose.framework.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.norlevo.baseui.R
import de.norlevo.baseui.compose.theme.OctoAppTheme
import de.norlevo.baseui.compose.theme.OctoAppThemeForPreview

/**
 * Title uses base typography in darkText and detail uses labelSmall in lightText, with a margin01
 * spacer between them. They stack inside the ColumnScope content of the general overload.
 */
@Composable
fun OctoListItem(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    title: @Composable () -> Unit,
    detail: @Composable () -> Unit,
    thumbnail: (@Composable () -> Unit)? = null,
    thumbnailBadge: (@Composable () -> Unit)? = null,
) = OctoListItem(
    modifier = modifier,
    onClick = onClick,
    onLongClick = onLongClick,
    thumbnail = thumbnail,
    thumbnailBadge = thumbnailBadge,
) {
    // The text style is overridden only inside this lambda, so a Text in title picks it up unless
    // that Text sets its own style or color.
    CompositionLocalProvider(LocalTextStyle provides OctoAppTheme.typography.base.copy(color = OctoAppTheme.colors.darkText)) {
        title()
    }

    Spacer(Modifier.height(OctoAppTheme.dimens.margin01))

    CompositionLocalProvider(LocalTextStyle provides OctoAppTheme.typography.labelSmall.copy(color = OctoAppTheme.colors.lightText)) {
        detail()
    }
}

@Composable
fun OctoListItem(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    thumbnail: (@Composable () -> Unit)? = null,
    thumbnailBadge: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // IntrinsicSize.Min sizes the Box to its children's minimum intrinsic height. Without it, the
    // fillMaxSize click layer could grow to the maximum constraints instead of matching the Row.
    Box(modifier = modifier.height(IntrinsicSize.Min)) {
        // Declared first, so it sits underneath the Row and takes every click that reaches the
        // item. Because clip comes before combinedClickable, the ripple follows the shape, which
        // is rounded only at its start corners. A null onLongClick leaves long presses without a
        // handler.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = OctoAppTheme.dimens.margin12)
                .padding(horizontal = 0.dp, vertical = OctoAppTheme.dimens.margin1)
                .clip(
                    RoundedCornerShape(
                        topStart = OctoAppTheme.dimens.cornerRadius,
                        bottomStart = OctoAppTheme.dimens.cornerRadius
                    )
                )
                .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        )

        // spacedBy puts margin12 between the thumbnail and the content column. The Row's own
        // padding is margin2 horizontally and margin01 vertically.
        Row(
            modifier = Modifier
                .height(IntrinsicSize.Min)
                .padding(horizontal = OctoAppTheme.dimens.margin2, vertical = OctoAppTheme.dimens.margin01),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin12),
        ) {
            // When thumbnail is null, thumbnailBadge is ignored even if it is given.
            if (thumbnail != null) {
                Box(
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = OctoAppTheme.dimens.margin1)
                        .height(IntrinsicSize.Min)
                ) {
                    Box(
                        modifier = Modifier
                            .clip(MaterialTheme.shapes.large)
                            .background(OctoAppTheme.colors.inputBackground),
                    ) {
                        thumbnail()
                    }
                    if (thumbnailBadge != null) {
                        // BottomEnd plus a 4dp offset on both axes makes the badge hang over the
                        // thumbnail's corner. The 1dp padding inside the half-transparent circle
                        // shows as a thin ring around the badge content.
                        Box(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .offset(x = 4.dp, y = 4.dp)
                                .clip(CircleShape)
                                .background(
                                    color = OctoAppTheme.colors.lightText.copy(alpha = 0.5f),
                                )
                                .padding(1.dp)
                        ) {
                            // Icon tints from LocalContentColor, so a badge icon is drawn in
                            // normalText.
                            CompositionLocalProvider(LocalContentColor provides OctoAppTheme.colors.normalText) {
                                thumbnailBadge()
                            }
                        }
                    }
                }
            }
            // Theme values are read here during composition and captured as keys of the remembered
            // draw lambda, so the lambda is rebuilt only when one of them changes.
            val separatorColor = OctoAppTheme.colors.lightText.copy(alpha = 0.3f)
            val paddingHorizontal = OctoAppTheme.dimens.margin2
            val paddingVertical = OctoAppTheme.dimens.margin01
            // Separator line below the content, extended into the row's padding
            val drawSeparator: DrawScope.() -> Unit = remember(separatorColor, paddingVertical, paddingHorizontal) {
                {
                    val strokeWidth = 1.dp.toPx()
                    // size is the Column's full size, padding included, because drawBehind comes
                    // before padding. Adding paddingVertical moves the line into the Row's bottom
                    // padding. For example, with height 60px, stroke 3px and margin01 8px, y is 65
                    // and the line covers 65 to 68, ending at the Row's bottom edge.
                    val y = size.height - strokeWidth + paddingVertical.toPx()
                    // The line starts at the Column's left edge, so it never runs under the
                    // thumbnail. Its width adds paddingHorizontal so it reaches the Row's end
                    // edge.
                    drawRect(
                        color = separatorColor,
                        topLeft = Offset(0f, y),
                        size = Size(
                            width = size.width + paddingHorizontal.toPx(),
                            height = strokeWidth,
                        )
                    )
                }
            }
            // weight(1f) gives the Column all width left after the thumbnail. fillMaxHeight lets
            // it span the Row's intrinsic height, so the separator lines up with the Row's bottom
            // even when the thumbnail is the taller child.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .drawBehind(drawSeparator)
                    .padding(vertical = OctoAppTheme.dimens.margin12)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    }
}

@Preview
@Composable
private fun PreviewNoThumbnail() {
    // The preview theme provides the OctoAppTheme values that both overloads read.
    OctoAppThemeForPreview {
        OctoListItem(
            onClick = { },
            title = { Text(text = "Sample File") },
            detail = { Text(text = "12 hours ago / 31,41mm / 0.4mm") },
        )
    }
}

@Preview
@Composable
private fun PreviewThumbnail() {
    OctoAppThemeForPreview {
        Column(verticalArrangement = Arrangement.spacedBy(OctoAppTheme.dimens.margin1)) {
            OctoListItem(
                onClick = { },
                title = { Text(text = "Sample File") },
                detail = { Text(text = "2 hours ago / 31,41mm / 0.4mm") },
                thumbnail = {
                    Icon(
                        modifier = Modifier
                            .padding(all = OctoAppTheme.dimens.margin1)
                            .size(100.dp),
                        painter = painterResource(id = R.drawable.baseline_dashboard_24),
                        contentDescription = null,
                    )
                }
            )

            // Same item as above, plus a 10dp badge, to show the badge overhanging the thumbnail
            // corner.
            OctoListItem(
                onClick = { },
                title = { Text(text = "Sample File") },
                detail = { Text(text = "4 hours ago / 31,41mm / 0.4mm") },
                thumbnail = {
                    Icon(
                        modifier = Modifier
                            .padding(all = OctoAppTheme.dimens.margin1)
                            .size(100.dp),
                        painter = painterResource(id = R.drawable.baseline_dashboard_24),
                        contentDescription = null,
                    )
                },
                thumbnailBadge = {
                    Icon(
                        modifier = Modifier.size(10.dp),
                        painter = painterResource(id = R.drawable.ic_baseline_edit_note_24),
                        contentDescription = null,
                    )
                }
            )
        }
    }
}
