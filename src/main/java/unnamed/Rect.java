/*
 * Mutable rectangle stored as left, top, width and height.
 */
package unnamed;

public final class Rect
{
    public int top = 0;
    public int width = 0;
    public int height = 0;

    public int left = 0;
    /**
     * Containment is inclusive, so edges may coincide: (0,0,10,10) contains (5,5,5,5) because 5+5
     * equals 10. Negative sizes are not normalised.
     */
    public final boolean contains(Rect rect)
    {
        if ((rect.left >= this.left) && (rect.left + rect.width <= this.left + this.width) && (rect.top >= this.top) && (rect.top + rect.height <= this.top + this.height))
        {
            return true;
        }
        return false;
    }

    public Rect(Rect rect) {
        this.left = rect.left;
        this.top = rect.top;
        this.width = rect.width;
        this.height = rect.height;
    }

    public Rect(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public Rect() {}
}
