package com.jaltatia.cas.upgrade.step;

import com.datastax.driver.core.DataType;

/**
 * A column of a table to create: its name and type.
 */
public class ColumnDefinition {

    private final String name;
    private final DataType type;

    public ColumnDefinition(String name, DataType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        // Produces the "name type" fragment of a CREATE TABLE column list, such as "id int".
        return name + " " + type;
    }
}
