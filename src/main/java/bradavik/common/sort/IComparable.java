package bradavik.common.sort;

/**
 * Ordering contract used by Sort.sort.
 */
public interface IComparable
{
    // Compares this object with the given object.
    // Returns a negative integer, zero, or a positive integer
    // if this object is less than, equal to, or greater than the given object.
    int tmCompareTo(IComparable other);
}
