// Stand-in for androidx.renderscript's blur: a box blur of the given radius, done in Java.
package androidx.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    public void setInput(Allocation in) {
        input = in;
    }

    /**
     * Blurs with a box average in a horizontal pass and then a vertical pass, with the radius
     * rounded to a whole pixel, whereas the library's intrinsic applies a Gaussian blur.
     */
    public void forEach(Allocation out) {
        int w = input.type.x, h = input.type.y, r = Math.round(radius);
        int[] tmp = new int[w * h];
        pass(input.pixels, tmp, w, h, 1, w, r);
        pass(tmp, out.pixels, h, w, w, 1, r);
    }

    /** Averages each pixel with its r neighbours on either side along lines of len pixels. */
    private static void pass(int[] src, int[] dst, int len, int lines, int step, int lineStride, int r) {
        for (int l = 0; l < lines; l++)
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int j = Math.max(0, i - r); j <= Math.min(len - 1, i + r); j++, n++) {
                    int c = src[l * lineStride + j * step];
                    a += c >>> 24;
                    red += c >> 16 & 255;
                    g += c >> 8 & 255;
                    b += c & 255;
                }
                dst[l * lineStride + i * step] = a / n << 24 | red / n << 16 | g / n << 8 | b / n;
            }
    }
}
