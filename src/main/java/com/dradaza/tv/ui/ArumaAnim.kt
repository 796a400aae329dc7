/*
 * Draws two animated loading visuals in Compose: a compact buffering indicator and a full-screen
 * splash. BufferLoader runs one infinite transition whose values drive drawMark, which scales a
 * 320×300 vector mark into its Canvas and moves a glowing segment along the ribbon outline, while
 * a looping ramp feeds the percentage pill. ArumaSplash layers the drifting PosterWall, a dark
 * gradient wash and a centered column. Two launched effects wait one frame, then animate the logo
 * reveal and a 5.2 s progress bar whose value also chooses the status line.
 */
package com.dradaza.tv.ui

import android.graphics.BitmapFactory
import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dradaza.tv.R

// ─────────────────────────────────────────────────────────────────────────────
// THE INSIGNIA — logo mark (ribbon + arch + play)
// ─────────────────────────────────────────────────────────────────────────────
private val Neon = listOf(Color(0xFF00F0FF), Color(0xFF3B82F6), Color(0xFFA855F7), Color(0xFFF59E0B))
private val Gold = listOf(Color(0xFFF59E0B), Color(0xFFFBBF24), Color(0xFFFEF08A))
private val PlayBlue = listOf(Color(0xFF38BDF8), Color(0xFF818CF8))
/**
 * Base address that PosterWall puts in front of each tile path; the tile paths start with a slash,
 * so a plain concatenation gives the full image address.
 */
private const val IMG = "https://image.tmdb.org/t/p/w342"

// Titles for the faded poster wall
private val WALL = listOf(
    Tile("DUNE 2", "Sci-Fi Epic", "/6izwz7rsy95ARzTR3poZ8H6c5pp.jpg"),
    Tile("JAWAN", "Bollywood • Action", "/jFt1gS4BGHlK8xt76Y81Alp4dbt.jpg"),
    Tile("OPPENHEIMER", "Hollywood", "/8Gxv8gSFCU0XGDykEGv7zR1n2ua.jpg"),
    Tile("SACRED GAMES", "OTT Original", "/uEbNtFbK4At9WBDGap23lt1qO9n.jpg"),
    Tile("THE BATMAN", "DC • Hollywood", "/3w7koeOR2x71XYMJDGpygxYtScI.jpg"),
    Tile("MIRZAPUR", "Crime Series", "/uEbNtFbK4At9WBDGap23lt1qO9n.jpg"),
    Tile("INTERSTELLAR", "Sci-Fi Masterpiece", "/yQvGrMoipbRoddT0ZR8tPoR7NfX.jpg"),
    Tile("STRANGER THINGS", "Sci-Fi OTT", "/uOOtwVbSr4QDjAGIifLDwpb2Pdl.jpg"),
    Tile("ANIMAL", "Bollywood", "/rzvdKrnSRKPFI0pgqMQknDPpRC9.jpg"),
    Tile("AVATAR 2", "Hollywood 3D", "/t6HIqrRAclMCA60NsSmeqe9RmNV.jpg"),
    Tile("THE BOYS", "Superhero OTT", "/in1R2dDc421JxsoRWaIIAqVI2KE.jpg"),
    Tile("GLADIATOR II", "Historical Epic", "/2cxhvwyEwRlysAmRH4iodkvo0z5.jpg"),
    Tile("PATHAAN", "Bollywood", "/arf00BkwvXo0CFKbaD9OpqdE4Nu.jpg"),
    Tile("PANCHAYAT", "Comedy Series", "/8ivTX5q2otqXvH815BcOhxVkTPW.jpg"),
    Tile("MONEY HEIST", "Netflix", "/reEMJA1uzscCbkpeRJeTT2bjqUp.jpg"),
    Tile("KANTARA", "Regional", "/jIsKmkxMzdCZ0Ux1GVSnu8m6Na6.jpg"),
    Tile("LOKI", "Marvel Series", "/kEl2t3OhXc3Zb9FBh1AuYzRTgZp.jpg"),
    Tile("PUSHPA 2", "The Rule", "/1T21FblunT0y8fz7YaW8JMYgUKm.jpg"),
    Tile("JOHN WICK 4", "Action", "/vZloFAK7NmvMGKE7VkF5UHaz0I.jpg"),
    Tile("INCEPTION", "Sci-Fi", "/xlaY2zyzMfkhk0HSC5VUwzoZPU1.jpg"),
    Tile("SQUID GAME", "Netflix", "/1QdXdRYfktUSONkl1oD5gc6Be0s.jpg"),
    Tile("DARK", "Mystery Series", "/qJ2tW6WMUDux911r6m7haRef0WH.jpg"),
    Tile("SEVERANCE", "Apple TV+", "/pPHpeI2X1qEd1CS1SeyrdhZ4qnT.jpg"),
    Tile("THE CROWN", "Drama Series", "/1M876KPjulVwppEpldhdc8V4o68.jpg"),
    Tile("BREAKING BAD", "Crime Classic", "/anFx9aTOOYqgS3v7x3R84Kz67ly.jpg"),
    Tile("KGF 2", "Bollywood", "/ltHlJwvxKv7d0ooCiKSAvfwV9tX.jpg"),
    Tile("THE FAMILY MAN", "Prime Series", "/9wToOVsKuf0XeKhlauzCa3D8Gui.jpg"),
    Tile("DUNE", "Sci-Fi", "/v1tRXZ4JtD2Iv6fjkPvT4GiwslV.jpg"),
)

