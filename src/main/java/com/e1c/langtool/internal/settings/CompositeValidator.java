/*
 * Combines several validators into one. isValid asks every wrapped validator and merges each
 * non-OK status into one result. preprocessValue pipes the value through the validators in turn,
 * so each one receives the previous one's output.
 */
package com.e1c.langtool.internal.settings;

import com.e1c.langtool.settings.FeatureValueValidator;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class CompositeValidator implements FeatureValueValidator {
	
	private final Collection<FeatureValueValidator> validators;

	public CompositeValidator(Collection<FeatureValueValidator> validators) {
		this.validators = validators;
	}

	@Override
	public IStatus isValid(String value, FeatureValueValidator.ValidationContext context) {
		// Starts at OK severity, and merge raises it to the most severe merged child, so with no
		// validators or no failures the returned status is OK.
		MultiStatus errors = new MultiStatus("com.e1c.langtool", IStatus.OK, "Ok", null);
		for (FeatureValueValidator validator : validators) {
			IStatus status = validator.isValid(value, context);
			if (!status.isOK()) {
				errors.merge(status);
			}
		}
		return errors;
	}

	@Override
	public String preprocessValue(String value, FeatureValueValidator.ValidationContext context) {
		String newValue = value;
		for (FeatureValueValidator validator : validators) {
			newValue = validator.preprocessValue(newValue, context);
		}
		return newValue;
	}
}
