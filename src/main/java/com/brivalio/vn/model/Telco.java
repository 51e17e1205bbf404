package com.brivalio.vn.model;

public class Telco {

    private String id;
    private String name;

    public Telco(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
