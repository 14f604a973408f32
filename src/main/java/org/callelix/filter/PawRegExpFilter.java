/*
 * Holds one filter's settings, filled through its setters and addRegExp. Only the expression list
 * is created up front, so the string fields stay null until they are set.
 */
package org.callelix.filter;

import java.util.Vector;

/**
 * A reg-filter of PawRegFilter's configuration: its type ("replace" or "size"), status, name,
 * description, the size file of a size filter, and its expressions.
 */
public class PawRegExpFilter {

    private String type;
    private String status;
    private String name;
    private String description;
    private String file;
    /**
     * The Vector keeps expressions in the order they were added. getRegExp hands out this live
     * list, so a caller's changes show in the filter.
     */
    private final Vector<PawRegExp> regExp = new Vector<PawRegExp>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Vector<PawRegExp> getRegExp() {
        return regExp;
    }

    /**
     * Each call appends a new pair, and duplicates are kept.
     */
    public void addRegExp(String match, String subst) {
        regExp.add(new PawRegExp(match, subst));
    }
}
