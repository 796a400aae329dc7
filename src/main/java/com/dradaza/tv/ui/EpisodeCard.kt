/*
 * Renders one episode tile as a column: ZoomCell gets a 160x90 dp area and the click handler, and
 * hands a focused flag to the content lambda. Inside it, layers stack in draw order: the still
 * image, the episode label, an optional watch-progress bar and the focus border. The episode name
 * sits below the tile.
 */
package com.dradaza.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dradaza.tv.data.Api

// Episode card: a zoomable thumbnail with a still image, an episode label,
// a progress bar and the episode title below it.
@Composable
fun EpisodeCard(ep: Api.Episode, progress: Float? = null, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        ZoomCell(width = 160.dp, height = 90.dp, onClick = onClick) { focused ->
            Box(Modifier.matchParentSize().clip(RoundedCornerShape(8.dp)).background(Surface), contentAlignment = Alignment.TopStart) {
                // With no still, the Surface background shows through. Crop fills the whole tile
                // and trims any image that does not match its shape.
                if (ep.still != null) AsyncImage(model = ep.still, contentDescription = ep.name, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                Box(Modifier.align(Alignment.BottomStart).padding(6.dp).clip(RoundedCornerShape(4.dp)).background(Color.Black.copy(alpha = 0.65f)).padding(horizontal = 6.dp, vertical = 2.dp)) {
                    Text("E" + ep.episode, color = GoldText, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // A null progress hides both bars. A value of 0 still shows a bar, because of the
                // clamp below.
                if (progress != null) {
                    // Near-finished values snap to full and the rest are kept between 0.03 and 1.
                    // For example, 0.97 gives 1, 0.5 stays 0.5, and 0.01 or a negative value gives
                    // 0.03, so any started episode shows a visible sliver.
                    val pp = if (progress >= 0.95f) 1f else progress.coerceIn(0.03f, 1f)
                    // The full-width dark track is drawn first so the red fill on the next line
                    // lies over it.
                    Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(5.dp).background(Color.Black.copy(alpha = 0.55f)))
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(pp).height(5.dp).background(Color(0xFFE50914)))
                }
                // Drawn last so the focus border sits above the image, label and bars, and only
                // while focused.
                if (focused) Box(Modifier.matchParentSize().border(2.dp, Color.White, RoundedCornerShape(8.dp)))
            }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
        // The fixed width matches the tile, so long names are cut with an ellipsis at the card
        // edge instead of widening the column.
        Text(ep.name, color = TextPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.width(160.dp))
    }
}
