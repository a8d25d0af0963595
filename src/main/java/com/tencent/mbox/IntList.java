/*
 * A growable list of ints backed by an array that starts with 30 slots and grows by 30 when full;
 * the screen argument is not used.
 */
package com.tencent.mbox;

public final class IntList
{

    public IntList(ClientScreen screen)
    {
        values = new int[30];
        count = 0;
    }

    public final int valueAt(int index)
    {
        return values[index];
    }

    protected final void add(int value)
    {
        // Grows once count reaches capacity, so the 31st add makes a 60-slot array.
        if(count > values.length - 1)
        {
            int copy[] = new int[values.length];
            System.arraycopy(values, 0, copy, 0, copy.length);
            values = null;
            values = new int[copy.length + 30];
            System.arraycopy(copy, 0, values, 0, copy.length);
        }
        values[count] = value;
        count++;
    }

    public final int size()
    {
        return count;
    }

    protected final void clear()
    {
        count = 0;
        values = null;
        values = new int[30];
    }

    private int values[];
    private int count;
}
