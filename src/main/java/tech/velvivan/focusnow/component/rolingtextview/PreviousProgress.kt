package tech.velvivan.focusnow.component.rolingtextview

/**
 * The state of one rolling column at an animation frame.
 */
data class PreviousProgress(
    val currentIndex: Int,
    val offsetPercentage: Double,
    val progress: Double,
    val currentChar: Char,
    val currentWidth: Float
)
