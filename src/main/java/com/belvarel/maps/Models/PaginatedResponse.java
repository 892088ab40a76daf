/*
 * Mirrors one JSON page: its number, the last page number and its items.
 */
package com.belvarel.maps.Models;

import java.util.List;

public class PaginatedResponse<T> {
    public int current_page;
    public int last_page;
    public List<T> data;
}
