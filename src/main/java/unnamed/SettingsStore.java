package unnamed;

import java.util.Properties;

public final class SettingsStore extends StoredObject
{
    // Instance fields

    public Properties settings;

    // Constructors

    public SettingsStore()
    {
        // Starts with an empty property set rather than null.
        this.settings = new Properties();
    }

}
