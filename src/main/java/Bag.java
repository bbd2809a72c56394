import java.util.Vector;

/**
 * The party's items: names with their counts, in the order they were first got.
 */
public class Bag {

    /**
     * names and counts stay parallel: entry k of one always belongs with entry k of the other.
     */
    private final Vector names = new Vector();
    private final Vector counts = new Vector();

    /** Adds count of the item; a negative count takes away, and an entry with none left goes. */
    public void addItem(String name, int count) {
        int k = names.indexOf(name);
        if (k == -1) {
            if (count <= 0) {
                return;
            }
            names.addElement(name);
            counts.addElement(new Integer(count));
            return;
        }
        int left = countAt(k) + count;
        // A count never stays at zero or below. For example, 2 held plus -3 removes the entry from
        // both vectors.
        if (left <= 0) {
            names.removeElementAt(k);
            counts.removeElementAt(k);
        } else {
            counts.setElementAt(new Integer(left), k);
        }
    }

    public int count(String name) {
        int k = names.indexOf(name);
        return k == -1 ? 0 : countAt(k);
    }

    public int size() {
        return names.size();
    }

    public String nameAt(int k) {
        return (String) names.elementAt(k);
    }

    public int countAt(int k) {
        return ((Integer) counts.elementAt(k)).intValue();
    }
}
