package de.fenvonia.callabike.tutorial.event;

/**
 * A simple Event to dismiss a dropdown menu.
 */
public class DismissDropDownEvent {
}
