package model;

/**
 * One applied-filter chip: the filter's key (also read as its name, e.g. "gender", "village",
 * "date_range") and the value chosen for it.
 */
public class FilterItem {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return key;
    }

    public void setName(String name) {
        this.key = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
