/*
 * For a feature whose settings mark it unique, returns one validator from an injected provider. It
 * checks for the same text used under different keys. For any other feature it returns an empty
 * list.
 */
package com.e1c.langtool.internal.storage;

import com.e1c.langtool.settings.FeatureSettings;
import com.e1c.langtool.settings.FeatureValueValidator;
import com.e1c.langtool.settings.ValidatorContributor;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.util.Collection;
import java.util.Collections;

/**
 * Реализация ValidatorContributor для валидации использования одинаковых текстов в разных ключах.
 * 
 */
public class StorageValidatorContributor implements ValidatorContributor {
    
    @Inject
    private Provider<UniqueTranslationValidator> uniqueTranslationValidatorProvider;
    
    /**
     * Creates new StorageValidatorContributor.
     */
    public StorageValidatorContributor() {
        // default constructor
    }
    
    @Override
    public Collection<FeatureValueValidator> getValidators(FeatureSettings settings) {
        // Only unique features get a validator; a null validator also gives an empty list.
        if (settings.isUnique()) {
            FeatureValueValidator validator = createValidator(settings);
            if (validator != null) {
                return Lists.newArrayList(validator);
            }
        }
        return Collections.emptyList();
    }
    
    private FeatureValueValidator createValidator(FeatureSettings settings) {
        // Each call asks the Guice provider for an instance, so scoping follows the injector's
        // binding.
        return this.uniqueTranslationValidatorProvider.get();
    }
    
}
