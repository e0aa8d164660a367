/*
 * Growable list of (x, y) pairs kept in two parallel short arrays that are always resized
 * together, so index i of each belongs to one pair. Pairs are appended with add or addAll, moved
 * one by one into another instance with moveLastTo, and read by position. clear empties the list
 * but keeps its capacity.
 */
package com.quadetix.life.model;

import java.util.Arrays;

public class CacheArray {

    private short[] xArray = new short[128];
    private short[] yArray = new short[128];
    private int usedSize = 0;

    public void add(int x, int y) {
        if (xArray.length == usedSize) {
            xArray = grow(xArray, 128);
            yArray = grow(yArray, 128);
        }
        // The cast keeps only the low 16 bits, so coordinates must fit the short range.
        xArray[usedSize] = (short) x;
        yArray[usedSize] = (short) y;
        usedSize += 1;
    }


    public void addAll(CacheArray anotherArray) {
        int expectedSize = usedSize + anotherArray.usedSize;
        if (xArray.length < expectedSize) {
            xArray = grow(xArray, expectedSize);
            yArray = grow(yArray, expectedSize);
        }
        System.arraycopy(anotherArray.xArray, 0, xArray, usedSize, anotherArray.usedSize);
        System.arraycopy(anotherArray.yArray, 0, yArray, usedSize, anotherArray.usedSize);
        usedSize += anotherArray.usedSize;
    }

    /**
     * Pops the last pair and appends it to anotherArray; it must not be called when size is 0.
     */
    public void moveLastTo(CacheArray anotherArray) {
        usedSize -= 1;
        anotherArray.add(xArray[usedSize], yArray[usedSize]);
    }

    private short[] grow(short[] array, int minimumSize) {
        int oldCapacity = array.length;
        // Capacity grows by half, e.g. 128 becomes 192; if that is still below minimumSize,
        // minimumSize plus half of it is used instead.
        int newCapacity = oldCapacity + (oldCapacity >> 1);
        if (newCapacity < minimumSize) {
            newCapacity = minimumSize + (minimumSize >> 1);
        }
        return Arrays.copyOf(array, newCapacity);
    }

    public int getX(int position) {
        return xArray[position];
    }

    public int getY(int position) {
        return yArray[position];
    }

    public void clear() {
        usedSize = 0;
    }

    public int size() {
        return usedSize;
    }
}
