/*
 * Builds a registration body for exactly one device: an empty prefix and an ids list holding a
 * single id and pac entry.
 */
package io.dorravik.sigfoxapi.models;

import java.util.ArrayList;
import java.util.List;

public class RegistrationRequest
{
    public String prefix;
    public List<DeviceRegistrationInfo> ids;

    public RegistrationRequest(String deviceId, String pac)
    {
        prefix = "";
        ids = new ArrayList<>();
        ids.add(new DeviceRegistrationInfo(deviceId, pac));
    }
}
