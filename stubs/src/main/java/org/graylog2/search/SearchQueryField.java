// Stand-in for the host server's search query field: the server that loads the plug-ins is not part of this project.
package org.graylog2.search;

public final class SearchQueryField {
    private final String dbField;
    private final Type fieldType;

    private SearchQueryField() {
        this(null);
    }

    private SearchQueryField(String dbField) {
        this(dbField, Type.STRING);
    }

    private SearchQueryField(String dbField, Type fieldType) {
        this.dbField = dbField;
        this.fieldType = fieldType;
    }

    /** A string field searched under the given database field name. */
    public static SearchQueryField create(String dbField) {
        return new SearchQueryField(dbField);
    }

    /** A field of the given value type (e.g. DATE) searched under the given database field name. */
    public static SearchQueryField create(String dbField, Type fieldType) {
        return new SearchQueryField(dbField, fieldType);
    }

    public String getDbField() {
        return dbField;
    }

    public Type getFieldType() {
        return fieldType;
    }

    /** The value type of a field that entity lists can search and sort on. */
    public enum Type {
        STRING, DATE, OBJECT_ID, BOOLEAN, LONG, INT, DOUBLE
    }
}