// ── Vector paths (viewport 320×300) ─────────────────────────────────────────
private fun markPath() = Path().apply { // ribbon
    // Ribbon outline, in the same 320×300 viewport units as the other paths; drawMark measures
    // this path to place the traveling glow, so changing its shape changes the glow's speed and
    // route.
    moveTo(65f, 240f)
    lineTo(148f, 50f)
    cubicTo(156f, 32f, 174f, 32f, 182f, 50f)
    lineTo(240f, 165f)
    cubicTo(255f, 195f, 225f, 218f, 185f, 218f)
    cubicTo(135f, 218f, 102f, 190f, 92f, 240f)
    close()
}
/**
 * Inner loop drawn over the ribbon only when drawMark is called with full = true; it is filled
 * dark first and then outlined.
 */
private fun archPath() = Path().apply { // loop
    moveTo(95f, 225f)
    lineTo(155f, 75f)
    cubicTo(160f, 65f, 170f, 65f, 175f, 75f)
    lineTo(215f, 155f)
    cubicTo(220f, 165f, 205f, 180f, 180f, 180f)
    cubicTo(145f, 180f, 120f, 170f, 105f, 220f)
    close()
}
/**
 * Play triangle that points right, centred near (166, 144) in viewport units.
 */
private fun playPath() = Path().apply {
    moveTo(146f, 120f); lineTo(146f, 168f); lineTo(186f, 144f); close()
}
private fun arrowPath() = Path().apply { // side highlight
    moveTo(215f, 108f); lineTo(265f, 138f); lineTo(215f, 168f); lineTo(226f, 138f); close()
}
private fun legPath() = Path().apply { // bottom tail highlight
    moveTo(205f, 185f); lineTo(242f, 245f); lineTo(218f, 245f); lineTo(190f, 200f); close()
}

/**
 * phase in 0..1 sets where the glow sits along the ribbon, lite in 0..1 shifts and brightens the
 * gold pieces, and frac is the glow's length as a share of the ribbon's length.
 */
