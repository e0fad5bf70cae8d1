package net.cp.util.jndi.statement.sql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import net.cp.util.log.Log;

/**
 * SQLAttributesWrapper is responsible for encapslating
 * an Attributes instance which was returned from an SQL Database
 * when executing a read statement, like SELECT or EXEC.
 * Typically, one instance of this class reflects all attributes
 * which belong to one entry.
 */
public class SQLAttributesWrapper implements Attributes {

	private static final long serialVersionUID = -844036757484303876L;

	private static final Log log = Log
			.getInstance(SQLAttributesWrapper.class);

	static final String LIST_OF_ATTRIBUTES_NULL_ERROR = "listOfAttributes cannot be null";
	static final String DNENTRY_NULL_ERROR= "DNEntry cannot be null";

	ArrayList listOfAttributes = null;
	Attributes createdAttributes = null;
	SQLDNEntry dNEntry = null;
	List multiValuedAttributes = null;


	/**
		 * Responsible for putting together an instance of SQLAttributesWrapper.
	 * The listOfAttributes describes the Database's result for the
	 * requested entry, the dNEntry describes the Attribute mapping
	 * and multivalued attributes. Both parameters must be valid
	 * objects and not null.
		 */
	public SQLAttributesWrapper(ArrayList listOfAttributes, SQLDNEntry dNEntry) {
		if (log.logDebug())
		{
			log.debug("CONSTRUCTOR: SQLAttributesWrapper with listOfAttributes: ");
			log.debug(getListAsString(listOfAttributes));
		}
		if (listOfAttributes == null)
			throw new IllegalArgumentException(LIST_OF_ATTRIBUTES_NULL_ERROR);
		if (dNEntry == null) throw new IllegalArgumentException(DNENTRY_NULL_ERROR);

		log.debug("Pattern is: " + dNEntry.getPattern().pattern());
		this.listOfAttributes = listOfAttributes;
		this.dNEntry = dNEntry;
		multiValuedAttributes = dNEntry.getMultiValuedAttributes();

		createdAttributes = new BasicAttributes();
	}

	/** @see javax.naming.directory.Attributes#get(java.lang.String) */
	public Attribute get(String id) {
		if (log.logDebug()) log.debug("get: " + id + "Pattern is: " +
					dNEntry.getPattern().pattern());
		Attribute attr = createdAttributes.get(id);
		if (attr == null) {
			if (log.logDebug()) log.debug("Attribute: " + id + " has not been created yet");
			attr = createAttribute(id);
			if (attr != null) createdAttributes.put(attr);
		} else {
			if (log.logDebug()) log.debug("Attribute: " + id + " has already been created.");
		}
		return attr;
	}

	/** @see javax.naming.directory.Attributes#getAll() */
	public NamingEnumeration getAll() {
		log.debug("getAll");
		return new SQLAttributeNamingEnumerationWrapper(this);
	}

	/** @see javax.naming.directory.Attributes#getIDs() */
	public NamingEnumeration getIDs() {
		log.debug("getIDs");
		throw new IllegalArgumentException("Not Implemented");
	}

	/** @see javax.naming.directory.Attributes#isCaseIgnored() */
	public boolean isCaseIgnored() {
		return false;
	}

	/** @see javax.naming.directory.Attributes#put(javax.naming.directory.Attribute) */
	public Attribute put(Attribute attribute) {
		log.debug("put-a");
		Attribute oldAttribute = get(attribute.getID());
		createdAttributes.put(attribute);
		return oldAttribute;
	}

	/** @see javax.naming.directory.Attributes#put(java.lang.String, java.lang.Object) */
	public Attribute put(String id, Object val) {
		log.debug("put-b");
		return put(new BasicAttribute(id,val));
	}

	/** @see javax.naming.directory.Attributes#remove(java.lang.String) */
	public Attribute remove(String id) {
		log.debug("remove");
		throw new IllegalArgumentException("This class is read only");
	}

