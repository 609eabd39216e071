/*
 * A plain holder for a named map of string settings; the name and the map both start null and
 * change only through the setters.
 */
package me.ads.user;

import java.util.HashMap;

public class Config {

    private HashMap<String, String> values;
    private String name;

    public Config() {
    }

    public void setValues(HashMap<String, String> values) {
        this.values = values;
    }

    public HashMap<String, String> getValues() {
        return values;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
