/*
 * Base term record. toString returns name, so string conversion shows the term's name.
 */
package com.cymeria.fedme.app.common.model;

public class Term {

    public String termId;
    public String name;
    public String slug;
    public String tax;

    @Override
    public String toString() {
        return name;
    }
}
