/*
 * Data holder for a device, with only its string id mapped.
 */
package io.dorravik.sigfoxapi.models;

public class Device
{
    public String id;

}
