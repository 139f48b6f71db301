package bradavik.common.sort;

public class Sort
{
    /** 
     * Sorts, using merge sort, the specified array. 
     * The target objects in the array must implement IComparable, 
     * they will be sorted in a non-decreasing order 
     * in respect to this interface. 
     * @param target Objects to be sorted in an array of IComparable entries.
     */
    public static void sort(IComparable[] target)
    {
        // Both arrays must start with the same content, because each recursion level sorts from
        // one array into the other.
        int length = target.length;
        IComparable[] clone = new IComparable[length];
        // Work copy used as the merge source
        System.arraycopy(target, 0, clone, 0, length);
        // Null elements are not allowed, since every comparison calls tmCompareTo on them.
        sort(clone, target, 0, length, 0);
    }

    // Sorts aDest in the range [aLow, aHigh), using aSrc as auxiliary storage.
    private static void sort(IComparable[] aSrc, IComparable[] aDest, int aLow, int aHigh, int aOff)
    {
        // aOff maps indexes in aDest to indexes in aSrc; its sign flips at each level as the two
        // arrays swap roles.
        int length = aHigh - aLow;
        // Insertion sort on small ranges
        if (length < 7)
        {
            for (int i = aLow; i < aHigh; i++)
            {
                for (int j = i; j > aLow && (aDest[j - 1].tmCompareTo(aDest[j]) > 0); j--)
                {
                    swap(aDest, j, j - 1);
                }
            }
            return;
        }

        int destLow = aLow;
        int destHigh = aHigh;
        aLow += aOff;
        aHigh += aOff;
        // Example: aLow 0 and aHigh 10 give mid 5, and each half of 5 goes to the insertion sort.
        int mid = ((aLow + aHigh) >> 1) & 0x7fffffff;
        sort(aDest, aSrc, aLow, mid, -aOff);
        sort(aDest, aSrc, mid, aHigh, -aOff);

        // Halves already in order, just copy
        if (aSrc[mid - 1].tmCompareTo(aSrc[mid]) <= 0)
        {
            System.arraycopy(aSrc, aLow, aDest, destLow, length);
            return;
        }

        // Merge
        for (int i = destLow, p = aLow, q = mid; i < destHigh; i++)
        {
            // Taking the left element on ties keeps the sort stable.
            if (q >= aHigh || p < mid && aSrc[p].tmCompareTo(aSrc[q]) <= 0)
            {
                aDest[i] = aSrc[p++];
            }
            else
            {
                aDest[i] = aSrc[q++];
            }
        }
    }

    private static void swap(Object[] array, int i, int j)
    {
        Object tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }
}
