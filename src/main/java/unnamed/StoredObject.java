package unnamed;

/**
 * Empty base of the stored records (SettingsStore).
 */
public abstract class StoredObject {
}
