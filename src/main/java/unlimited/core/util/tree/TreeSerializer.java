package unlimited.core.util.tree;

import java.util.Arrays;
import java.util.Iterator;

public class TreeSerializer
{
    /**
     * Serialise a tree so that it can be read back with TreeSerializer.deserialize()
     * @param tree
     * @return The tree as String
     */
    public static <T extends TreeValue> String serialize(TreeNode<T> tree)
    {
        return serializeNode(tree);
    }
    
    /**
     * Writes preorder: each node's toString, then its children in name order. This is exactly the
     * order readFrom expects.
     */
    private static <T extends TreeValue> String serializeNode(TreeNode<T> tree)
    {
        StringBuilder sb = new StringBuilder();

        sb.append(tree);
        
        for (TreeNode<T> t : tree.getSortedChildren())
            sb.append(serializeNode(t));
        
        return sb.toString();
    }
    
    public static <T extends TreeValue> TreeNode<T> deserialize(String tree, ValueFactory<T> vf)
    {
        // split drops trailing empty strings, so the final "#" adds no extra field.
        Iterator<String> n = Arrays.asList(tree.split(TreeNode.SEPARATOR)).iterator();
        
        return new TreeNode<T>(n, vf);
    }
}
