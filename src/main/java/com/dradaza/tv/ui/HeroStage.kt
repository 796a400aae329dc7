/*
 * Draws a hero banner for one title, plus two small helpers used elsewhere in the UI. The banner
 * stacks three layers: a blurred, dimmed full-screen copy of the title's image; a sharp crop of
 * the same image inside a band of the given height, faded into the background from the left and
 * bottom; and a text column with name, metadata and overview over the left half. The focus helper
 * hands out requesters per index from a map the caller owns.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dradaza.tv.data.Api

/**
 * Reads the state's current value; when called during composition, the read is tracked like any
 * other state read.
 */
internal fun rowList(rowsState: MutableState<List<Api.Title>?>): List<Api.Title>? = rowsState.value

// Index 0 reuses the caller's requester when one is given; other indices get a cached one.
internal fun frFor(
    first: FocusRequester?,
    map: MutableMap<Int, FocusRequester>,
    idx: Int
): FocusRequester {
    // When idx is 0 but first is null, this falls through and index 0 gets a cached requester like
    // any other.
    if (idx == 0 && first != null) return first
    // getOrPut returns the same requester for repeated calls with one index, but only while the
    // caller keeps the same map across recompositions.
    return map.getOrPut(idx) { FocusRequester() }
}


@Composable
internal fun HeroStage(
    title: Api.Title?,
    height: Dp,
    topPadding: Dp = 0.dp
) {
    // Prefers the backdrop and falls back to the poster; if both are null, or the title is null,
    // no image layers are drawn and only Bg shows.
    val backdrop = title?.backdrop ?: title?.poster

    Box(Modifier.fillMaxSize().background(Bg)) {
        if (backdrop != null) {
            // Unbounded edge treatment lets the 80dp blur spread past the image bounds instead of
            // being clipped at them.
            AsyncImage(
                model = backdrop,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 0.6f }
                    .blur(80.dp, androidx.compose.ui.draw.BlurredEdgeTreatment.Unbounded)
            )
            // A 45% Bg scrim dims the blurred layer further.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Bg.copy(alpha = 0.45f))
            )

            // clipToBounds keeps the cropped image within the band of the given height, not the
            // full screen.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    .clipToBounds()
            ) {
                // TopEnd pins the image to the right, so its left part lies under the gradient
                // where the text sits.
                AsyncImage(
                    model = backdrop,
                    contentDescription = title?.name,
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopEnd,
                    modifier = Modifier.fillMaxSize()
                )
                // Opaque Bg at the left edge, 95% at 35% of the width, 55% at 55%, and fully
                // transparent from 75% on. The 52%-wide text column therefore sits over mostly
                // opaque colour.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.horizontalGradient(
                            0f to Bg,
                            0.35f to Bg.copy(alpha = 0.95f),
                            0.55f to Bg.copy(alpha = 0.55f),
                            0.75f to androidx.compose.ui.graphics.Color.Transparent,
                        )
                    )
                )
                // A 40dp fade at the band's bottom ends at the same 0.45 alpha as the scrim, so
                // the band's edge blends in.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(40.dp)
                        .background(
                            Brush.verticalGradient(
                                listOf(androidx.compose.ui.graphics.Color.Transparent, Bg.copy(alpha = 0.45f))
                            )
                        )
                )
            }
        }

        if (title != null) {
            // Text starts 8dp below topPadding; for example, topPadding 48dp places it at 56dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth(0.52f)
                    .padding(start = 28.dp, top = topPadding + 8.dp, end = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    title.name,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(8.dp))
                // Year "2021" with genres [Drama, Crime] gives "2021  ·  Drama / Crime". A blank
                // year gives "Drama / Crime". Genres past the fourth are dropped.
                val meta = listOfNotNull(
                    title.year.ifBlank { null },
                    title.genres.take(4).joinToString(" / ").ifBlank { null },
                ).joinToString("  ·  ")
                // If both the year and the genres are blank, meta is empty and the line is
                // skipped.
                if (meta.isNotEmpty()) Text(
                    meta,
                    color = TextSecondary,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(10.dp))
                // A blank overview is skipped, but the 10dp spacer above it still remains.
                if (title.overview.isNotBlank()) Text(
                    title.overview,
                    color = TextDim,
                    fontSize = 13.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
