/*
 * Holds one id and pac pair; only this package can construct it.
 */
package io.dorravik.sigfoxapi.models;

public class DeviceRegistrationInfo
{
    public String id;
    public String pac;

    DeviceRegistrationInfo(String id, String pac)
    {
        this.id = id;
        this.pac = pac;
    }
}
