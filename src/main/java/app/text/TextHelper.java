/*
 * Static helpers that build strings by concatenation or by appending to a StringBuilder. Methods
 * that take a builder append to the caller's own builder and return its full contents, so earlier
 * text stays in front. Null strings and objects appear as the text null, as Java string
 * concatenation and StringBuilder.append produce.
 */
package app.text;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public class TextHelper {
    /**
     * Computes (i + j) * k + l in int arithmetic, for example i=2, j=3, k=4, l=1 gives 5*4+1=21;
     * results past the int range wrap around.
     */
    public static int mixIndex(int i, int j, int k, int l) {
        return (i + j) * k + l;
    }

    /**
     * Appends the view's toString() to msg and returns all of msg, not only the appended part.
     */
    public static String appendViewState(RecyclerView rv, StringBuilder msg) {
        msg.append(rv.toString());
        return msg.toString();
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends a then b to the caller's builder; for example a builder holding x with a and b
     * returns xab.
     */
    public static String appendTwo(StringBuilder msg, String a, String b) {
        msg.append(a);
        msg.append(b);
        return msg.toString();
    }

    /**
     * Appends the parser's position description, then the separator, and returns the builder's
     * whole text.
     */
    public static String appendPositionDescription(XmlPullParser parser, StringBuilder attrs, String colon) {
        attrs.append(parser.getPositionDescription());
        attrs.append(colon);
        return attrs.toString();
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Builds s, then the decimal form of i, then the given line ending; for example s=n, i=7,
     * newline=\n gives n7\n.
     */
    public static StringBuilder newBuilderWithInt(String s, int i, String newline) {
        return new StringBuilder().append(s).append(i).append(newline);
    }

    public static StringBuilder newBuilderPair(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static StringBuilder newBuilderTriple(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    /**
     * Writes packageName, the separator char and className into the caller's builder and returns
     * nothing; for example app, dot and Main give app.Main.
     */
    public static void appendWithChar(StringBuilder msg, String packageName, char dot, String className) {
        msg.append(packageName);
        msg.append(dot);
        msg.append(className);
    }

    /**
     * Uses Class.getName(), so a nested class appears with a $ separator, for example Outer$Inner.
     */
    public static String appendClassName(Class type, StringBuilder sb, String suffix) {
        sb.append(type.getName());
        sb.append(suffix);
        return sb.toString();
    }

    public static String concatInt(String s, int i) {
        return s + i;
    }

    /**
     * The int is written in decimal between the two strings, for example pre=size , size=3 and
     * post=; give size 3;.
     */
    public static String concatWithInt(String pre, int size, String post) {
        return pre + size + post;
    }

    /**
     * For example pre=[, pos=2, middle=,, end=5 gives [2,5].
     */
    public static String concatTwoInts(String pre, int pos, String middle, int end) {
        return pre + pos + middle + end;
    }

    public static String concatLong(String s, long l) {
        return s + l;
    }

    /**
     * The fragment is written through its toString(), and a null fragment appears as null.
     */
    public static String concatFragment(String pre, Fragment f, String post) {
        return pre + f + post;
    }

    /**
     * The file is written through File.toString(), which gives its path.
     */
    public static String concatFile(String pre, File f, String post) {
        return pre + f + post;
    }

    public static String concatPair(String a, String b) {
        return a + b;
    }
}
