package org.callelix.filter;

/**
 * One expression of a PawRegFilter: what to match and what to put in its place.
 */
public class PawRegExp {

    private final String match;
    private final String subst;

    public PawRegExp(String match, String subst) {
        this.match = match;
        this.subst = subst;
    }

    public String getMatch() {
        return match;
    }

    public String getSubst() {
        return subst;
    }
}
