package de.fenvonia.callabike.tutorial.event;

/**
 * This event is sent after a login.
 */
public class LoginSuccessEvent {
}
