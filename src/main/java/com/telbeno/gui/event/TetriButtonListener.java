/*
 * Declares two no-argument, no-result callbacks that an implementer supplies for button events.
 */
package com.telbeno.gui.event;

public interface TetriButtonListener {

    public void buttonActivated();

    public void buttonPressed();

}
