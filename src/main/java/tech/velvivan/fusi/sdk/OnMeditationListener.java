package tech.velvivan.fusi.sdk;

/**
 * Receives each meditation value (0 to 100) of a headband, on the main thread.
 */
public interface OnMeditationListener {
    void onMeditation(double meditation);
}
