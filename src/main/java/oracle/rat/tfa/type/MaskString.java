/*
 * Plain immutable pair that stores the expression as text. It compiles and applies nothing itself;
 * matching and replacing are left to its users.
 */
package oracle.rat.tfa.type;

/** One entry of mask_strings.xml: a regular expression and the text that replaces it in collections. */
public class MaskString {
    private final String original, replacement;

    public MaskString(String original, String replacement) {
        this.original = original;
        this.replacement = replacement;
    }

    public String getOriginal() { return original; }
    public String getReplacement() { return replacement; }
}
