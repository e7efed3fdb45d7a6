package app.course

object CourseConfig {
    /**
     * Has no trailing slash, because getVideoUrl appends paths that start with "/".
     */
    const val BASE_URL = "https://media.example"
}
