/*
 * Builds a match statistics report from GameUiState and shares it either as plain text or as PNG
 * images. statisticsReport collects the match's rounds, scores and activity snapshots and merges
 * them into participants. It ranks them by total points and produces both the ReportPlayer rows
 * and the text body. textIntent sends that text, while renderImages draws the rows onto
 * 1080-pixel-wide bitmaps, eight players per page, and writes them into a cache subdirectory.
 * imageIntent then wraps those files as FileProvider content URIs with read permission, so
 * renderImages must run first, and imageIntent rejects an empty file list.
 */
package pl.telnenex.sharing

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.Parcelable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import pl.telnenex.GameUiState
import pl.telnenex.R
import pl.telnenex.domain.Player
import pl.telnenex.domain.formatTime

object StatisticsShare {
    /**
     * Only the text body is shared; the subject carries the app name before the report title.
     */
    fun textIntent(report: StatisticsReport): Intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "TelneNex · ${report.title}")
        putExtra(Intent.EXTRA_TEXT, report.text)
    }

    /**
     * Returns one PNG file per page, in page order, and deletes cache files older than seven days
     * before writing.
     */
    fun renderImages(context: Context, report: StatisticsReport): List<File> {
        val directory = File(context.cacheDir, "shared-results").apply { mkdirs() }
        // Drop images left over from shares older than a week
        directory.listFiles()
            ?.filter { it.isFile && it.lastModified() < System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000 }
            ?.forEach { it.delete() }
        // One image per eight players; an empty report still yields one page
        val pages = report.players.chunked(8).ifEmpty { listOf(emptyList()) }
        // Every page of one call shares this id, so its files group together and never overwrite
        // files from an earlier export.
        val exportId = UUID.randomUUID()
        return pages.mapIndexed { index, players ->
            val width = 1080
            // Rows start at 332 and take 280 px each, with the rest left for the footer; for
            // example, 8 players give 420 + 2240 = 2660 px, and an empty page gives 420.
            val height = 420 + players.size * 280
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val backgroundColor = Color.rgb(48, 48, 51)
            val cardColor = Color.rgb(37, 37, 40)
            val green = Color.rgb(105, 255, 50)
            val orange = Color.rgb(255, 165, 0)
            val muted = Color.LTGRAY
            val target = File(directory, "TelneNex-$exportId-${index + 1}.png")

            // The finally block recycles the bitmap even when drawing or writing throws; the
            // exception then stops the remaining pages.
            try {
                val canvas = Canvas(bitmap)
                canvas.drawColor(backgroundColor)
                paint.color = green
                // Drawing a background-coloured circle over the green one leaves a 12 px green
                // ring, and the white triangle sits inside it.
                canvas.drawCircle(76f, 98f, 34f, paint)
                paint.color = backgroundColor
                canvas.drawCircle(76f, 98f, 22f, paint)
                paint.color = Color.WHITE
                canvas.drawPath(Path().apply {
                    moveTo(70f, 85f)
                    lineTo(88f, 98f)
                    lineTo(70f, 111f)
                    close()
                }, paint)
                paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                paint.textSize = 54f
                canvas.drawText("TelneNex", 130f, 118f, paint)
                // The measured width places the green dot directly after the name at the same
                // baseline.
                val nameWidth = paint.measureText("TelneNex")
                paint.color = green
                canvas.drawText(".", 130f + nameWidth, 118f, paint)

                paragraph(canvas, report.title, 48f, 164f, 984, 38f, bold = true)
                paragraph(canvas, report.date, 48f, 264f, 984, 30f, color = muted)
                players.forEachIndexed { row, player ->
                    val y = 332f + row * 280f
                    paint.color = cardColor
                    canvas.drawRoundRect(32f, y, 1048f, y + 264f, 24f, 24f, paint)
                    paint.color = player.color
                    canvas.drawCircle(72f, y + 45f, 12f, paint)
                    paragraph(canvas, player.name, 104f, y + 22f, 640, 38f, bold = true)

                    // Shrink the points text until it fits its column
                    paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                    paint.textSize = 52f
                    // The text size drops 1 px per step from 52 until the text is no wider than
                    // 248 px; the loop stops at 18 even if the text still overflows.
                    while (paint.measureText(player.points) > 248f && paint.textSize > 18f) {
                        paint.textSize -= 1f
                    }
                    paint.color = orange
                    // Subtracting the measured width right-aligns the points at x = 1008, 40 px
                    // inside the card's right edge.
                    canvas.drawText(player.points, 1008f - paint.measureText(player.points), y + 62f, paint)

                    paragraph(canvas, player.activity, 64f, y + 116f, 944, 30f, color = muted)
                    paragraph(canvas, player.wins, 64f, y + 208f, 944, 28f, color = muted, maxLines = 1)
                }
                // The footer shows the 1-based page against the page count, for example "2/3", 48
                // px above the bottom.
                paragraph(canvas, "TelneNex · ${index + 1}/${pages.size}", 48f, height - 48f, 984, 24f, color = muted, maxLines = 1)

                target.outputStream().use { output ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                }
            } finally {
                bitmap.recycle()
            }
            target
        }
    }

    /**
     * Wraps text to the given width and cuts it to maxLines, ending with an ellipsis. It uses its
     * own TextPaint, so the caller's shared paint keeps its state.
     */
    private fun paragraph(
        canvas: Canvas,
        text: String,
        left: Float,
        top: Float,
        width: Int,
        size: Float,
        bold: Boolean = false,
        color: Int = Color.WHITE,
        maxLines: Int = 2,
    ) {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
        StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build().also { layout ->
                canvas.save()
                // StaticLayout draws from the origin, so the canvas is shifted to the target
                // corner and then restored for later drawing.
                canvas.translate(left, top)
                layout.draw(canvas)
                canvas.restore()
            }
    }

    /**
     * The authority must match a FileProvider declared as "<package>.results"; getUriForFile
     * throws for files outside its configured paths.
     */
    fun imageIntent(context: Context, report: StatisticsReport, files: List<File>): Intent {
        require(files.isNotEmpty())
        val uris = files.map { file ->
            FileProvider.getUriForFile(context, "${context.packageName}.results", file)
        }
        // One URI uses ACTION_SEND with a single stream extra; two or more use
        // ACTION_SEND_MULTIPLE with a list.
        return Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/png"
            if (uris.size == 1) {
                putExtra(Intent.EXTRA_STREAM, uris.single() as Parcelable)
            } else {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
            }
            // Listing every URI in the ClipData lets FLAG_GRANT_READ_URI_PERMISSION cover each
            // file, not just the first.
            clipData = ClipData.newUri(context.contentResolver, "TelneNex", uris.first()).apply {
                uris.drop(1).forEach { addItem(ClipData.Item(it)) }
            }
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}

