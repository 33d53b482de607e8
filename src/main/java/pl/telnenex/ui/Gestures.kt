/*
 * Detects a quick tap that starts and ends inside the area accepted by hit. Each gesture is
 * followed until every pointer lifts, and an extra pointer, a consumed change or drift beyond
 * touch slop clears the eligible flag.
 */
package pl.telnenex.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

/** A gesture that stays within the ring and forms one clean quick tap. */
internal suspend fun PointerInputScope.singleRingTap(
    hit: (Float, Float) -> Boolean,
    onTap: () -> Unit,
) = awaitEachGesture {
    val down = awaitFirstDown(requireUnconsumed = false)
    var eligible = !down.isConsumed && hit(down.position.x, down.position.y)
    val origin = down.position
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.size != 1) eligible = false
        event.changes.forEach { change ->
            when {
                change.isConsumed -> eligible = false
                change.id != down.id -> eligible = false
                (change.position - origin).getDistance() > viewConfiguration.touchSlop -> eligible = false
            }
        }
        // The gesture only ends when no pointer is still pressed, so a long hold keeps the loop
        // waiting.
        if (event.changes.none { it.pressed }) break
    }
    val up = currentEvent.changes.first()
    // Example: a down at 1000 ms and an up at 1400 ms gives 400, which passes, while an up at 1600
    // ms fails.
    val quickEnough = up.uptimeMillis - down.uptimeMillis <= 500L
    if (eligible && quickEnough && hit(up.position.x, up.position.y)) {
        up.consume()
        onTap()
    }
}
