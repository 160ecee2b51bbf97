// Stand-in for androidx.renderscript: the size of an allocation.
package androidx.renderscript;

public class Type {
    final int x, y;

    Type(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