/**
 * Only positive values get a plus sign: 5 becomes "+5", 0 stays "0", and -3 stays "-3".
 */
private fun signedPoints(value: Long): String = if (value > 0) "+$value" else "$value"

/**
 * The name suffix is added only when the name is not blank.
 */
internal fun Context.playerLabel(player: Player): String =
    getString(R.string.player_label, player.number) +
        if (player.name.isNotBlank()) " · ${player.name}" else ""

/**
 * An unknown matchId yields no players and no rounds, an empty date, and a title for zero rounds.
 */
fun statisticsReport(context: Context, state: GameUiState, matchId: String): StatisticsReport {
    val match = state.matches.firstOrNull { it.id == matchId }
    val matchRounds = state.rounds.filter { it.matchId == matchId }.sortedBy { it.number }
    val roundIds = matchRounds.map { it.id }.toSet()
    val matchScores = state.scores.filter { it.roundId in roundIds }
    val snapshots = state.activity.filter { it.matchId == matchId }
    // Later sources override earlier ones: activity, then round scores, then the live game's players.
    val participants = linkedMapOf<String, Player>()

    // Keys keep their first-seen order, but each later source replaces the stored Player value.
    snapshots.forEach { participants[it.playerId] = it.player() }
    matchRounds.forEach { round ->
        matchScores.filter { it.roundId == round.id }.forEach { participants[it.playerId] = it.player() }
    }
    // The live players are merged only when the game is currently on this match, which also adds
    // players who have no scores yet.
    if (state.matchId == matchId) state.players.forEach { participants[it.id] = it }

    // Each total sums the player's points over all rounds of the match; a player with no scores
    // totals 0.
    val totals = participants.keys.associateWith { playerId ->
        matchScores.filter { it.playerId == playerId }.sumOf { it.points }
    }

    // The highest total comes first, and ties go to the lower number, so two players at 10 points
    // with numbers 2 and 1 are ordered 1, 2.
    val reportPlayers = participants.values.sortedWith(
        compareByDescending<Player> { totals[it.id] ?: 0 }.thenBy { it.number },
    ).map { player ->
        val snapshot = snapshots.firstOrNull { it.playerId == player.id }
        ReportPlayer(
            color = player.color.toInt(),
            name = context.playerLabel(player),
            points = signedPoints(totals[player.id] ?: 0),
            activity = context.getString(
                R.string.activity,
                formatTime(snapshot?.elapsedMs ?: 0),
                snapshot?.moves ?: 0L,
            ),
            wins = context.getString(
                R.string.wins,
                matchRounds.count { it.winnerId == player.id },
            ),
        )
    }
    val title = "${context.getString(R.string.match_result)} · " +
        context.getString(R.string.round_count, matchRounds.size)
    // The date stays empty when the match is not found in state.matches.
    val createdAt = match?.let {
        SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.getDefault()).format(Date(it.createdAt))
    }.orEmpty()
    // The text holds a header, then one block per player, then one block per round, each block
    // preceded by a blank line; trimEnd drops the final newline.
    val text = buildString {
        appendLine("TelneNex")
        appendLine(title)
        appendLine(createdAt)
        reportPlayers.forEach { player ->
            appendLine()
            appendLine("${player.name}: ${player.points}")
            appendLine(player.wins)
            appendLine(player.activity)
        }
        matchRounds.forEach { round ->
            appendLine()
            // The winner's label comes from that round's score entry; the text falls back to "—"
            // when no score matches winnerId.
            val winner = matchScores
                .firstOrNull { it.roundId == round.id && it.playerId == round.winnerId }
                ?.let { context.playerLabel(it.player()) } ?: "—"
            appendLine(context.getString(R.string.round_winner, round.number, winner))
            matchScores.filter { it.roundId == round.id }
                .sortedBy { it.number }
                .forEach { appendLine("${context.playerLabel(it.player())}: ${signedPoints(it.points)}") }
        }
    }.trimEnd()
    return StatisticsReport(title, createdAt, reportPlayers, text)
}
