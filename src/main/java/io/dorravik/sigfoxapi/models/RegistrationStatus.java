/*
 * Progress of a registration job, with a total, a done flag and a nested success count.
 */
package io.dorravik.sigfoxapi.models;

public class RegistrationStatus
{
    public Integer total;
    public Boolean jobDone;
    public Status status;

    public class Status
    {
       public Integer success;
    }
}