private fun DrawScope.drawMark(phase: Float, full: Boolean, lite: Float = 0f, frac: Float = 0.30f) {
    // The uniform scale fits the whole 320×300 viewport inside the canvas without distortion. For
    // example, a 190×190 px canvas gives min(0.594, 0.633) = 0.594, so the mark sits at the
    // top-left with spare height below it.
    val s = minOf(size.width / 320f, size.height / 300f)
    withTransform({ scale(s, s, Offset.Zero) }) {
        val p = markPath()
        // forceClosed is false, so the measured length follows the path as built; close() has
        // already added the closing edge back to the start.
        val pm = PathMeasure().apply { setPath(p, false) }
        val len = pm.length
        // track (always)
        drawPath(p, Color.White.copy(alpha = 0.10f), style = Stroke(width = 12f, cap = StrokeCap.Round))
        // base ribbon (static)
        if (full) drawPath(p, Brush.linearGradient(Neon, Offset(0f, 280f), Offset(300f, 40f)),
            style = Stroke(width = 16f, cap = StrokeCap.Round))
        // traveling glow
        val seg = len * frac
        // The window runs from −seg to len as phase goes from 0 to 1, so the glow slides in from
        // the start of the path and out past its end. With len = 1000 and frac 0.3, seg = 300; at
        // phase 0.5 the window is 350..650, and at phase 0 it is −300..0, which is empty.
        val start = -seg + (len + seg) * phase
        val end = start + seg
        val sub = Path()
        // Clamping keeps the window inside 0..len, which makes the glow shorter at the two ends.
        // getSegment returns false when the clamped window is empty, and in that case nothing is
        // drawn.
        if (pm.getSegment(start.coerceAtLeast(0f), end.coerceAtMost(len), sub, true)) {
            val tb = Brush.linearGradient(Neon, Offset(0f, 0f), Offset(320f, 300f))
            // A wide, faint stroke goes down first as a halo, and the narrower gradient stroke is
            // drawn on top of it.
            drawPath(sub, Neon[0].copy(alpha = 0.22f), style = Stroke(width = 26f, cap = StrokeCap.Round))
            drawPath(sub, tb, style = Stroke(width = 12f, cap = StrokeCap.Round))
        }
        // Drawn after the glow, so the dark loop fill covers any part of the glow that crosses its
        // area.
        if (full) {
            // loop
            drawPath(archPath(), Color(0xFF0B0F1D))
            drawPath(archPath(), Color.White.copy(alpha = 0.20f), style = Stroke(width = 2f))
        }
        // The play triangle is drawn after the loop, which keeps it visible on top of the dark
        // fill.
        drawPath(playPath(), Brush.linearGradient(PlayBlue, Offset(140f, 120f), Offset(190f, 160f)))
        // gold side + leg (lite shifts and brightens them)
        val gb = Brush.linearGradient(Gold, Offset(190f, 180f), Offset(300f, 100f))
        // Leg opacity runs from 0.85 to 1.0 as lite goes from 0 to 1; the arrow has no alpha
        // argument and is always drawn fully opaque.
        val a = 0.85f + 0.15f * lite
        // The translations are in viewport units because they run inside the scale transform. At
        // lite = 1 the arrow moves 6 units right and the leg moves 1.5 right and 3 down.
        translate(6f * lite, 0f) { drawPath(arrowPath(), gb) }
        translate(1.5f * lite, 3f * lite) { drawPath(legPath(), gb, alpha = a) }
    }
}

