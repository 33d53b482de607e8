package pl.telnenex.domain

/** How the clock shows that time is up: pulsing, blinking, or steady. */
enum class AlarmStyle { PULSE, BLINK, NO_BLINK }
