/*
 * Message data with radio readings, which getBestRssi reduces to the strongest signal.
 */
package io.dorravik.sigfoxapi.models;

import java.util.List;

public class Message
{
    public Long time;
    public String device;
    public String linkQuality;
    public Integer seqNumber;
    public List<RadioInfo> rinfos;

    public double getBestRssi()
    {
        // Returned when rinfos is null or empty; otherwise the largest parsed value wins, so
        // "-120.5" and "-98" give -98.0.
        double rssi = -200.0;
        if (rinfos != null) {
            for (RadioInfo info : rinfos) {
                double thisRssi = Double.parseDouble(info.rssi);
                if (rssi < thisRssi) rssi = thisRssi;
            }
        }
        return rssi;
    }
}
