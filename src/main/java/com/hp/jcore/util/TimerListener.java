package com.hp.jcore.util;

import java.util.EventObject;

/**
 * Receives the events of a {@link Timer} or {@link MultiTimer}.
 */
public interface TimerListener
{
    public void timerFired( EventObject evt );
}
