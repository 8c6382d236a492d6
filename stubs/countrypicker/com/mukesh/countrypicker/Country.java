// Stand-in for the country-picker library's Country, which no registry here serves: an ISO code
// with its name.
package com.mukesh.countrypicker;

public class Country {
    private final String code;
    private String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
