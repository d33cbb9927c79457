/*
 * Declares an empty public class with no members; Dispatcher.loadSprite takes one as a parameter.
 */
package unnamed;

public class ActionHost {
}
