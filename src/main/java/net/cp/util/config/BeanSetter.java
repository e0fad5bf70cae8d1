/*
 * Sets properties on an object from the attributes of a ConfigXPath node by reflection. Each
 * attribute name is skipped if it is in the ignore set or holds characters that cannot be part of
 * a Java identifier. Otherwise it becomes a setter name, and the setter taking one String is
 * called with the attribute's value. A failure on one attribute is logged and the rest are still
 * tried, but a failure to list the attribute names ends the whole call.
 */
package net.cp.util.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Set;

import net.cp.util.log.Log;

public abstract
class
BeanSetter
{
  private static final Log log = Log.getInstance(BeanSetter.class);

  public 
  static
  void
  setBeans(Object obj, ConfigXPath xPath, Set ignore)
  {
    // getDeclaredMethod below searches only the methods declared by this runtime class, so a
    // setter inherited from a superclass is reported as missing.
    Class c = obj.getClass();
    String cName = c.getName();
    // Declared outside the loop so the catch blocks can name the setter that failed.
    StringBuffer methodName = null;

    try
    {
      for(Iterator i = xPath.getAttrNames(); i.hasNext();)
      {
        String     modifier = "";
        String     name = (String)i.next();
        String     value = null;

        try
        {
          //See If field is not in the ignore list.
          if(!ignore.contains(name) && isValidPropertyName(name))
          {
            value = xPath.getAttrValue(name);

            methodName = new StringBuffer();
            methodName.append("set");
            // Only the first letter is capitalised: attribute "timeout" calls setTimeout.
            methodName.append(Character.toUpperCase(name.charAt(0)));
            methodName.append(name.length() > 1 ? name.substring(1) : "");

            // A setter taking any type other than String, such as int, is not found.
            Method method = c.getDeclaredMethod(methodName.toString(), new Class[] {String.class});
            // Recorded before invoking so that an access failure can report the setter's
            // modifiers, for example private.
            modifier = Modifier.toString(method.getModifiers());
            method.invoke(obj, new Object[] {value});

            if (log.logDebug())
            {
              log.debug("Successfully set property [" + name + "] on class [" + cName + "] to value [" + value + "]");
            }
          }
        }
        catch(NoSuchMethodException e)
        {
          if (log.logError())
          {
            log.error("Unable to set property [" + name + "=" + value + "] on class [" + cName + "], " +
              "no such method [" + methodName.toString() + "()]");
          }
        }
        catch(IllegalAccessException e)
        {
          //Method is not accessible.
          if (log.logError())
          {
            log.error("Unable to set property [" + name + "=" + value + "] on class [" + cName + "], " +
              "insufficient access to [" + modifier + " " + methodName.toString() + "()]");
          }
        }
        catch(IllegalArgumentException e)
        {
          if (log.logError())
          {
            log.error("Unable to set property [" + name + "=" + value + "] on class [" + cName + "], " +
              "illegal argument passed to [" + methodName.toString() + "()]");
          }
        }
        catch(InvocationTargetException ite)
        {
          // Reports the class of the exception the setter threw, falling back to the wrapper's own
          // class when none is given.
          String exName = ite.getTargetException() == null?ite.getClass().getName():ite.getTargetException().getClass().getName();
          if (log.logError())
          {
            log.error("Unable to set property [" + name + "=" + value + "] on class [" + cName + "], " +
              "an exception of type [" + exName + "] was thrown by [" + methodName.toString() + "()]");
          }
        }
        catch(ConfigXPathException e)
        {
          if (log.logError())
          {
            log.error("Unable to set property [" + name + "] on class [" + cName + "], unexpected xPath error");
          }
        }
      }
    }
    catch(ConfigXPathException e)
    {
      if (log.logError())
      {
        log.error("Unable to set properties on class [" + cName + "], unexpected xPath error");
      }
    }
  }

  private
  static
  boolean
  isValidPropertyName(String propName)
  {
    char[] chars = propName.toCharArray();

    // Every character must be a Java identifier part; a leading digit is accepted, so "2x" passes.
    for(int i = 0; i < chars.length; i++)
    {
      if(!Character.isJavaIdentifierPart(chars[i]))
      {
        return(false);
      }
    }

    return(true);
  }
}
