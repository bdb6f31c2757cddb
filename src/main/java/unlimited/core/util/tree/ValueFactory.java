/*
 * Makes TreeNode values, either parsed from serialised strings or as a default for new nodes.
 */
package unlimited.core.util.tree;

public abstract class ValueFactory<T extends TreeValue>
{
    public abstract T createValue(String string);
    public abstract T createDefault();
}
