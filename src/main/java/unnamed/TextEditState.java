/*
 * Holds two text buffers for subclasses, each created empty on construction.
 */
package unnamed;

public abstract class TextEditState
{
    public CStringBuffer primaryBuffer;
    public CStringBuffer secondaryBuffer;
    
    public TextEditState() 
    {
        primaryBuffer = new CStringBuffer();
        secondaryBuffer = new CStringBuffer();
    }
}
