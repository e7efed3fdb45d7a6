package app.course

object CourseConfig {
    /**
     * Has no trailing slash, because getVideoUrl appends paths that start with "/".
     * The system property `focus.media` overrides it for runs and tests.
     */
    val BASE_URL: String get() = System.getProperty("focus.media")?.trimEnd('/') ?: "https://media.example"
}
