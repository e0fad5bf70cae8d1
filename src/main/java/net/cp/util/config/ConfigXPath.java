/*
 * Wraps a DOM node and runs XPath queries against it to read configuration values (text, comments,
 * CDATA sections and attributes) and to write text and attribute values. Every path-based lookup
 * goes through getNodeList, which evaluates the expression with the wrapped node as context, so
 * relative paths such as "." resolve from that node; getNode then keeps only the first match.
 * Methods without a path act on the wrapped node itself, and getConfigXPath(s) wrap matched nodes
 * in new instances for further relative queries. Getters throw ConfigXPathException when nothing
 * is found, while the NoException variants return null.
 */
package net.cp.util.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerException;

import net.cp.util.log.Log;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ConfigXPath
{
    /** Logger */
    private static final Log log = Log.getInstance(ConfigXPath.class);

    /**
     * Context node for every query and the node read or written by the path-less methods.
     */
    private Node doc = null;
    private XPathContext xpathSupport = null;
    private PrefixResolverDefault prefixResolver = null;
    
    public ConfigXPath(Node doc)
    {
        this.doc = doc;
        // Built once per instance and reused by every query in getNodeList.
        xpathSupport = new XPathContext();
        // Resolves namespace prefixes in expressions from the declarations in scope at the wrapped
        // node.
        prefixResolver = new PrefixResolverDefault(doc);
    }

    public ConfigXPath(Node doc, boolean clone)
    {
        this(doc);
    }

    public String getTextValue(String nodePath) throws ConfigXPathException
    {
        // The no-exception variant returns null both when the path matches nothing and when the
        // first matched node has no text child, so both cases reach the throw.
        String value = getTextValueNoException(nodePath);
        if(value == null)
        {
            throw new ConfigXPathException("No text value under node='" + nodePath + "'.");
        }
        return value;
    }
    
    public String getTextValueNoException(String nodePath)
    {
        // Combines getNode (first match or null) with the null-tolerant text lookup; for example,
        // "<a> hi </a>" under path "a" gives "hi".
        return getTextValue(getNode(nodePath));
    }
    
    /**
     * Returns string with text value of this node
     */
    public String getTextValue() throws ConfigXPathException
    {
        String value = getTextValue(doc);
        if(value == null)
        {
            throw new ConfigXPathException("No text value under node='" + doc.getNodeName() + "'.");
        }
        return value;
    }

    /**
     * Set the value of the text in this node
     */
    public void setTextValue(String textValue) throws ConfigXPathException
    {
        // Overwrites every text child of the wrapped node; a node with no text child is left as it
        // is, without an exception.
        setTextValue(doc, textValue);
    }

    /**
     * Returns string with text of the comment in a node pointed by the XPath
     */
    public String getCommentValue(String nodePath) throws ConfigXPathException
    {
        Node   node  = getNode(nodePath);
        // A path that matches nothing passes a null node, which the helper reports using the path
        // in its message.
        return getCommentValue(nodePath, node);
    }

    public String getCommentValue() throws ConfigXPathException
    {
        return getCommentValue(doc.getNodeName(), doc);
    }

    
    /**
     * Returns string with text of the CDATA section in a node pointed by the XPath
     */
    public String getCDataValue(String nodePath) throws ConfigXPathException
    {
        Node   node  = getNode(nodePath);
        return getCDataValue(nodePath, node);
    }

    public String getCDataValue() throws ConfigXPathException
    {
        return getCDataValue(doc.getNodeName(), doc);
    }
    
    public Iterator getAttrNames() throws ConfigXPathException
    {
        // "." selects the wrapped node itself, so this lists its own attribute names.
        return getAttrNames(".");
    }
    
    public Iterator getAttrNames(String nodePath) throws ConfigXPathException
    {
        Node node = getNode(nodePath);
        return getAttrNames(node);
    }
    
    public String getAttrValue(String nodePath, String attributeName) throws ConfigXPathException
    {
        Node node = getNode(nodePath);
        return getAttrValue(nodePath, node, attributeName);
    }

    public String getAttrValue(String attributeName) throws ConfigXPathException
    {
        return getAttrValue(doc.getNodeName(), doc, attributeName);
    }

    /**
     * Sets the attribute value for this node
     */
    public void setAttrValue(String attributeName, String attributeValue) throws ConfigXPathException
    {
        // Only an attribute that already exists is changed; the node is not given a new one.
        setAttrValue(doc.getNodeName(), doc, attributeName, attributeValue);
    }

    
    /*
     * Returns ConfigXPath for the node pointed by XPath
     */
    public ConfigXPath getConfigXPath(String nodePath) throws ConfigXPathException
    {
        NodeList nodeList = getNodeList(nodePath);        
        // Only the first matched node is wrapped; the new instance builds its own context and
        // resolver, with that node as the context for later relative paths.
        if(nodeList != null && nodeList.getLength() > 0) return new ConfigXPath(nodeList.item(0));
        else throw new ConfigXPathException("The XPath='" + nodePath + "' does not exist");
    }


    /*
     * Returns List of ConfigXPath objects for the nodes pointed by XPath, 
     * null if no nodes present.
     */
    public List getConfigXPathsNoException(String nodePath)
    {
        NodeList nodeList = getNodeList(nodePath);        
        int len = 0;
        // Returns null both for an expression that fails (already logged by getNodeList) and for
        // no match, never an empty list.
        if(nodeList == null || (len = nodeList.getLength()) == 0) return null;
        else
        {
            List   list  = new ArrayList();
            
            for(int idx=0; idx<len; idx++)
            {
                list.add(new ConfigXPath(nodeList.item(idx)));
            }
            
            return list;
        }
    }

    /*
     * Returns List of ConfigXPath objects for the nodes pointed by XPath 
     */
    public List getConfigXPaths(String nodePath) throws ConfigXPathException
    {
        List list = getConfigXPathsNoException(nodePath);        
        // Turns the null result of the no-exception variant into an exception naming the path.
        if(list == null || list.size() == 0) throw new ConfigXPathException("The XPath='" + nodePath + "' does not exist");
        return list;
    }
    
    /**
     * Returns the first direct CDATA child's data untrimmed; a null node and a node without CDATA
     * children both throw.
     */
    private String getCDataValue(String nodePath, Node node) throws ConfigXPathException
    {
        if (node != null)
        {
            NodeList cDataList = node.getChildNodes();
            int      len       = cDataList.getLength();

            for (int j = 0; j < len; j++)
            {
                Node data = cDataList.item(j);

                if (data.getNodeType() == Node.CDATA_SECTION_NODE)
                {
                    CDATASection section = (CDATASection) data;

                    return section.getData();
                }
            }
        }

        throw new ConfigXPathException("No CData Section under node='" + nodePath + "'.");
    }

    /**
     * Only direct TEXT_NODE children count, and the first one wins, so for "<a>\n  <b/>x</a>" the
     * whitespace before b is returned, trimmed to "". CDATA children are not text nodes here and
     * are skipped.
     */
    private String getTextValue(Node node)
    {
        if (node != null)
        {
            NodeList children = node.getChildNodes();
            int      len      = children.getLength();

            for (int j = 0; j < len; j++)
            {
                Node child = children.item(j);

                if (child.getNodeType() == Node.TEXT_NODE)
                {
                    Text text = (Text) child;

                    return text.getData().trim();
                }
            }
        }
        return null;
    }

    /**
     * Unlike the getter, every text child is overwritten; two text nodes separated by an element
     * both become textValue.
     */
    private void setTextValue(Node node, String textValue) throws ConfigXPathException
    {
        if (node != null)
        {
            NodeList children = node.getChildNodes();
            int      len      = children.getLength();

            for (int j = 0; j < len; j++)
            {
                Node child = children.item(j);

                if (child.getNodeType() == Node.TEXT_NODE)
                {
                    child.setNodeValue(textValue);
                }
            }
        }
        else
        {
            throw new ConfigXPathException("Can't set data for the node.");
        }
    }
    
    /**
     * A missing attribute, or a node without an attribute map, leaves the node unchanged; only a
     * null node throws.
     */
    private void setAttrValue(String nodePath, Node node, String attName, String attValue) throws ConfigXPathException
    {
        if (node != null)
        {
            NamedNodeMap atts = node.getAttributes();
            if (atts != null)
            {
                Node att = atts.getNamedItem(attName);
    
                if (att != null)
                {
                    att.setNodeValue(attValue);
                }
            }
        }
        else
        {
            throw new ConfigXPathException("No attribute='" + attName + "' under node='" + nodePath + "'.");
        }
    }
    
    /**
     * Throws for a null node, for nodes whose attribute map is null (non-element nodes) and for a
     * missing attribute.
     */
    private String getAttrValue(String nodePath, Node node, String attName) throws ConfigXPathException
    {
        if (node != null)
        {
            NamedNodeMap atts = node.getAttributes();
            if (atts != null)
            {
                Node att = atts.getNamedItem(attName);
    
                if (att != null)
                {
                    return att.getNodeValue();
                }
            }
        }

        throw new ConfigXPathException("No attribute='" + attName + "' under node='" + nodePath + "'.");
    }
    
    /**
     * Names are collected in a HashSet, so iteration order is unspecified; a null node or one
     * without attributes gives an empty iterator instead of an exception.
     */
    private Iterator getAttrNames(Node node) throws ConfigXPathException
    {
        Set set = new HashSet();
        if (node != null)
        {
            NamedNodeMap atts = node.getAttributes();
            if (atts != null)
            {
                int len = atts.getLength();
                for(int idx=0; idx<len; idx++)
                {
                    set.add(atts.item(idx).getNodeName());
                }
            }
        }
        return set.iterator();
    }


    /**
     * First match in document order, or null both for no match and for an evaluation that failed.
     */
    private Node getNode(String nodePath)
    {
        NodeList nodeList = getNodeList(nodePath);
        if(nodeList != null && nodeList.getLength() > 0) return nodeList.item(0);
        else
            return null;
    }


    private NodeList getNodeList(String nodePath)
    {
        try
        {
            // The expression is compiled on every call, with the resolver supplying namespace
            // prefixes.
            XPath    xPath  = new XPath(nodePath, null, prefixResolver, XPath.SELECT, null);
            // Evaluated with doc as the context node; nodelist() gives the selected nodes.
            XObject     obj = xPath.execute(xpathSupport, doc, prefixResolver);
            return obj.nodelist();
        }
        catch(TransformerException | IllegalArgumentException ex)   // the latter for a null node
        {
            // Failures are only logged and turned into null, which callers treat the same as no
            // match.
            if(log.logError()) log.error("Unable to obtain node list for [" + nodePath + "]: " + ex.getMessage());
            return null;
        }
    }


    /**
     * The name is used only in the error message; only direct COMMENT_NODE children are searched,
     * and the first one is returned untrimmed.
     */
    private String getCommentValue(String name, Node node) throws ConfigXPathException
    {
        if (node != null)
        {
            NodeList children = node.getChildNodes();
            int      len      = children.getLength();

            for (int j = 0; j < len; j++)
            {
                Node data = children.item(j);

                if (data.getNodeType() == Node.COMMENT_NODE)
                {
                    Comment comment = (Comment) data;

                    return comment.getData();
                }
            }
        }

        throw new ConfigXPathException("No comment under node='" + name + "'.");
    }
}
