/*
 * Generic wrapper for one page of results, held in the data list.
 */
package io.dorravik.sigfoxapi.models;

import java.util.List;

public class PageResponse<T>
{
    public List<T> data;
}
