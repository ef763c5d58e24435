/*
 * Holds a Properties table plus two CStringBuffer fields for a file name and a value, all created
 * empty.
 */
package unnamed;

import java.util.Properties;

public final class SettingsStore extends StoredObject
{
    // Instance fields

    public Properties settings;
    public CStringBuffer fileName = new CStringBuffer();
    public CStringBuffer value = new CStringBuffer();

    // Constructors

    public SettingsStore()
    {
        this.settings = new Properties();
    }

}
