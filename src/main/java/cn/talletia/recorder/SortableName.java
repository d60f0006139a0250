/*
 * Pairs a name with an index. compareName compares the other name to this one, so sorting gives
 * descending name order.
 */
package cn.talletia.recorder;

    public class SortableName implements Comparable {

        public int compareName(SortableName another) {
            return another.name.compareTo(this.name);
        }

        @Override
        public int compareTo(Object another) {
            return compareName((SortableName) another);
        }

        String name;
        int index;
    }
