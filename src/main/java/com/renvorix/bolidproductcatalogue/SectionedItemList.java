/*
 * Holds catalogue items ordered by label with a shared collator, plus a map from section letter to
 * the position where that section begins. rebuildSectionIndex records the first position at which
 * each key appears, so the index only lines up with sections when it is built after sortItems.
 * applyPendingChanges tells every registered listener that the list changed, queueing listener
 * additions and removals made during that pass. Iteration goes through ItemIterator, whose remove
 * edits the list and rebuilds the index.
 */
package com.renvorix.bolidproductcatalogue;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class SectionedItemList implements Iterable<CatalogueItem> {
    protected TreeMap<Character, Integer> sectionIndex = null;
    protected ArrayList<CatalogueItem> items = new ArrayList<CatalogueItem>();
    private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();
    /**
     * Shares the other instance's items, section index and listener list by reference, so changes
     * through either are seen by both; the pending queues stay per instance. A null argument keeps
     * the defaults.
     */
    protected SectionedItemList(SectionedItemList other) {
        if (other != null) {
            this.listeners = other.listeners;
            this.sectionIndex = other.sectionIndex;
            this.items = other.items;
            this.notifying = other.notifying;
        }
    }

    private final ArrayList<ChangeListener> pendingAdditions = new ArrayList<ChangeListener>();
    private final ArrayList<ChangeListener> pendingRemovals = new ArrayList<ChangeListener>();

    private boolean notifying = false;

    protected SectionedItemList() {
    }

    private ArrayList<CatalogueItem> getItems() {
        return items;
    }

    public int indexOf(CatalogueItem catalogueItem) {
        return items.indexOf(catalogueItem);
    }

    public boolean contains(CatalogueItem catalogueItem) {
        return items.contains(catalogueItem);
    }
    public CatalogueItem get(int position) {
        // Out-of-range positions, including negative ones, give null instead of throwing;
        // ItemIterator.next relies on this past the end.
        if (position > -1 && position < items.size()) return items.get(position);
        return null;
    }

    public TreeMap<String, Integer> getSectionIndex() {
        // Precondition: rebuildSectionIndex has run, since sectionIndex starts null. Returns a new
        // map with one-character string keys, such as {A=0, B=2}.
        TreeMap<String, Integer> result = new TreeMap<String, Integer>(new SectionKeyComparator());
        for (Map.Entry<Character, Integer> e: sectionIndex.entrySet()) {
            result.put(e.getKey().toString(), e.getValue());
        }
        return result;
    }

    /**
     * A listener that adds or removes listeners inside onChanged re-enters these synchronized
     * methods on the same thread, sees notifying set and is queued; other threads wait for the
     * lock. Additions are applied before removals, so a listener both added and removed in one
     * pass ends up absent.
     */
    protected synchronized void applyPendingChanges() {
        notifying = true;
        for (ChangeListener l: listeners) {
            l.onChanged();
        }
        notifying = false;
        listeners.addAll(pendingAdditions);
        listeners.removeAll(pendingRemovals);
        pendingAdditions.clear();
        pendingRemovals.clear();
    }

    protected void sortItems() {
        Collections.sort(items, new CatalogueItemComparator());
    }

    @Override
    public Iterator<CatalogueItem> iterator() {
        return new ItemIterator(0, this);
    }


    public CatalogueItem findById(int id) {
        for (CatalogueItem it: items) {
            // Linear scan; returns the first item whose entry id matches, or null.
            if (it.entry.id == id) return it;
        }
        return null;
    }

    public CatalogueItem findByType(LabeledItem item) {
        for (CatalogueItem i: items) {
            // Matches by reference identity, not equals.
            if (i.entry == item) return i;
        }
        return null;
    }

    // Items whose first letter is not in the alphabet fall into the '@' section.
    protected void rebuildSectionIndex() {
        // Clearing in place lets instances made by the copy constructor keep seeing the same
        // index.
        if (sectionIndex != null) {
            sectionIndex.clear();
        } else {
            sectionIndex = new TreeMap<Character, Integer>(new CyrillicCharComparator());
        }
        for (int i = 0; i < items.size(); i++) {
            int letterIndex = "@ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЁЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".indexOf(items.get(i).getEntry().firstLetter());
            if (letterIndex < 0) letterIndex = 0;
            Character key = "@ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЁЖЗИКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".charAt(letterIndex);
            // Only the first position per key is kept; for sorted labels Apple, Avocado, Banana
            // the index becomes A to 0 and B to 2.
            if (!sectionIndex.containsKey(key)){
                sectionIndex.put(key, i);
            }
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isFirstInSection(int position) {
        // Compares raw first letters of neighbours, not section keys, so adjacent items with
        // different letters that both fall into '@' each count as a section start. Precondition: 0
        // <= position < size().
        return position == 0 ||
                items.get(position - 1).getEntry().firstLetter() != items.get(position).getEntry().firstLetter();
    }

    public Comparator<String> getSectionComparator() {
        return new SectionKeyComparator();
    }

    private final class SectionKeyComparator  implements Comparator<String> {
        private final CyrillicCharComparator charComparator = new CyrillicCharComparator();
        @Override
        public int compare( String lx, String rx) {
            // Walks lx only and reads rx at the same index, so rx must be at least as long as lx;
            // with an equal prefix, a shorter lx sorts first.
            for (int i = 0; i < lx.length(); i++) {
                int compared = charComparator.compare(lx.charAt(i), rx.charAt(i));
                if (compared != 0) return compared;
            }
            if (rx.length() > lx.length()) return -1;
            return  0;
        }
    }

    private final class CyrillicCharComparator implements Comparator<Character> {
        @Override
        public int compare(Character lhs, Character rhs) {
            // Both comparators lazily build the one static collator under the same class lock.
            synchronized (CatalogueItemComparator.class) {
                if (collator == null) {
                    try {
                        collator = new RuleBasedCollator("&z < А << а < Б << б < В << в < Г << г < Д << д < Е << е < Ё << ё < Ж << ж < З << з < И << и < К << к < Л << л < М << м < Н << н < О << о < П << п < Р << р < С << с < Т << т < У << у < Ф << ф < Х << х < Ц << ц < Ч << ч < Ш << ш < Щ << щ < Ъ=ъ < Ы << ы < Ь=ь < Э << э < Ю << ю < Я << я");
                    } catch (Exception ex) {
                        // If the rule string fails to parse, the Russian locale collator is used
                        // instead.
                        collator = Collator.getInstance(new Locale("ru", "RU"));
                    }
                }
            }
            // Both characters are upper-cased first, so case never separates two section keys.
            return collator.compare(String.valueOf(Character.toUpperCase(lhs)), String.valueOf(Character.toUpperCase(rhs)));
        }
    }

    private final class CatalogueItemComparator implements Comparator<CatalogueItem> {
        @Override
        public int compare(CatalogueItem lhs, CatalogueItem rhs) {
            synchronized (CatalogueItemComparator.class) {
                if (collator == null) {
                    try {
                        collator = new RuleBasedCollator("&z < А << а < Б << б < В << в < Г << г < Д << д < Е << е < Ё << ё < Ж << ж < З << з < И << и < К << к < Л << л < М << м < Н << н < О << о < П << п < Р << р < С << с < Т << т < У << у < Ф << ф < Х << х < Ц << ц < Ч << ч < Ш << ш < Щ << щ < Ъ=ъ < Ы << ы < Ь=ь < Э << э < Ю << ю < Я << я");
                    } catch (Exception ex) {
                        collator = Collator.getInstance(new Locale("ru", "RU"));
                    }
                }
            }
            // Orders by the full entry label, using the same collator as the section keys.
            return collator.compare(lhs.getEntry().getLabel(), rhs.getEntry().getLabel());
        }
    }

    private static Collator collator;

    public synchronized void addListener(ChangeListener changeListener) {
        // While listeners are being notified, the change is queued until applyPendingChanges
        // finishes its pass.
        if (notifying) pendingAdditions.add(changeListener);
        else listeners.add(changeListener);
    }

    public synchronized void removeListener(ChangeListener changeListener) {
        if (notifying) pendingRemovals.add(changeListener);
        else listeners.remove(changeListener);
    }

    public interface ChangeListener {
        void onChanged();
    }

    public class ItemIterator implements Iterator<CatalogueItem> {
        /**
         * Position of the item that the next call to next returns.
         */
        int index;

        final SectionedItemList owner;
        protected ItemIterator(int startIndex, SectionedItemList owner) {
            index = startIndex;

            this.owner = owner;
            // A start equal to size is allowed and yields an empty iteration.
            if (startIndex > owner.items.size()) throw new ArrayIndexOutOfBoundsException(startIndex);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ItemIterator)) return false;
            ItemIterator that = (ItemIterator)o;
            // Equal only for the same owner instance and the same index.
            return that.index == index && that.owner == owner;
        }

        @Override
        public boolean hasNext() {
            return index < owner.size();
        }

        @Override
        public int hashCode() {
            return owner.hashCode() ^ (index * 103);
        }

        @Override
        public void remove() {
            // The item to remove is the one next() returned, just before index.
            index--;
            // Precondition: next was called since the last remove, so that the decremented index
            // is a valid position.
            if (owner.isFirstInSection(index)) {
                owner.getItems().remove(index);
                owner.rebuildSectionIndex();
            } else {
                owner.getItems().remove(index);
                // Later sections now start one position earlier.
                owner.rebuildSectionIndex();
            }
        }

        @Override
        public CatalogueItem next() {
            // Past the end this returns null and still advances index instead of throwing
            // NoSuchElementException.
            return owner.get(index++);
        }
    }
}
