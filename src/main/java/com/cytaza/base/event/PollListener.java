/*
 * Declares one callback per poll event type, each receiving the PollEvent. PollEventDispatcher
 * calls listeners in the order they were added, on the dispatching thread.
 */
package com.cytaza.base.event;

/**
 * Told of poll events by PollEventDispatcher.
 */
public interface PollListener {

    public void pollCreated(PollEvent event);

    public void pollDeleted(PollEvent event);

    public void userVoteAdded(PollEvent event);

    public void anonymousVoteAdded(PollEvent event);

    public void userVoteChanged(PollEvent event);

    public void anonymousVoteChanged(PollEvent event);

    public void userVoteRemoved(PollEvent event);

    public void anonymousVoteRemoved(PollEvent event);
}
