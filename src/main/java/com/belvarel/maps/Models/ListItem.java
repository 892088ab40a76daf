/*
 * Gives each list entry an id and title; Addon adds no fields.
 */
package com.belvarel.maps.Models;

public class ListItem {
    public int id;
    public String title;

    public static class Addon extends ListItem {
    }
}
