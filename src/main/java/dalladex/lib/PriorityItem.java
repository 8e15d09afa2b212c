/*
 * Pairs a name with a priority; the name-only constructor starts at 500, the lowest value
 * isHighPriority still counts as high.
 */
package dalladex.lib;

class PriorityItem {
    String name;
    int priority;

    PriorityItem(final String name) {
        this.name = name;
        this.priority = 500;
    }

    PriorityItem() {
    }

    PriorityItem(final PriorityItem priorityItem) {
        this.name = priorityItem.name;
        this.priority = priorityItem.priority;
    }

    final boolean isHighPriority() {
        return this.priority >= 500;
    }
}
