/*
 * A Post subtype that adds no fields or behavior.
 */
package com.cymeria.fedme.app.common.model;

public class GR extends Post
{
    public GR()
    {
        super();
    }
}
