// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit;

/** An RGB colour, each part 0-255. */
public final class Color {
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour parts must be 0-255: " + red + ", " + green + ", " + blue);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }
    public int asRGB() { return red << 16 | green << 8 | blue; }
    public boolean equals(Object o) { return o instanceof Color c && c.asRGB() == asRGB(); }
    public int hashCode() { return asRGB(); }
    public String toString() { return "Color[" + red + "," + green + "," + blue + "]"; }
}
