package app.domain.event.train

/** Posted on the EventBus while every item of today's training plan is done. */
class TaskDoneEvent
