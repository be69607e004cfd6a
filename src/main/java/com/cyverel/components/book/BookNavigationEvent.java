/*
 * Carries a snapshot of the book's navigation state: the page now shown, its index, and whether
 * stepping back or forward is possible. It is a JavaFX event with a single type,
 * NAVIGATION_CHANGED, whose parent is Event.ANY, so handlers registered for either type receive
 * it.
 */
package com.cyverel.components.book;

import com.cyverel.models.product.BookPage;

import javafx.event.Event;
import javafx.event.EventTarget;
import javafx.event.EventType;

public class BookNavigationEvent extends Event {

    public static final EventType<BookNavigationEvent> NAVIGATION_CHANGED =
            new EventType<>(Event.ANY, "NAVIGATION_CHANGED");

    private final BookPage currentPage;
    private final boolean canGoBack;
    private final boolean canGoForward;
    private final int pageIndex;

    public BookNavigationEvent(BookPage currentPage, boolean canGoBack, boolean canGoForward, int pageIndex) {
        super(NAVIGATION_CHANGED);
        this.currentPage = currentPage;
        this.canGoBack = canGoBack;
        this.canGoForward = canGoForward;
        this.pageIndex = pageIndex;
    }

    public BookPage getCurrentPage() {
        return currentPage;
    }

    public boolean canGoBack() {
        return canGoBack;
    }

    public boolean canGoForward() {
        return canGoForward;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Narrows the return type so that copies re-targeted during dispatch are still typed as this
     * class, and handlers need no cast.
     */
    @Override
    public BookNavigationEvent copyFor(Object newSource, EventTarget newTarget) {
        return (BookNavigationEvent) super.copyFor(newSource, newTarget);
    }

    @Override
    @SuppressWarnings("unchecked")
    public EventType<? extends BookNavigationEvent> getEventType() {
        return (EventType<? extends BookNavigationEvent>) super.getEventType();
    }
}
