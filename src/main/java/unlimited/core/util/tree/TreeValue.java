package unlimited.core.util.tree;

/**
 * asString output must not contain "#", since serialised trees are split on it.
 */
public interface TreeValue
{
    /**
     * Create a value from its string representation.
     * @param entry the string representation, as returned by asString()
     * @return the parsed value
     */
    public TreeValue parse(String entry);
    
    /**
     * String representation of this value, used when a tree is serialised.
     * @return the string representation
     */
    public String asString();
}