@Composable
private fun PosterWall(alpha: Float) {
    // Subtle Kenburns drift so the wall feels alive
    val t = rememberInfiniteTransition(label = "wall")
    // drift moves 0→1 over 18 s and then back, because RepeatMode.Reverse is used, so the wall
    // never jumps.
    val drift by t.animateFloat(0f, 1f, infiniteRepeatable(tween(18000, easing = LinearEasing), RepeatMode.Reverse), label = "drift")
    // Blur is added only on API 31 and above. The 1.06 scale enlarges the wall so its edges stay
    // off-screen while translationY moves it between −14 and +14 px.
    Box(
        Modifier.fillMaxSize()
            .then(if (Build.VERSION.SDK_INT >= 31) Modifier.blur(3.dp) else Modifier)
            .graphicsLayer { scaleX = 1.06f; scaleY = 1.06f; translationY = -14f + drift * 28f }
            .alpha(alpha)
    ) {
        Column(Modifier.fillMaxSize()) {
            // The grid is 3 rows of 10 equal-weight tiles, so it stretches to fill the screen
            // whatever the aspect ratio.
            for (row in 0 until 3) {
                Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    for (col in 0 until 10) {
                        // The modulo wraps around the list, so WALL must not be empty. With 28
                        // entries, tile 28 (row 2, col 8) reuses entry 0 and tile 29 reuses entry
                        // 1.
                        val tile = WALL[(row * 10 + col) % WALL.size]
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(3.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFF141419))
                        ) {
                            // A tile without a path shows only its dark background, the gradient
                            // and its text.
                            if (tile.path != null) {
                                AsyncImage(IMG + tile.path, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            }
                            // The gradient starts 40 px down and darkens toward the bottom, so the
                            // white captions stay readable over the posters.
                            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)), startY = 40f)))
                            Column(Modifier.align(Alignment.BottomStart).padding(6.dp)) {
                                Text(tile.title, color = Color.White.copy(alpha = 0.9f), fontSize = 9.sp, fontWeight = FontWeight.Black, maxLines = 1)
                                Text(tile.sub, color = Color.White.copy(alpha = 0.5f), fontSize = 7.sp, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

// A dark pill with a dot + "BUFFERING:" + "xx%"
@Composable
private fun BufferPill(value: Int) {
    Row(
        Modifier.clip(RoundedCornerShape(999.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 4 dp corner radius on a 7 dp box gives an almost round dot.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(Color(0xFF22D3EE)))
        Spacer(Modifier.width(8.dp))
        Text("BUFFERING:", color = Color(0xFFE2E8F0), fontSize = 12.sp, letterSpacing = 1.sp)
        Spacer(Modifier.width(6.dp))
        Text("$value%", color = Color(0xFF22D3EE), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Tiny buffering standby — the insignia outline with a slow traveling
 * glow, plus a "BUFFERING: xx%" pill. minPercent = a floor for the
 * displayed percentage.
 */
@Composable
fun BufferLoader(modifier: Modifier = Modifier, minPercent: Int? = null) {
    // All three animated values come from a single transition; phase restarts every 4 s, while
    // lite swings back and forth over 1.1 s.
    val t = rememberInfiniteTransition(label = "buffer")
    val phase by t.animateFloat(0f, 1f, infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Restart), label = "trace")
    val lite by t.animateFloat(0f, 1f, infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "gold")
    // synthetic ramp 4% → 93% over ~11s, looping (feels like loading)
    val ramp by t.animateFloat(0.04f, 0.93f, infiniteRepeatable(tween(10800, easing = LinearEasing), RepeatMode.Restart), label = "pct")
    // The displayed value is the larger of the ramp percentage and minPercent, capped at 0..99, so
    // the pill never shows 100. For example, ramp 0.30 with minPercent 50 shows 50, and minPercent
    // 120 shows 99. Because the ramp only reaches 93, values from 94 upward can only come from
    // minPercent.
    val base = ((minPercent ?: 0).coerceAtLeast((ramp * 100).toInt())).coerceIn(0, 99)
    Box(modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // full = false leaves out the static ribbon and the loop, so only the faint track, the
            // glow, the play triangle and the gold pieces appear.
            Canvas(Modifier.size(190.dp)) { drawMark(phase, full = false, lite = lite) }
            Spacer(Modifier.height(10.dp))
            BufferPill(base)
        }
    }
}

/**
 * Full splash: faded poster wall + radial aura + pulsing logo that fades
 * in + wordmark + progress bar with a status line.
 */
@Composable
fun ArumaSplash() {
    val context = LocalContext.current
    // The logo bitmap is decoded once and kept across recompositions, because it is held by
    // remember.
    val img = remember {
        BitmapFactory.decodeResource(context.resources, R.drawable.aruma_logo).asImageBitmap()
    }
    // Logo and wordmark reveal
    val appear = remember { Animatable(0.45f) }
    // progress bar fills over ~5s
    val prog = remember { Animatable(0f) }
    // The pulse factor swings between 1.0 and 1.035 every 1.6 s, and the logo's scale is
    // multiplied by it.
    val pulse by rememberInfiniteTransition(label = "logo").animateFloat(1f, 1.035f, infiniteRepeatable(tween(1600), RepeatMode.Reverse), label = "pulse")
    LaunchedEffect(Unit) {
        // Waiting for the first frame keeps the reveal from starting before anything has been
        // drawn.
        withFrameNanos { }
        // appear starts at 0.45, so the logo and wordmark are already partly visible on the first
        // frame and reach full opacity after 600 ms.
        appear.animateTo(1f, tween(600))
    }
    LaunchedEffect(Unit) {
        withFrameNanos { }
        // Linear easing makes pct rise evenly: it passes 45 at about 2.34 s and 90 at about 4.68
        // s, then stays at 100.
        prog.animateTo(1f, tween(5200, easing = LinearEasing))
    }
    val pct = (prog.value * 100).toInt()
    // The conditions are checked in order, so 44 gives "Preparing…", 45 to 89 give "Loading…", and
    // 90 or more gives "Ready".
    val status = when { pct < 45 -> "Preparing your screen…"; pct < 90 -> "Loading your library…"; else -> "Ready" }

    // Children are drawn in the order they appear, so the wall sits at the bottom, the wash dims
    // it, and the centered column is drawn on top.
    Box(Modifier.fillMaxSize().background(Color(0xFF05060B))) {
        // Poster wall (faded background)
        PosterWall(alpha = 0.50f)
        // dark wash
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xCC160B2E), Color(0xF0090513), Color(0xFF05060B)))))

        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // Soft glow behind the logo
                Box(
                    Modifier
                        .size(330.dp)
                        .background(Brush.radialGradient(listOf(Color(0x443B82F6), Color(0x22A855F7), Color.Transparent)), CircleShape)
                )
                // The real logo — fade + scale in, with a gentle pulse
                Image(
                    bitmap = img,
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 300.dp, height = 134.dp)
                        .graphicsLayer {
                            alpha = appear.value
                            // The scale grows from 0.956 at appear 0.45 to 1.0 at appear 1, then
                            // is multiplied by pulse, which gives a peak of 1.035.
                            val s = (0.92f + appear.value * 0.08f) * pulse
                            scaleX = s; scaleY = s
                        }
                )
            }
            Spacer(Modifier.height(6.dp))
            // wordmark
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("ARUMA", color = Color.White.copy(alpha = appear.value), fontSize = 44.sp, fontWeight = FontWeight.Black, letterSpacing = 9.sp)
                // The badge background, its text and the wordmark all share appear as their alpha,
                // so they fade in together with the logo.
                Box(
                    Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFFE11D48).copy(alpha = appear.value)).height(28.dp).width(54.dp),
                    contentAlignment = Alignment.Center
                ) { Text("TV", color = Color.White.copy(alpha = appear.value), fontSize = 16.sp, fontWeight = FontWeight.Black) }
            }
            Spacer(Modifier.height(4.dp))
            Text("Movies  ·  Series  ·  New Releases", color = Color(0xFFCBD5E1).copy(alpha = appear.value * 0.85f), fontSize = 13.sp, letterSpacing = 2.sp)
            Spacer(Modifier.height(46.dp))
            // progress bar
            Box(Modifier.width(340.dp).height(4.dp).clip(RoundedCornerShape(999.dp)).background(Color(0xFF27272A))) {
                // The fill width is prog.value times the 340 dp track, so at 0 it has zero width,
                // and at 0.5 it is 170 dp.
                Box(
                    Modifier.fillMaxWidth(prog.value).fillMaxHeight().clip(RoundedCornerShape(999.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFF22D3EE), Color(0xFF6366F1), Color(0xFFA855F7))))
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(status, color = Color(0xFF94A3B8), fontSize = 12.sp, letterSpacing = 0.5.sp)
        }
    }
}
