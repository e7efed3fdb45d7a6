package standin.server;

/** Stand-in API server: the Courses tab: promote courses, units, lectures, classes, quizzes, likes and history. */
final class CourseArea extends Area {
    CourseArea(ApiServer server) {
        super(server);
    }

    @Override
    Object route(Call call) {
        return null;
    }
}
