/*
 * Typed read and write of values by string key; each getter takes a default, which PrefStore
 * returns for keys it has not stored.
 */
package de.fenvonia.callabike.store;

public interface KeyValueStore {

    int getInt(String key, int dft);
    
    void putInt(String key, int value);
    
    boolean getBoolean(String key, boolean dft);
    
    void putBoolean(String key, boolean value);
    
    void putString(String key, String value);
    
    String getString(String key, String dft);

}
