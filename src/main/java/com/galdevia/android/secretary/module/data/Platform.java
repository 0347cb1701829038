/*
 * Mutable data holder for one platform: a name, a numeric id, an entro string, and arrays of
 * OperationSystem, ScreenReader and ProductVersion entries, each with a plain getter and setter.
 */
package com.galdevia.android.secretary.module.data;

public class Platform {
    private String name;
    private int id;
    /**
     * Setters store the given array reference and getters return that same reference, so changes
     * made through either side show up in the other.
     */
    private OperationSystem[] operations;
    private ScreenReader[] readers;
    private String entro;
    private ProductVersion[] versions;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public OperationSystem[] getOperations() {
        return operations;
    }

    public void setOperations(OperationSystem[] operations) {
        this.operations = operations;
    }

    public ScreenReader[] getReaders() {
        return readers;
    }

    public void setReaders(ScreenReader[] readers) {
        this.readers = readers;
    }

    public String getEntro() {
        return entro;
    }

    public void setEntro(String entro) {
        this.entro = entro;
    }

    public ProductVersion[] getVersions() {
        return versions;
    }

    public void setVersions(ProductVersion[] versions) {
        this.versions = versions;
    }
}
