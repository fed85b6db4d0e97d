/*
 * Describes one regex translation rule as a serializable bean that fires a property change event
 * from each setter. The compiled pattern and the validity result are transient caches. The pattern
 * is compiled on first use or on setRegEx, and isValid computes validity once, until any setter
 * other than setDescription clears it. After deserialization readObject rebuilds the change
 * support, and the cache fields come back unset, so pattern and validity are computed again on
 * first use.
 */
package com.e1c.langtool.storage.regex.model;

import com.e1c.langtool.common.StringUtils;
import com.e1c.langtool.storage.regex.RegExUtil;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegExItem implements Serializable {

	private static final long serialVersionUID = 6221217984347950197L;
	
	// Property change events ids
	public static final String PROPERTY_GROUPS_FROM_STORAGE = "groupsFromStorage"; //$NON-NLS-1$
	public static final String PROPERTY_TEST_STRING = "testString"; //$NON-NLS-1$
	public static final String PROPERTY_TRANSLATION = "translation"; //$NON-NLS-1$
	public static final String PROPERTY_INTERFACE = "interface"; //$NON-NLS-1$
	public static final String PROPERTY_REG_EX = "regEx"; //$NON-NLS-1$
	public static final String PROPERTY_DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String PROPERTY_MODEL = "model"; //$NON-NLS-1$
	
	// Property support
	private transient PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	
	// Properties storage
	private String description;
	private String regEx;
	private String testString;
	private boolean isModel;
	private boolean isInterface;
	private List<String> groupsFromStorage;
	private String translation;
	
	/**
	 * validated says whether valid holds the current result; setters reset it through
	 * markInvalidate.
	 */
	private transient boolean validated;
	private transient boolean valid;
	private transient Pattern pattern;
	/**
	 * Kept apart from pattern, because a null pattern also means a blank or uncompilable
	 * expression and must not trigger a compile on every call.
	 */
	private transient boolean patternInited;
	
	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Validity does not depend on the description, so the cache is left untouched.
	 */
	public void setDescription(String description) {
		String oldDescription = this.description;
		this.description = description;
		// PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
		this.changeSupport.firePropertyChange(PROPERTY_DESCRIPTION, oldDescription, description);
	}

	public String getRegEx() {
		return regEx;
	}

	/**
	 * The pattern is recompiled before listeners are notified, so getPattern and isValid inside a
	 * listener already see the new expression.
	 */
	public void setRegEx(String regEx) {
		String oldRegEx = this.regEx;
		this.regEx = regEx;
		markInvalidate();
		initializePattern();
		this.changeSupport.firePropertyChange(PROPERTY_REG_EX, oldRegEx, regEx);
	}

	public boolean isModel() {
		return isModel;
	}

	public void setModel(boolean isModel) {
		boolean oldIsModel = this.isModel;
		this.isModel = isModel;
		markInvalidate();
		this.changeSupport.firePropertyChange(PROPERTY_MODEL, oldIsModel, isModel);
	}

	public boolean isInterface() {
		return isInterface;
	}

	public void setInterface(boolean isInterface) {
		boolean oldIsInterface = this.isInterface;
		this.isInterface = isInterface;
		markInvalidate();
		this.changeSupport.firePropertyChange(PROPERTY_INTERFACE, oldIsInterface, isInterface);
	}

	public boolean isValid() {
		if(!validated) {
			
			// Set to false and marked validated before the checks, so each early return caches
			// false until the next setter.
			valid = false;
		
			validated = true;
		
			// Required properties must not be blank
			if (StringUtils.isBlank(getRegEx()))
				return valid;

			if (StringUtils.isBlank(getTranslation()))
				return valid;

			if (StringUtils.isBlank(getTestString()))
				return valid;

			// At least one of interface or model must be set
			if (!(isInterface() || isModel()))
				return valid;

			// A null pattern means the expression is blank or failed to compile.
			if (getPattern() == null)
				return valid;

			List<String> regExGroups = RegExUtil.getRegExGroups(this);

			// if Groups from storage not empty and regex groups not present in regex - than invalid element
			if (!getGroupsFromStorage().isEmpty() && regExGroups.isEmpty())
				return valid;

			// Each storage group must be one of the expression's groups, e.g. storage [A] with
			// groups [A, B] passes while storage [C] fails.
			for (String storageGroups : getGroupsFromStorage()) {
				// if regex groups not contains outer group
				if (!regExGroups.contains(storageGroups))
					return valid;
			}
			
			// All property set
			valid = true;
		}
		
		return valid;
	}
	
	public Pattern getPattern() {
		
		if(!patternInited) {
			initializePattern();
		}
		
		return this.pattern;
	}
	
	private void initializePattern() {
		this.pattern = null;
    	
    	try {
			// On a syntax error the pattern stays null and patternInited is still set, so the bad
			// expression is not compiled again until setRegEx.
			this.pattern = StringUtils.isBlank(regEx) ? null : Pattern.compile(regEx);
		}catch(PatternSyntaxException e) {
		}
    	
    	this.patternInited = true;
	}

	public List<String> getGroupsFromStorage() {
		
		// Creates the list on demand so callers never get null; edits made through the returned
		// list fire no event and leave the cached validity unchanged.
		if(this.groupsFromStorage == null) {
			this.groupsFromStorage = new ArrayList<>();
		}
		
		return this.groupsFromStorage;
	}

	/**
	 * Stores the given list itself; a null argument is replaced by an empty list on the next get.
	 */
	public void setGroupsFromStorage(List<String> groupsFromStorage) {
		List<String> oldGroupsFromStorage = this.groupsFromStorage;
		this.groupsFromStorage = groupsFromStorage;
		markInvalidate();
		this.changeSupport.firePropertyChange(PROPERTY_GROUPS_FROM_STORAGE, oldGroupsFromStorage, groupsFromStorage);
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		String oldTranslation = this.translation;
		this.translation = translation;
		markInvalidate();
		this.changeSupport.firePropertyChange(PROPERTY_TRANSLATION, oldTranslation, translation);
	}

	public String getTestString() {
		return testString;
	}

	public void setTestString(String testString) {
		String oldTestString = this.testString;
		this.testString = testString;
		markInvalidate();
		this.changeSupport.firePropertyChange(PROPERTY_TEST_STRING, oldTestString, testString);
	}
	
	private void markInvalidate() {
		this.validated = false;
	}

	/**
	 * Default reading leaves the transient fields at false or null, so only the change support
	 * needs rebuilding.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.changeSupport = new PropertyChangeSupport(this);
	}
}
