package androidx.recyclerview;

/**
 * The values run in ascending order. The array is mutable, so any element write is shared with all
 * readers.
 */
public final class R$styleable {
    public static final int[] a = new int[]{16842948, 16842987, 16842993, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968770, 2130968893, 2130968911, 2130968917};
}
