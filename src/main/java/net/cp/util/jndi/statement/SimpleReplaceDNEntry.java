/*
 * Builds a parameterised statement from a template whose {name} variables take their values from a
 * directory operation. The constructor joins the type, DN template and filter template into one
 * delimited key and compiles it twice: with capturing groups for extracting values and with
 * non-capturing groups for matches. initVarMapping records the variable names in key order, so the
 * n-th name pairs with capture group n. createStatement then matches a real key, replaces each
 * known variable in the template with a '?' marker and collects its captured value into the
 * caller's list.
 */
package net.cp.util.jndi.statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.cp.util.log.Log;

public class SimpleReplaceDNEntry implements DNEntry, Constants {

    private static final Log log =
            Log.getInstance(SimpleReplaceDNEntry.class);

    public static final String OPEN_BRACE_REG_EX = "\\{";
    public static final String CLOSE_BRACE_REG_EX = "\\}";
    public static final String VARNAME_REG_EX = "(.+)";
    public static final String VARNAME_IN_BRACES_REG_EX =
            "\\{(.+?)\\}";
    /** a variable in a statement, in quotes or not */
    public static final String STATEMENT_VAR_REG_EX =
            "'\\{([^}]+)\\}'|\\{([^}]+)\\}";
    /**
     * The first alternative consumes surrounding single quotes, so '{id}' becomes a bare ? marker;
     * group 1 holds a quoted name, group 2 an unquoted one.
     */
    private static final Pattern STATEMENT_VAR_PATTERN =
            Pattern.compile(STATEMENT_VAR_REG_EX);

    /**
     * Separates type, DN and filter in the key string that both patterns and initVarMapping build
     * through concat.
     */
    protected static final String DELIMITOR = "~_~_~";

    protected String statementWithVars = null;

    protected Pattern pattern = null;

    protected Pattern patternForMatching = null;

    /**
     * Variable names in order of appearance in the key; index i corresponds to capture group i + 1
     * of pattern.
     */
    protected String[] varMapping = null;

    protected AttributeMapping attributeMapping = null;

    protected boolean isRead = false;
    protected boolean isWrite = false;

    protected List multiValuedAttributes = null;

    /** the following Strings are the error messages in the constructor */
    static final String STATEMENTWITHVARS_NULL_ERROR =
            "statementWithVars cannot be null";
    static final String TYPE_NULL_ERROR = "type cannot be null";
    static final String DNWITHVARS_NULL_ERROR =
            "dNWithVars cannot be null";

    /**
     * filterWithVars may be null
     */
    public SimpleReplaceDNEntry(String statementWithVars,
                                String type,
                                String dNWithVars,
                                String filterWithVars,
                                AttributeMapping attributeMapping,
                                List multiValuedAttributes) {
        if (statementWithVars == null) {
            throw new IllegalArgumentException(
                    STATEMENTWITHVARS_NULL_ERROR);
        }
        if (type == null) {
            throw new IllegalArgumentException(TYPE_NULL_ERROR);
        }
        if (dNWithVars == null) {
            throw new IllegalArgumentException(DNWITHVARS_NULL_ERROR);
        }
        if (type.equals(GET_ATTRIBUTES_TYPE) ||
                type.equals(SEARCH_TYPE)) {
            this.isRead = true;
        } else if (type.equals(MODIFY_ATTRIBUTES_TYPE)) {
            this.isWrite = true;
        } else {
            throw new IllegalArgumentException("type must be either " +
                    GET_ATTRIBUTES_TYPE + " or " +
                    SEARCH_TYPE + " or " +
                    MODIFY_ATTRIBUTES_TYPE);
        }
        // Each {name} becomes a group of one or more characters other than '=' and ','; the rest
        // of the key is used as regex text as it stands, so metacharacters in the templates keep
        // their regex meaning.
        this.pattern = Pattern.compile(
                concat(type, dNWithVars, filterWithVars).
                        replaceAll(VARNAME_IN_BRACES_REG_EX, "([^=,]+)"));

        // The same key with non-capturing groups, used only for the yes-or-no test in matches.
        this.patternForMatching = Pattern.compile(
                concat(type, dNWithVars, filterWithVars).
                        replaceAll(VARNAME_IN_BRACES_REG_EX, "(?:[^=,]+)"));

        this.statementWithVars = statementWithVars;
        initVarMapping(type, dNWithVars, filterWithVars);
        this.attributeMapping = attributeMapping;
        // A null list stays null; otherwise the entries are copied, so later changes to the
        // caller's list do not reach this entry.
        if (multiValuedAttributes != null) {
            this.multiValuedAttributes = new ArrayList();
            this.multiValuedAttributes.addAll(multiValuedAttributes);
        }
    }

