package cn.m4399.recharge.model;

import java.util.Arrays;

/**
 * The amounts a channel takes: either "min-max", any whole amount between, or a list of card
 * values such as "10,20,50".
 */
public class MoneyRange {

    private final boolean anyAmount;
    private final int[] values;

    public MoneyRange(String range) {
        // Any dash makes it a min-max range, so "10-100" gives min 10 and max 100.
        anyAmount = range.contains("-");
        String[] parts = range.split(anyAmount ? "-" : ",");
        values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Blank or non-numeric parts throw NumberFormatException, so an empty range string
            // fails here.
            values[i] = Integer.parseInt(parts[i].trim());
        }
        // The later lookups rely on sorted values: getMin, getMax, the binary search and the first
        // match in getMinFor.
        Arrays.sort(values);
    }

    public boolean isAnyAmount() {
        return anyAmount;
    }

    public int getMin() {
        return values[0];
    }

    public int getMax() {
        return values[values.length - 1];
    }

    public boolean contains(int money) {
        if (anyAmount) {
            return money >= getMin() && money <= getMax();
        }
        return Arrays.binarySearch(values, money) >= 0;
    }

    /**
     * @return the largest value that covers money, or -1 if none does
     */
    public int getMaxFor(int money) {
        // For "10,20,50" and 30 this gives 50; for 60 it gives -1.
        return getMax() >= money ? getMax() : -1;
    }

    /**
     * @return the smallest value that covers money, or -1 if none does
     */
    public int getMinFor(int money) {
        // The values are sorted, so the first match is the smallest. For example, "10,20,50" with
        // 15 gives 20.
        for (int value : values) {
            if (value >= money) {
                return value;
            }
        }
        return -1;
    }
}
