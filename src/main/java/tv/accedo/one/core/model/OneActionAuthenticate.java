package tv.accedo.one.core.model;

/**
 * Marks the actions that take the user through authentication (login, register, second-screen
 * login).
 */
public interface OneActionAuthenticate {
}
