/*
 * Holds one dictionary row as DicDao maps it; the constructor also works out whether a Strong code
 * is Hebrew or Greek from its first letter.
 */
package net.jalrenex.db.entity;

/**
 * One dictionary entry. strong is set only in Strong dictionaries, with hebrewDatabase or
 * greeceDatabase telling which. The definition and prn/org/use/ref may be null.
 */
public class Dic {

    public int id;
    public String word;
    public String cat;
    public String strong;
    public boolean hebrewDatabase;
    public boolean greeceDatabase;
    public String prn;
    public String org;
    public String use;
    public String ref;
    private String deffinition;

    public Dic(int id, String word, String cat, String strong, String deffinition, String prn, String org,
            String use, String ref) {
        this.id = id;
        this.word = word;
        this.cat = cat;
        this.strong = strong;
        this.deffinition = deffinition;
        this.prn = prn;
        this.org = org;
        this.use = use;
        this.ref = ref;
        if (strong != null) {
            // Example: "|G25¦" loses its bar, becomes "G25¦" after upper-casing and starts with G,
            // so greeceDatabase is true; "h7225" sets hebrewDatabase. With strong null, or any
            // other first letter, both flags stay false.
            String code = strong.replace("|", "").trim().toUpperCase();
            hebrewDatabase = code.startsWith("H");
            greeceDatabase = code.startsWith("G");
        }
    }

    /**
     * HTML definition.
     */
    public String getDeffinition() {
        return deffinition;
    }
}
