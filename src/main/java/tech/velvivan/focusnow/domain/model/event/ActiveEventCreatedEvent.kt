package tech.velvivan.focusnow.domain.model.event

/** Posted on the event bus once an activation code has been submitted. */
class ActiveEventCreatedEvent
