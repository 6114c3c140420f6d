/*
 * Result of a registration submission: a total, the ids whose transfer failed, and a job id.
 */
package io.dorravik.sigfoxapi.models;

import java.util.List;

public class RegistrationResponse
{
    public Integer total;
    public List<String> transferFailed;
    public String jobId;
}
