/*
 * One radio reading, with its rssi kept as text for Message to parse.
 */
package io.dorravik.sigfoxapi.models;

public class RadioInfo
{
    public String rssi;

}
