/*
 * Holds the first page of items under an "addons" JSON key.
 */
package com.belvarel.maps.Models;

public class InitialRequest<T> {
    public PaginatedResponse<T> addons;
}
