package tv.accedo.one.core.model;

/**
 * Common type of the actions that navigate to a screen inside the app (a page or an internal
 * destination). It is not one of the serialized kinds.
 */
public interface OneActionNavigate {
}