	/** @see javax.naming.directory.Attributes#size() */
	public int size() {
		log.debug("size");
		if (listOfAttributes.size()==0) return 0;
		return ((Hashtable)listOfAttributes.get(0)).size();
	}

	/** @see java.lang.Object#clone() */
	public Object clone() {
		return null;
	}

	public String toString()
	{
		return "List of Attributes: " + listOfAttributes;
	}

	/**
	 * isMultiValuedAttribute checks whether the attribute is listed
	 * as multi valued in the dNEntry, i.e. should be treated as a list.
	 * @param name attribute name to be tested
	 * @return boolean
	 */
	protected boolean isMultiValuedAttribute(String name) {
		log.debug("isMultiValuedAttributes: " + name);
		List multiValuedAttributes = dNEntry.getMultiValuedAttributes();
		if (multiValuedAttributes == null)
		{
			log.debug("multiValuedAttributes are null");
			return false;
		}

		int length = multiValuedAttributes.size();
		log.debug("length is: " + length);
		for(int i=0;i< length;i++)
		{
			if (name.equals(multiValuedAttributes.get(i))) return true;
		}
		return false;
	}


	/**
	 * createAttribute assembles the specified attribute.
	 * The name corresponds to the Naming Service's name,
	 * the mappedName refers to the name used internally
	 * by the SQL database. The mapping is specifed by the
	 * mappings in the dNEntry.
	 * The values are read from the column with the specified
	 * mappedName and added to a BasicAttribute instance.
	 * @param name used by the Naming Service
	 * @return Attribute
	 */
	protected Attribute createAttribute(String name) {
		BasicAttribute attribute = null;

		String mappedName = dNEntry.getAttribute(name);
		if (log.logDebug()) log.debug("name=mappedName is: (" + name + " = " + mappedName + ")");


		boolean isMultiValuedAttribute = false;

		int length = listOfAttributes.size();

		if (log.logDebug()) log.debug("length is: " + length);

		for(int i=0;i< length;i++)
		{
			if (log.logDebug()) {
				log.debug("attributes at : " + i + " is " + listOfAttributes.get(i));
				log.debug("$$$" + (listOfAttributes.get(i)==null ? null : listOfAttributes.get(i).getClass().getName()));
			}
			Object value = ((Hashtable)listOfAttributes.get(i)).get(mappedName);
			if (log.logDebug()) {
				log.debug("value is: " + value);
			}

			if (value==null)
			{
				if (log.logDebug()) log.debug("value for (" + name + " : " + mappedName + ") is null");
			} else {
				if (attribute==null)
				{
					isMultiValuedAttribute = isMultiValuedAttribute(mappedName);
					attribute = new BasicAttribute(name);
					log.debug("instantiating BasicAttribute and setting (" + name + " : " + mappedName + ") isMultiValuedAttribute="+ isMultiValuedAttribute);
				}
				if (log.logDebug()) log.debug("adding value: " + value);
				if (value instanceof Object[])
				{
					Object[] valueArray = (Object[])value;
					if (isMultiValuedAttribute)
					{
						for(int j=0;j < valueArray.length; j++)
						{
							attribute.add(valueArray[j]);
						}
					} else {
						if (valueArray.length>0)
						{
							attribute.add(valueArray[0]);
							return attribute;
						}
					}
				} else {
					attribute.add(value);
					if (!isMultiValuedAttribute)
					{
						if (log.logDebug()) log.debug("returning attribute: " + attribute);
						return attribute;
					}
				}
			}
		}
		if (log.logDebug()) log.debug("returning attribute: " + attribute);
		return attribute;
	}


	private static String getListAsString(List list)
	{
		if (list==null) return "list is null";

		String result = "";
		for(int i=0;i<list.size();i++)
		{
			result = result + list.get(i) + "\n";
		}
		return result;
	}


}
