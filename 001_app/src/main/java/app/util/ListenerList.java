package app.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one group, in the order they were added. A fire loop iterates a snapshot, so a
 * listener may remove itself (or add one) while it is being called.
 */
public class ListenerList extends CopyOnWriteArrayList {
}
