/*
 * Plain field holder for a resource record. A type equal to TIPO_MAPA, "1", marks a map.
 */
package com.cymeria.fedme.app.common.model;

public class Resource {

    public static final String TIPO_MAPA = "1";

    public String id;
    public String idPost;
    public String url;
    public String fileName;
    public String title;
    public String description;
    public String type; // 1=Mapa
    public int resId;
}
