package app.support;

/**
 * Constructed by the save and load tasks and dropped; it holds nothing.
 */
public class Initializer {
}
