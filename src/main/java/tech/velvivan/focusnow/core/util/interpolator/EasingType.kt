package tech.velvivan.focusnow.core.util.interpolator

/** Easing curves that [EasingInterpolator] can follow. */
enum class EasingType {
    /** Slow start and end, fast middle: a fifth-power curve mirrored at the halfway point. */
    QUINT_IN_OUT
}
