/*
 * Holds TcpDevice records as a JSON array of objects with name, type, address, identifier and
 * lastUsed, stored under the "devices" key. Each read parses the whole string, and each change
 * reads the list, edits it and rewrites the whole array. getDevices and findDevice filter that
 * full read.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.connection.ConnectionType;
import app.connection.DeviceRemovalPredicate;
import app.connection.TcpDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved devices, kept as one JSON array in the "saved_devices" preferences file, most recently
 * used first. The int only tells call sites apart.
 */
public final class DeviceStore {
    public final SharedPreferences preferences;

    public DeviceStore(Context context, int caller) {
        // The caller int is ignored, so every instance shares the same file.
        this.preferences = context.getSharedPreferences("saved_devices", Context.MODE_PRIVATE);
    }

    public final ArrayList<TcpDevice> getSavedDevices() {
        ArrayList<TcpDevice> devices = new ArrayList<>();
        // A malformed entry ends the read; the entries before it are kept.
        try {
            // The "[]" default makes an empty store read as an empty list.
            JSONArray array = new JSONArray(preferences.getString("devices", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // ConnectionType.valueOf throws IllegalArgumentException for an unknown type name,
                // and the catch below handles that together with JSON errors.
                devices.add(new TcpDevice(obj.getString("name"), ConnectionType.valueOf(obj.getString("type")),
                        obj.getString("address"), obj.getString("identifier"), obj.getLong("lastUsed")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            Log.e("DeviceManager", "Error reading saved devices", e);
        }
        return devices;
    }

    public final ArrayList<TcpDevice> getDevices(ConnectionType type) {
        ArrayList<TcpDevice> devices = new ArrayList<>();
        for (TcpDevice device : getSavedDevices()) {
            if (device.type == type) {
                devices.add(device);
            }
        }
        return devices;
    }

    public final TcpDevice findDevice(ConnectionType type, String identifier) {
        for (TcpDevice device : getDevices(type)) {
            // Returns the first match of that type, or null when there is none.
            if (device.identifier.equals(identifier)) {
                return device;
            }
        }
        return null;
    }

    /** Saves the device first in the list, in place of a saved one of the same type and identifier. */
    public final boolean addDevice(TcpDevice device) {
        ArrayList<TcpDevice> devices = getSavedDevices();
        // Removing matches first means the device appears only once, and adding at index 0 puts it
        // at the head of the list.
        devices.removeIf(new DeviceRemovalPredicate(device));
        devices.add(0, device);
        return save(devices);
    }

    public final boolean removeDevice(TcpDevice device) {
        ArrayList<TcpDevice> devices = getSavedDevices();
        // The && short-circuits, so nothing is written and false is returned when no entry
        // matched.
        return devices.removeIf(new DeviceRemovalPredicate(device)) && save(devices);
    }

    private boolean save(ArrayList<TcpDevice> devices) {
        JSONArray array = new JSONArray();
        try {
            for (TcpDevice device : devices) {
                JSONObject obj = new JSONObject();
                obj.put("name", device.name);
                obj.put("type", device.type.name());
                obj.put("address", device.address);
                obj.put("identifier", device.identifier);
                obj.put("lastUsed", device.lastUsed);
                array.put(obj);
            }
        } catch (JSONException e) {
            Log.e("DeviceManager", "Error saving devices", e);
            return false;
        }
        // commit() writes synchronously and returns whether it succeeded, and that result is what
        // addDevice and removeDevice return.
        return preferences.edit().putString("devices", array.toString()).commit();
    }
}
