package androidx.core;

/**
 * The values in each array run in ascending order. The arrays are public and mutable, so a write
 * to any element is seen by every reader.
 */
public final class R$styleable {
    public static final int[] a = new int[]{16843173, 16843551, 2130968621};
    public static final int[] b = new int[]{2130968737, 2130968738, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743};
    public static final int[] c = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968735, 2130968744, 2130968745, 2130968746, 2130968980};
    public static final int[] d = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] e = new int[]{16843173, 16844052};
}
