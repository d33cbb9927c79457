/*
 * Wraps a Hashtable whose int keys are boxed as Integer. load returns the size and starts
 * enumerations of values and keys, so it must run before nextValue, and calling nextValue more
 * than count times throws NoSuchElementException.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class IntMap {

    protected Hashtable map = new Hashtable(5);
    protected Enumeration valueEnum;
    protected Enumeration keyEnum;

    public void put(int key, Object value) {
        map.put(new Integer(key), value);
    }

    public Object get(int key) {
        return map.get(new Integer(key));
    }

    public void remove(int key) {
        map.remove(new Integer(key));
    }

    public int load() {
        int count = map.size();
        valueEnum = map.elements();
        keyEnum = map.keys();
        return count;
    }

    public Object nextValue() {
        return valueEnum.nextElement();
    }

    public void clear() {
        map.clear();
    }
}