    public List getMultiValuedAttributes() {
        return multiValuedAttributes;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isWrite() {
        return isWrite;
    }

    protected static String concat(String type, String dn,
                                   String filter) {
        // A null filter adds nothing after the second delimiter, so it keys the same as an empty
        // filter.
        return type + DELIMITOR + dn + DELIMITOR +
                (filter == null ? "" : filter);
    }

    private void initVarMapping(String type, String dn,
                                String filter) {
        Pattern varPattern = Pattern.compile(VARNAME_IN_BRACES_REG_EX);
        String inputStr = concat(type, dn, filter);
        if (log.logDebug()) {
            log.debug("initVarMapping inputStr is: " + inputStr);
        }
        Matcher varMatcher = varPattern.matcher(inputStr);
        ArrayList ids = new ArrayList();
        int offset = 0;
        // The lazy brace pattern stops at the first closing brace and each find resumes where the
        // last match ended; with braces stripped, "uid={user},ou={unit}" yields user then unit.
        while (varMatcher.find(offset)) {
            ids.add(varMatcher.group().replaceAll(CLOSE_BRACE_REG_EX,
                    "").replaceAll(OPEN_BRACE_REG_EX, ""));
            offset = varMatcher.end();
        }
        this.varMapping = new String[ids.size()];
        ids.toArray(this.varMapping);
    }

    public boolean matches(String type, String dn,
                           String filter) {
        String inputStr = concat(type, dn, filter);
        if (log.logDebug()) {
            log.debug("checking if " + inputStr +
                    " matches using patternForMatching " +
                    patternForMatching.pattern());
        }
        Matcher varMatcher = patternForMatching.matcher(inputStr);
        // Requires the whole key to fit the pattern, not just a part of it.
        return varMatcher.matches();
    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public String getStatementWithVars() {
        return statementWithVars;
    }

    public void setStatementWithVars(String statementWithVars) {
        this.statementWithVars = statementWithVars;
    }

    public String[] getVarMapping() {
        return varMapping;
    }

    public String toString() {
        return statementWithVars + " " + (pattern == null ? "" : pattern.pattern());
    }

    public String getAttribute(String attribute) {
        if (attributeMapping == null) {
            // Without a mapping, attribute names pass through unchanged.
            return attribute;
        }
        return attributeMapping.get(attribute);
    }

    /**
     * Returns the statement with a '?' marker in place of each variable, quoted or not, and adds
     * the variables' values to parameters in the order of their markers.
     */
    public String createStatement(String type, String dn,
                                  String filter, List parameters) {
        log.debug("createStatement");
        String inputStr = concat(type, dn, filter);
        if (log.logDebug()) {
            log.debug("input string is \t: " + inputStr + "\n" +
                    "pattern string is\t: " + pattern.pattern());
        }
        Matcher matcher = pattern.matcher(inputStr);
        // With type getAttributes, DN template "uid={user},ou=people" and no filter, the pattern
        // is getAttributes~_~_~uid=([^=,]+),ou=people~_~_~; a DN of "uid=u42,ou=people" captures
        // u42, and the template "SELECT * FROM t WHERE id='{user}'" becomes "SELECT * FROM t WHERE
        // id=?" with u42 added to parameters.
        if (matcher.matches()) {
            try {
                StringBuffer statement = new StringBuffer();
                if (log.logDebug()) {
                    log.debug("statement is: " + statementWithVars +
                            " varMappingLength is: " + varMapping.length);
                }

                List vars = Arrays.asList(varMapping);
                Matcher statementMatcher =
                        STATEMENT_VAR_PATTERN.matcher(statementWithVars);
                while (statementMatcher.find()) {
                    // A name that appears twice in the key resolves to its first position; a
                    // template name not in the key gets no marker and stays as written, because
                    // appendReplacement is skipped and the text is copied later.
                    int i = vars.indexOf(statementMatcher.group(1) != null ?
                            statementMatcher.group(1) : statementMatcher.group(2));
                    if (i >= 0) {
                        parameters.add(matcher.group(i + 1));
                        statementMatcher.appendReplacement(statement, "?");
                    }
                }
                // Copies any text after the last replaced variable, including unreplaced
                // variables.
                statementMatcher.appendTail(statement);
                if (log.logDebug()) {
                    log.debug("returning: " + statement + " " + parameters);
                }
                return statement.toString();
            } catch (IndexOutOfBoundsException e) {
                if (log.logError()) {
                    log.error(inputStr +
                            " does not have the same number of variables as varMapping (" +
                            varMapping.length + ")");
                }
                throw new IllegalArgumentException(inputStr +
                        " does not have the same number of variables as varMapping (" +
                        varMapping.length + ")");
            }

        } else {
            if (log.logError()) {
                log.error(inputStr + " does not match this DNEntry: " + this);
            }
            // A key that does not fit pattern is rejected rather than producing a partial
            // statement.
            throw new IllegalArgumentException(inputStr +
                    " does not match this DNEntry: " + this);
        }
    }


}
