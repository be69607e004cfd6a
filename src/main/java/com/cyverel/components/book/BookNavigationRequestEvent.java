/*
 * Defines a JavaFX event that asks for a one-page move in a given direction, NEXT or PREVIOUS. It
 * has the single type REQUEST and carries only that direction, with no page state.
 */
package com.cyverel.components.book;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

public class BookNavigationRequestEvent extends Event {
    public static final EventType<BookNavigationRequestEvent> REQUEST =
            new EventType<>(Event.ANY, "BOOK_NAVIGATION_REQUEST");

    public enum Direction { NEXT, PREVIOUS }

    private final Direction direction;

    public BookNavigationRequestEvent(Direction direction) {
        super(REQUEST);
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public BookNavigationRequestEvent copyFor(Object newSource, EventTarget newTarget) {
        return (BookNavigationRequestEvent) super.copyFor(newSource, newTarget);
    }

    /**
     * This cast holds because the only constructor passes REQUEST as the event type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public EventType<? extends BookNavigationRequestEvent> getEventType() {
        return (EventType<? extends BookNavigationRequestEvent>) super.getEventType();
    }
}
