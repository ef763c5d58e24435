/*
 * Holds one file name buffer, created together with the holder.
 */
package unnamed;

public final class StateHolder {
    public CStringBuffer fileName = new CStringBuffer();
}
